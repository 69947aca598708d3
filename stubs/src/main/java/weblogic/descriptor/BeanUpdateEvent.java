// Stand-in for the host server's descriptor framework (weblogic.descriptor): the changes proposed for one bean.
package weblogic.descriptor;

import java.util.EventObject;

public class BeanUpdateEvent extends EventObject {
  private final DescriptorBean proposed;
  private final PropertyUpdate[] updates;

  public BeanUpdateEvent(DescriptorBean source, DescriptorBean proposed, PropertyUpdate[] updates) {
    super(source);
    this.proposed = proposed;
    this.updates = updates;
  }

  public DescriptorBean getSourceBean() {
    return (DescriptorBean) getSource();
  }

  public DescriptorBean getProposedBean() {
    return proposed;
  }

  public PropertyUpdate[] getUpdateList() {
    return updates;
  }

  public String toString() {
    return "BeanUpdateEvent[" + getSource() + ", " + java.util.Arrays.toString(updates) + "]";
  }

  public static class PropertyUpdate {
    public static final int CHANGE = 1;
    public static final int ADD = 2;
    public static final int REMOVE = 3;

    private final String propertyName;
    private final int updateType;
    private final boolean unset;
    private final boolean derived;
    private Object added;
    private final Object removed;

    public PropertyUpdate(String propertyName, int updateType, boolean unset, boolean derived,
                          Object added, Object removed) {
      this.propertyName = propertyName;
      this.updateType = updateType;
      this.unset = unset;
      this.derived = derived;
      this.added = added;
      this.removed = removed;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public int getUpdateType() {
      return updateType;
    }

    public boolean isChangeUpdate() {
      return updateType == CHANGE;
    }

    public boolean isRemoveUpdate() {
      return updateType == REMOVE;
    }

    public boolean isUnsetUpdate() {
      return unset;
    }

    public boolean isDerivedUpdate() {
      return derived;
    }

    public Object getAddedObject() {
      return added;
    }

    public void resetAddedObject(Object o) {
      added = o;
    }

    public Object getRemovedObject() {
      return removed;
    }

    public String toString() {
      return propertyName + (updateType == ADD ? "+" : updateType == REMOVE ? "-" : "~");
    }
  }
}
