// Stand-in for the host server's management exception (weblogic.management).
package weblogic.management;

public class ManagementException extends Exception {
    public ManagementException(String message) {
        super(message);
    }
}
