// Stand-in for the host server's module exception (weblogic.application).
package weblogic.application;

public class ModuleException extends Exception {
	public ModuleException(String message) {
		super(message);
	}

	public ModuleException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModuleException(Throwable cause) {
		super(cause);
	}
}
