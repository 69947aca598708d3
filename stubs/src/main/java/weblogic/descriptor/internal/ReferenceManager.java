// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): cross-references between beans.
package weblogic.descriptor.internal;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the registered beans; the descriptors here hold no cross-references, so none resolve. */
public class ReferenceManager {
  private final Set<Object> registered = ConcurrentHashMap.newKeySet();

  public void registerBean(Object bean, boolean recurse) {
    registered.add(bean);
  }

  public void unregisterBean(Object bean) {
    registered.remove(bean);
  }

  public boolean isRegistered(Object bean) {
    return registered.contains(bean);
  }

  public List getResolvedReferences(Object bean) {
    return Collections.EMPTY_LIST;
  }
}
