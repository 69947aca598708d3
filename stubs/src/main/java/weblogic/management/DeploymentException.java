// Stand-in for the host server's deployment exception (weblogic.management).
package weblogic.management;

public class DeploymentException extends Exception {
	public DeploymentException(String message) {
		super(message);
	}
}
