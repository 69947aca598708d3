// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): changes between two trees.
package weblogic.descriptor.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weblogic.descriptor.BeanUpdateEvent;

/** The property updates per bean of the current tree, parents before their children. */
class DescriptorDiff {
  private final Map<AbstractDescriptorBean, AbstractDescriptorBean> proposed = new LinkedHashMap<>();
  private final Map<AbstractDescriptorBean, List<BeanUpdateEvent.PropertyUpdate>> updates = new LinkedHashMap<>();

  void begin(AbstractDescriptorBean bean, AbstractDescriptorBean other) {
    proposed.put(bean, other);
    updates.put(bean, new ArrayList<>());
  }

  void add(AbstractDescriptorBean bean, BeanUpdateEvent.PropertyUpdate update) {
    updates.get(bean).add(update);
  }

  List<BeanUpdateEvent> events() {
    List<BeanUpdateEvent> events = new ArrayList<>();
    for (Map.Entry<AbstractDescriptorBean, List<BeanUpdateEvent.PropertyUpdate>> e : updates.entrySet()) {
      if (e.getValue().isEmpty()) continue;
      events.add(new BeanUpdateEvent(e.getKey(), proposed.get(e.getKey()),
          e.getValue().toArray(new BeanUpdateEvent.PropertyUpdate[0])));
    }
    return events;
  }
}
