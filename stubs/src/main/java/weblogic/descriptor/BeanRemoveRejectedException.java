// Stand-in for the host server's descriptor framework (weblogic.descriptor): removal of a still-referenced bean.
package weblogic.descriptor;

import java.util.List;

public class BeanRemoveRejectedException extends RuntimeException {
  public BeanRemoveRejectedException(Object bean, List references) {
    super(bean + " is still referenced by " + references);
  }
}
