// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): cross-references between beans.
package weblogic.descriptor.internal;

import java.util.Collections;
import java.util.List;

/** The descriptors here hold no cross-references: registering keeps nothing, and none resolve. */
public class ReferenceManager {
  public void registerBean(Object bean, boolean recurse) {
  }

  public void unregisterBean(Object bean) {
  }

  public List getResolvedReferences(Object bean) {
    return Collections.EMPTY_LIST;
  }
}
