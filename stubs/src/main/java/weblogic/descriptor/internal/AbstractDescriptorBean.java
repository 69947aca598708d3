// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): base of the generated beans.
package weblogic.descriptor.internal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;

/**
 * Property values live in the subclasses; this base keeps which property indices are set, the
 * parent link, the listeners and the descriptor the tree belongs to.
 */
public abstract class AbstractDescriptorBean implements DescriptorBean, Serializable {
  private DescriptorBean parent;
  private int parentIndex = -1;
  private DescriptorImpl descriptor;
  private final BitSet setBits = new BitSet();
  private transient AbstractDescriptorBeanHelper helper;
  private transient List<BeanUpdateListener> updateListeners;
  private transient PropertyChangeSupport changeSupport;

  public AbstractDescriptorBean() {
  }

  public AbstractDescriptorBean(DescriptorBean parent, int parentIndex) {
    this.parent = parent;
    this.parentIndex = parentIndex;
  }

  // ---- DescriptorBean

  public Descriptor getDescriptor() {
    if (descriptor != null) return descriptor;
    return parent != null ? parent.getDescriptor() : null;
  }

  public DescriptorBean getParentBean() {
    return parent;
  }

  public boolean isSet(String propertyName) {
    int idx = _getHelper().getPropertyIndex(propertyName);
    return idx >= 0 && _isSet(idx);
  }

  public synchronized void addBeanUpdateListener(BeanUpdateListener listener) {
    if (updateListeners == null) updateListeners = new CopyOnWriteArrayList<>();
    if (!updateListeners.contains(listener)) updateListeners.add(listener);
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    if (changeSupport == null) changeSupport = new PropertyChangeSupport(this);
    changeSupport.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    if (changeSupport != null) changeSupport.removePropertyChangeListener(listener);
  }

  synchronized List<BeanUpdateListener> _getBeanUpdateListeners() {
    return updateListeners == null ? new ArrayList<>() : new ArrayList<>(updateListeners);
  }

  // ---- set bits and change events

  protected boolean _isSet(int propIndex) {
    return propIndex >= 0 && setBits.get(propIndex);
  }

  protected void _markSet(int propIndex, boolean set) {
    if (propIndex >= 0) setBits.set(propIndex, set);
  }

  protected void _unSet(int propIndex) {
    _markSet(propIndex, false);
  }

  public void _conditionalUnset(boolean unset, int propIndex) {
    if (unset) _unSet(propIndex);
  }

  protected void _postSet(int propIndex, Object oldValue, Object newValue) {
    _markSet(propIndex, true);
    PropertyChangeSupport pcs = changeSupport;
    if (pcs != null) {
      pcs.firePropertyChange(_getHelper().getPropertyName(propIndex), oldValue, newValue);
    }
  }

  protected void _postSet(int propIndex, boolean oldValue, boolean newValue) {
    _postSet(propIndex, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
  }

  protected void _postSet(int propIndex, int oldValue, int newValue) {
    _postSet(propIndex, Integer.valueOf(oldValue), Integer.valueOf(newValue));
  }

  protected void _postSet(int propIndex, long oldValue, long newValue) {
    _postSet(propIndex, Long.valueOf(oldValue), Long.valueOf(newValue));
  }

  protected void _postSet(int propIndex, float oldValue, float newValue) {
    _postSet(propIndex, Float.valueOf(oldValue), Float.valueOf(newValue));
  }

  public boolean _isAnythingSet() {
    return !setBits.isEmpty();
  }

  public static boolean _isAnythingSet(AbstractDescriptorBean bean) {
    return bean != null && bean._isAnythingSet();
  }

  // ---- helper, key and checks

  public AbstractDescriptorBeanHelper _getHelper() {
    if (helper == null) helper = _createHelper();
    return helper;
  }

  protected abstract AbstractDescriptorBeanHelper _createHelper();

  public Object _getKey() {
    return null;
  }

  public boolean _hasKey() {
    return false;
  }

  public void _validate() throws IllegalArgumentException {
  }

  // ---- parent and children

  /** Makes parent the parent of child under propIndex; false when it already was. */
  protected boolean _setParent(AbstractDescriptorBean child, DescriptorBean parent, int propIndex) {
    if (child == null || child.isChildProperty(parent, propIndex)) return false;
    child.parent = parent;
    child.parentIndex = propIndex;
    if (child.descriptor != null && child.descriptor.getRootBean() == child) child.descriptor = null;
    return true;
  }

  public boolean isChildProperty(DescriptorBean parent, int propIndex) {
    return this.parent == parent && this.parentIndex == propIndex;
  }

  protected void _postCreate(AbstractDescriptorBean child) {
  }

  protected void _preDestroy(AbstractDescriptorBean child) {
  }

  protected void _markDestroyed(AbstractDescriptorBean child) {
  }

  protected void _checkIsPotentialChild(Object child, int propIndex) {
    if (child != null && !(child instanceof AbstractDescriptorBean)) {
      throw new IllegalArgumentException(child + " is not a descriptor bean");
    }
  }

  /** Removes a single child bean and puts its property back to its default. */
  public void _destroySingleton(String propertyName, Object child) {
    if (child == null) return;
    AbstractDescriptorBean bean = (AbstractDescriptorBean) child;
    _getReferenceManager().unregisterBean(bean);
    _markDestroyed(bean);
    _unSet(_getHelper().getPropertyIndex(propertyName));
  }

  // ---- descriptor

  protected void _initializeRootBean(Descriptor d) {
    if (parent != null) return;
    DescriptorImpl impl = d instanceof DescriptorImpl ? (DescriptorImpl) d : DescriptorImpl.takeConstruction();
    if (impl == null || (impl.getRootBean() != null && impl.getRootBean() != this)) impl = new DescriptorImpl();
    impl.setRootBean(this);
    descriptor = impl;
  }

  protected ReferenceManager _getReferenceManager() {
    Descriptor d = getDescriptor();
    if (d instanceof DescriptorImpl) return ((DescriptorImpl) d).getReferenceManager();
    if (descriptor == null) descriptor = new DescriptorImpl();
    return descriptor.getReferenceManager();
  }

  // ---- schema

  public Munger.SchemaHelper _getSchemaHelper() {
    return null;
  }

  public SchemaHelper _getSchemaHelper2() {
    return null;
  }

  public String _getElementName(int propIndex) {
    SchemaHelper sh = _getSchemaHelper2();
    return sh == null ? null : sh.getElementName(propIndex);
  }

  protected String getTargetNamespace() {
    return null;
  }

  public String _getTargetNamespace() {
    return getTargetNamespace();
  }

  public boolean _isPropertyAKey(Munger.ReaderEventInfo info) {
    return false;
  }

  /** Path of an element of this bean from the document root, e.g. "/diameter/configuration/peer/host". */
  public String _getPropertyXpath(String elementName) {
    return _getXpath() + "/" + elementName;
  }

  private String _getXpath() {
    if (parent instanceof AbstractDescriptorBean) {
      AbstractDescriptorBean p = (AbstractDescriptorBean) parent;
      return p._getXpath() + "/" + p._getElementName(parentIndex);
    }
    SchemaHelper sh = _getSchemaHelper2();
    return "/" + (sh == null ? null : sh.getRootElementName());
  }

  public String toString() {
    Object key = _getKey();
    return getClass().getSimpleName() + (key != null ? "(" + key + ")" : "@" + Integer.toHexString(hashCode()));
  }
}
