// Stand-in for the host server's time service (weblogic.time.common).
package weblogic.time.common;

public class TimeTriggerException extends Exception {
	public TimeTriggerException(String message) {
		super(message);
	}
}
