// Stand-in for the host server's descriptor framework (weblogic.descriptor): an update vetoed by a listener.
package weblogic.descriptor;

public class BeanUpdateRejectedException extends Exception {
  public BeanUpdateRejectedException(String msg) {
    super(msg);
  }

  public BeanUpdateRejectedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
