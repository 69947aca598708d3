// Stand-in for the host server's descriptor framework (weblogic.descriptor): a second singleton child.
package weblogic.descriptor;

public class BeanAlreadyExistsException extends RuntimeException {
  public BeanAlreadyExistsException(String msg) {
    super(msg);
  }
}
