// Stand-in for the host server's descriptor framework (weblogic.descriptor): an update that failed to activate.
package weblogic.descriptor;

public class BeanUpdateFailedException extends Exception {
  public BeanUpdateFailedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
