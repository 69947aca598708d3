// Stand-in for the host server's descriptor framework (weblogic.descriptor): a bean of a descriptor tree.
package weblogic.descriptor;

import java.beans.PropertyChangeListener;

public interface DescriptorBean {
  Descriptor getDescriptor();

  DescriptorBean getParentBean();

  boolean isSet(String propertyName);

  void addBeanUpdateListener(BeanUpdateListener listener);

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
