/*
 * Keeps the statistics collectors as one array property at index 3, starting as an empty array.
 * Every change ends in setCollectors with a whole array, which attaches each element to this bean
 * before swapping the array in. addCollector extends the array, createCollector names a new
 * collector and adds it, and removeCollector and destroyCollector drop an element after a
 * reference check. The nested Helper walks, hashes, diffs, updates and copies the array element by
 * element, and SchemaHelper2 maps each collector element to index 3.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanAlreadyExistsException;
import weblogic.descriptor.BeanRemoveRejectedException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.ArrayIterator;
import weblogic.utils.collections.CombinedIterator;

/**
 * Property 3: Collectors ("collector").
 */
public class OverloadProtectionCollectorsBeanImpl extends WlssBeanImpl
  implements OverloadProtectionCollectorsBean, Serializable
{
  /**
   * setCollectors turns null into an empty array and _initializeProperty resets it to one, which
   * is why the loops here read its length without a null check.
   */
  private OverloadProtectionCollectorBean[] _Collectors;
  private static SchemaHelper2 _schemaHelper;

  public OverloadProtectionCollectorsBeanImpl()
  {
    _initializeProperty(-1);
  }

  public OverloadProtectionCollectorsBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
  }

  /**
   * Adding an instance that is already this bean's child at index 3 does nothing, so the same
   * object is not listed twice. While index 3 is set, _extendArray builds the larger array; while
   * it is unset, a one-element array replaces the current one.
   */
  public void addCollector(OverloadProtectionCollectorBean value)
  {
    _getHelper()._ensureNonNull(value);
    if (((AbstractDescriptorBean)value).isChildProperty(this, 3)) return;
    OverloadProtectionCollectorBean[] _new;
    if (_isSet(3)) {
      _new = (OverloadProtectionCollectorBean[])_getHelper()._extendArray(getCollectors(), OverloadProtectionCollectorBean.class, value);
    } else {
      _new = new OverloadProtectionCollectorBean[] { value };
    }
    try {
      setCollectors(_new);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public OverloadProtectionCollectorBean[] getCollectors()
  {
    return this._Collectors;
  }

  public boolean isCollectorsSet()
  {
    return _isSet(3);
  }

  /**
   * Removal means destruction: the bean goes through destroyCollector and is unregistered and
   * marked destroyed.
   */
  public void removeCollector(OverloadProtectionCollectorBean value)
  {
    destroyCollector(value);
  }

  public void setCollectors(OverloadProtectionCollectorBean[] value)
    throws InvalidAttributeValueException
  {
    // Passing null therefore clears the list, the same as passing an empty array.
    value = value == null ? new OverloadProtectionCollectorBeanImpl[0] : value;
    for (int i = 0; i < value.length; i++) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value[i];
      // Elements for which _setParent reports false are skipped; the others are registered with
      // the reference manager and post-created.
      if (!_setParent(_child, this, 3))
        continue;
      _getReferenceManager().registerBean(_child, true);
      _postCreate(_child);
    }
    OverloadProtectionCollectorBean[] oldValue = this._Collectors;
    this._Collectors = value;
    _postSet(3, oldValue, value);
  }

  /**
   * The new collector gets its trimmed name before it is added. Names are not checked against
   * existing entries, so two collectors can share a name, and lookupCollector then returns the
   * first.
   */
  public OverloadProtectionCollectorBean createCollector(String name)
  {
    OverloadProtectionCollectorBeanImpl _val = new OverloadProtectionCollectorBeanImpl(this, -1);
    try {
      _val.setCollectorName(name);
      addCollector(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Scans in array order and returns the first exact match on the stored name. Stored names are
   * trimmed but the argument is not, so " a " misses a collector named "a"; a null argument
   * matches nothing because equals(null) is false.
   */
  public OverloadProtectionCollectorBean lookupCollector(String name)
  {
    for (OverloadProtectionCollectorBean value : getCollectors()) {
      if (value.getCollectorName() != null && value.getCollectorName().equals(name))
        return value;
    }
    return null;
  }

  /**
   * Builds the array without the value; equal lengths mean it was not present, and the call
   * returns quietly. Otherwise the bean is pre-destroyed, rejected while other beans resolve
   * references to it, and only then unregistered, marked destroyed and dropped by setting the
   * shorter array.
   */
  public void destroyCollector(OverloadProtectionCollectorBean value)
  {
    try {
      _checkIsPotentialChild(value, 3);
      OverloadProtectionCollectorBean[] _old = getCollectors();
      OverloadProtectionCollectorBean[] _new = (OverloadProtectionCollectorBean[])_getHelper()._removeElement(_old, OverloadProtectionCollectorBean.class, value);
      if (_old.length == _new.length) return;
      _preDestroy((AbstractDescriptorBean)value);
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value;
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      setCollectors(_new);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public Object _getKey()
  {
    return super._getKey();
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
  }

  /**
   * Index 3 goes back to an empty array and is marked unset; other indices go to the superclass.
   */
  protected void _unSet(int propIndex)
  {
    if (!_initializeProperty(propIndex))
      super._unSet(propIndex);
    else
      _markSet(propIndex, false);
  }

  protected AbstractDescriptorBeanHelper _createHelper()
  {
    return new Helper(this);
  }

  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }

  /**
   * Both -1 and 3 reset the array to a new empty one and return true; any other index returns
   * false.
   */
  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      this._Collectors = new OverloadProtectionCollectorBean[0];
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  protected static class Helper extends WlssBeanImpl.Helper {
    private OverloadProtectionCollectorsBeanImpl bean;

    protected Helper(OverloadProtectionCollectorsBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "Collectors";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("Collectors"))
        return 3;
      return super.getPropertyIndex(propName);
    }

    /**
     * Yields the collectors in array order; an empty array yields nothing.
     */
    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      iterators.add(new ArrayIterator(this.bean.getCollectors()));
      return new CombinedIterator(iterators);
    }

    /**
     * Child hashes are combined with XOR, so order does not matter: [a, b] and [b, a] hash alike.
     * Two children with equal hashes cancel to 0, and a 0 result adds nothing to the string fed to
     * the CRC.
     */
    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      long superValue = super.computeHashValue(crc);
      if (superValue != 0L)
        buf.append(String.valueOf(superValue));
      long childValue;
      childValue = 0L;
      for (int i = 0; i < this.bean.getCollectors().length; i++)
        childValue ^= computeChildHashValue(this.bean.getCollectors()[i]);
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
      computeChildDiff("Collectors", this.bean.getCollectors(), ((OverloadProtectionCollectorsBeanImpl)other).getCollectors(), false);
    }

    /**
     * Type 2 swaps the update's added object for a copy and adds that copy, so the original does
     * not hold the proposed bean's child. Type 3 removes through removeCollector, which also
     * destroys, and other types raise AssertionError. Only when the array ends up empty is
     * _conditionalUnset called with the update's unset flag.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      if (update.isDerivedUpdate())
        return;
      OverloadProtectionCollectorsBeanImpl original = (OverloadProtectionCollectorsBeanImpl)event.getSourceBean();
      OverloadProtectionCollectorsBeanImpl proposed = (OverloadProtectionCollectorsBeanImpl)event.getProposedBean();
      String prop = update.getPropertyName();
      int type = update.getUpdateType();
      if (prop.equals("Collectors")) {
        if (type == 2) {
          update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
          original.addCollector((OverloadProtectionCollectorBean)update.getAddedObject());
        } else if (type == 3) {
          original.removeCollector((OverloadProtectionCollectorBean)update.getRemovedObject());
        } else {
          throw new AssertionError("Invalid type: " + type);
        }
        if ((original.getCollectors() == null) || (original.getCollectors().length == 0))
          original._conditionalUnset(update.isUnsetUpdate(), 3);
      }
      else
        super.applyPropertyUpdate(event, update);
    }

    /**
     * When the property is not excluded, is set on the source and is not yet set on the copy, each
     * collector is copied with createCopy into a new array of the same length and order, which
     * goes to the copy's setCollectors.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      try {
      OverloadProtectionCollectorsBeanImpl copy = (OverloadProtectionCollectorsBeanImpl)initialCopy;
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
      if (((excludeProps == null) || (!excludeProps.contains("Collectors"))) && this.bean.isCollectorsSet() && !copy._isSet(3)) {
        OverloadProtectionCollectorBean[] oldValues = this.bean.getCollectors();
        OverloadProtectionCollectorBean[] newValues = new OverloadProtectionCollectorBean[oldValues.length];
        for (int i = 0; i < newValues.length; i++)
          newValues[i] = (OverloadProtectionCollectorBean)createCopy((AbstractDescriptorBean)oldValues[i], includeObsolete);
        copy.setCollectors(newValues);
      }
      } catch (InvalidAttributeValueException e) {
        throw new UndeclaredThrowableException(e);
      }
      return initialCopy;
    }
  }

  public Munger.SchemaHelper _getSchemaHelper() { return null; }

  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/wlss/300";
  }

  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends WlssBeanImpl.SchemaHelper2
    implements SchemaHelper
  {
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("collector"))
        return 3;
      return super.getPropertyIndex(elementName);
    }

    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
      case 3:
        return new OverloadProtectionCollectorBeanImpl.SchemaHelper2();
      }
      return super.getSchemaHelper(propIndex);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 3:
        return "collector";
      }
      return super.getElementName(propIndex);
    }

    /**
     * Together with isBean, marks collector as a repeated nested bean element held in an array.
     */
    public boolean isArray(int propIndex) {
      switch (propIndex) {
      case 3:
        return true;
      }
      return super.isArray(propIndex);
    }

    public boolean isBean(int propIndex) {
      switch (propIndex) {
      case 3:
        return true;
      }
      return super.isBean(propIndex);
    }
  }
}
