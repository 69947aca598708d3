/*
 * Holds the overload protection descriptor bean as four child beans kept at property indices 3 to
 * 6, and wires them into the descriptor framework inherited from WlssBeanImpl. Construction fills
 * every slot with an empty default child through _initializeProperty. Destroying a child resets
 * its slot to a fresh default through _unSet, so after a destroy the getter returns a new empty
 * child rather than null. The nested Helper maps indices to property names and drives child
 * walking, hashing, diffing, applying updates and copying, always in the order EventHandlers,
 * Collectors, Actions, Thresholds. SchemaHelper2 maps the same indices to XML element names and to
 * each child's own schema helper.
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
 * Properties 3 to 6: EventHandlers, Collectors, Actions and Thresholds. Each is a single child that
 * always exists (created empty), holding the list of its entries.
 */
public class OverloadProtectionBeanImpl extends WlssBeanImpl
  implements OverloadProtectionBean, Serializable
{
  /**
   * Child at index 3: created empty by _initializeProperty, replaced by setEventHandlers and reset
   * by destroyEventHandlers. The next three fields follow the same pattern at indices 4, 5 and 6.
   */
  private OverloadProtectionEventHandlersBean _EventHandlers;
  private OverloadProtectionCollectorsBean _Collectors;
  private OverloadProtectionActionsBean _Actions;
  private OverloadProtectionThresholdsBean _Thresholds;
  /**
   * Static, so one instance is shared by every bean of this class; it is created on the first call
   * of _getSchemaHelper2.
   */
  private static SchemaHelper2 _schemaHelper;

  /**
   * With no parent; _initializeProperty(-1) runs every case of its switch, so all four slots start
   * with empty children.
   */
  public OverloadProtectionBeanImpl()
  {
    _initializeProperty(-1);
  }

  /**
   * The superclass records the parent and index first, then the four default children are created,
   * each with this bean as parent and its own index.
   */
  public OverloadProtectionBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
  }

  public OverloadProtectionEventHandlersBean getEventHandlers()
  {
    return this._EventHandlers;
  }

  // The default child always exists, so it counts as set once anything in it is set.
  public boolean isEventHandlersSet()
  {
    return _isSet(3) || _isAnythingSet((AbstractDescriptorBean)getEventHandlers());
  }

  public void setEventHandlers(OverloadProtectionEventHandlersBean value)
    throws InvalidAttributeValueException
  {
    if (value != null) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value;
      // Only when _setParent reports true is the child registered with the reference manager and
      // post-created; a null value skips all of this and just clears the slot.
      if (_setParent(_child, this, 3)) {
        _getReferenceManager().registerBean(_child, false);
        _postCreate(_child);
      }
    }
    OverloadProtectionEventHandlersBean oldValue = this._EventHandlers;
    this._EventHandlers = value;
    _postSet(3, oldValue, value);
  }

  public OverloadProtectionEventHandlersBean createEventHandlers()
  {
    // The child starts at index -1 and setEventHandlers attaches it at index 3; the previous child
    // is simply overwritten, not destroyed.
    OverloadProtectionEventHandlersBeanImpl _val = new OverloadProtectionEventHandlersBeanImpl(this, -1);
    try {
      setEventHandlers(_val);
      return _val;
    } catch (Exception e) {
      // Checked exceptions from the setter are wrapped in UndeclaredThrowableException because
      // this method declares none; runtime exceptions pass through unchanged.
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public void destroyEventHandlers()
  {
    try {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)this._EventHandlers;
      // Nothing to do when the slot was already cleared by setting null.
      if (_child == null) return;
      // Removal is refused while any other bean still resolves a reference to this child; the
      // exception carries those references and the child stays in place.
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      // Clearing the slot is followed by _unSet(3), which goes through this class's _unSet and
      // creates a new empty child marked unset, so getEventHandlers returns that child afterwards.
      setEventHandlers(null);
      _unSet(3);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public OverloadProtectionCollectorsBean getCollectors()
  {
    return this._Collectors;
  }

  // The default child always exists, so it counts as set once anything in it is set.
  public boolean isCollectorsSet()
  {
    return _isSet(4) || _isAnythingSet((AbstractDescriptorBean)getCollectors());
  }

  public void setCollectors(OverloadProtectionCollectorsBean value)
    throws InvalidAttributeValueException
  {
    if (value != null) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value;
      if (_setParent(_child, this, 4)) {
        _getReferenceManager().registerBean(_child, false);
        _postCreate(_child);
      }
    }
    OverloadProtectionCollectorsBean oldValue = this._Collectors;
    this._Collectors = value;
    _postSet(4, oldValue, value);
  }

  public OverloadProtectionCollectorsBean createCollectors()
  {
    OverloadProtectionCollectorsBeanImpl _val = new OverloadProtectionCollectorsBeanImpl(this, -1);
    try {
      setCollectors(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Same steps as destroyEventHandlers, for index 4: reject while referenced, unregister, mark
   * destroyed, clear, then reset to an empty default child.
   */
  public void destroyCollectors()
  {
    try {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)this._Collectors;
      if (_child == null) return;
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      setCollectors(null);
      _unSet(4);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public OverloadProtectionActionsBean getActions()
  {
    return this._Actions;
  }

  // The default child always exists, so it counts as set once anything in it is set.
  public boolean isActionsSet()
  {
    return _isSet(5) || _isAnythingSet((AbstractDescriptorBean)getActions());
  }

  public void setActions(OverloadProtectionActionsBean value)
    throws InvalidAttributeValueException
  {
    if (value != null) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value;
      if (_setParent(_child, this, 5)) {
        _getReferenceManager().registerBean(_child, false);
        _postCreate(_child);
      }
    }
    OverloadProtectionActionsBean oldValue = this._Actions;
    this._Actions = value;
    _postSet(5, oldValue, value);
  }

  public OverloadProtectionActionsBean createActions()
  {
    OverloadProtectionActionsBeanImpl _val = new OverloadProtectionActionsBeanImpl(this, -1);
    try {
      setActions(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Same steps as destroyEventHandlers, for index 5.
   */
  public void destroyActions()
  {
    try {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)this._Actions;
      if (_child == null) return;
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      setActions(null);
      _unSet(5);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  public OverloadProtectionThresholdsBean getThresholds()
  {
    return this._Thresholds;
  }

  // The default child always exists, so it counts as set once anything in it is set.
  public boolean isThresholdsSet()
  {
    return _isSet(6) || _isAnythingSet((AbstractDescriptorBean)getThresholds());
  }

  public void setThresholds(OverloadProtectionThresholdsBean value)
    throws InvalidAttributeValueException
  {
    if (value != null) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)value;
      if (_setParent(_child, this, 6)) {
        _getReferenceManager().registerBean(_child, false);
        _postCreate(_child);
      }
    }
    OverloadProtectionThresholdsBean oldValue = this._Thresholds;
    this._Thresholds = value;
    _postSet(6, oldValue, value);
  }

  public OverloadProtectionThresholdsBean createThresholds()
  {
    OverloadProtectionThresholdsBeanImpl _val = new OverloadProtectionThresholdsBeanImpl(this, -1);
    try {
      setThresholds(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Same steps as destroyEventHandlers, for index 6.
   */
  public void destroyThresholds()
  {
    try {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)this._Thresholds;
      if (_child == null) return;
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      setThresholds(null);
      _unSet(6);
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
   * _initializeProperty returns true for indices 3 to 6, which it refills with new empty children
   * that are then marked unset; for any other index it returns false and super._unSet handles it.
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

  /**
   * True when the superclass reports something set or any of the four isXSet checks is true.
   */
  public boolean _isAnythingSet() {
    return super._isAnythingSet() || isEventHandlersSet() || isCollectorsSet() || isActionsSet() || isThresholdsSet();
  }

  /**
   * An argument of -1 means all: propIndex becomes 3, the switch falls through every case, creates
   * four children and returns true. A single index such as 5 replaces only the Actions child and
   * returns true. An index outside 3 to 6 reaches default and returns false, which tells _unSet to
   * delegate.
   */
  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      // Children built here get their final index directly and bypass the setters, so they do not
      // pass through _setParent or the reference manager at this point.
      this._EventHandlers = new OverloadProtectionEventHandlersBeanImpl(this, 3);
      if (initOne) return true;
    case 4:
      this._Collectors = new OverloadProtectionCollectorsBeanImpl(this, 4);
      if (initOne) return true;
    case 5:
      this._Actions = new OverloadProtectionActionsBeanImpl(this, 5);
      if (initOne) return true;
    case 6:
      this._Thresholds = new OverloadProtectionThresholdsBeanImpl(this, 6);
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  /**
   * The helper the bean returns from _createHelper; it keeps the typed bean so it can call the
   * four getters.
   */
  protected static class Helper extends WlssBeanImpl.Helper {
    private OverloadProtectionBeanImpl bean;

    protected Helper(OverloadProtectionBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    /**
     * Indices 3 to 6 give the property names, and any other index goes to the superclass;
     * getPropertyIndex maps the same names back.
     */
    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "EventHandlers";
      case 4:
        return "Collectors";
      case 5:
        return "Actions";
      case 6:
        return "Thresholds";
      }
      return super.getPropertyName(propIndex);
    }

    /**
     * Names must match exactly, including case, and unknown names go to the superclass; a null
     * name throws NullPointerException at the first equals.
     */
    public int getPropertyIndex(String propName)
    {
      if (propName.equals("EventHandlers"))
        return 3;
      if (propName.equals("Collectors"))
        return 4;
      if (propName.equals("Actions"))
        return 5;
      if (propName.equals("Thresholds"))
        return 6;
      return super.getPropertyIndex(propName);
    }

    /**
     * Each non-null child is wrapped in a one-element iterator and the iterators are chained, so a
     * slot cleared with null is skipped.
     */
    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      if (this.bean.getEventHandlers() != null)
        iterators.add(new ArrayIterator(new OverloadProtectionEventHandlersBean[] { this.bean.getEventHandlers() }));
      if (this.bean.getCollectors() != null)
        iterators.add(new ArrayIterator(new OverloadProtectionCollectorsBean[] { this.bean.getCollectors() }));
      if (this.bean.getActions() != null)
        iterators.add(new ArrayIterator(new OverloadProtectionActionsBean[] { this.bean.getActions() }));
      if (this.bean.getThresholds() != null)
        iterators.add(new ArrayIterator(new OverloadProtectionThresholdsBean[] { this.bean.getThresholds() }));
      return new CombinedIterator(iterators);
    }

    /**
     * Builds a string from the decimal forms of the superclass hash and of each child hash,
     * leaving out any that are 0, then feeds its bytes to the CRC and returns the CRC value. For
     * example, superclass 0 and child hashes 12, 0, 7, 0 give the string "127".
     */
    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      long superValue = super.computeHashValue(crc);
      if (superValue != 0L)
        buf.append(String.valueOf(superValue));
      long childValue;
      childValue = computeChildHashValue(this.bean.getEventHandlers());
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      childValue = computeChildHashValue(this.bean.getCollectors());
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      childValue = computeChildHashValue(this.bean.getActions());
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      childValue = computeChildHashValue(this.bean.getThresholds());
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    /**
     * Compares each child with the matching child of other, which must be an
     * OverloadProtectionBeanImpl or the cast fails.
     */
    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
      computeChildDiff("EventHandlers", this.bean.getEventHandlers(), ((OverloadProtectionBeanImpl)other).getEventHandlers(), false);
      computeChildDiff("Collectors", this.bean.getCollectors(), ((OverloadProtectionBeanImpl)other).getCollectors(), false);
      computeChildDiff("Actions", this.bean.getActions(), ((OverloadProtectionBeanImpl)other).getActions(), false);
      computeChildDiff("Thresholds", this.bean.getThresholds(), ((OverloadProtectionBeanImpl)other).getThresholds(), false);
    }

    /**
     * Applies one change from the proposed bean to the original, skipping derived updates. For a
     * child property, type 2 sets a copy made by createCopy from the proposed child, so the two
     * beans share no child object; type 3 removes the original's child through _destroySingleton;
     * any other type raises AssertionError. After either branch, _conditionalUnset gets the
     * update's unset flag and the property's index. Other property names go to the superclass.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      if (update.isDerivedUpdate())
        return;
      OverloadProtectionBeanImpl original = (OverloadProtectionBeanImpl)event.getSourceBean();
      OverloadProtectionBeanImpl proposed = (OverloadProtectionBeanImpl)event.getProposedBean();
      String prop = update.getPropertyName();
      int type = update.getUpdateType();
      if (prop.equals("EventHandlers")) {
        try {
          if (type == 2)
            original.setEventHandlers((OverloadProtectionEventHandlersBean)createCopy((AbstractDescriptorBean)proposed.getEventHandlers()));
          else if (type == 3)
            original._destroySingleton("EventHandlers", original.getEventHandlers());
          else
            throw new AssertionError("Invalid type: " + type);
        } catch (InvalidAttributeValueException e) {
          throw new UndeclaredThrowableException(e);
        }
        original._conditionalUnset(update.isUnsetUpdate(), 3);
      }
      else if (prop.equals("Collectors")) {
        try {
          if (type == 2)
            original.setCollectors((OverloadProtectionCollectorsBean)createCopy((AbstractDescriptorBean)proposed.getCollectors()));
          else if (type == 3)
            original._destroySingleton("Collectors", original.getCollectors());
          else
            throw new AssertionError("Invalid type: " + type);
        } catch (InvalidAttributeValueException e) {
          throw new UndeclaredThrowableException(e);
        }
        original._conditionalUnset(update.isUnsetUpdate(), 4);
      }
      else if (prop.equals("Actions")) {
        try {
          if (type == 2)
            original.setActions((OverloadProtectionActionsBean)createCopy((AbstractDescriptorBean)proposed.getActions()));
          else if (type == 3)
            original._destroySingleton("Actions", original.getActions());
          else
            throw new AssertionError("Invalid type: " + type);
        } catch (InvalidAttributeValueException e) {
          throw new UndeclaredThrowableException(e);
        }
        original._conditionalUnset(update.isUnsetUpdate(), 5);
      }
      else if (prop.equals("Thresholds")) {
        try {
          if (type == 2)
            original.setThresholds((OverloadProtectionThresholdsBean)createCopy((AbstractDescriptorBean)proposed.getThresholds()));
          else if (type == 3)
            original._destroySingleton("Thresholds", original.getThresholds());
          else
            throw new AssertionError("Invalid type: " + type);
        } catch (InvalidAttributeValueException e) {
          throw new UndeclaredThrowableException(e);
        }
        original._conditionalUnset(update.isUnsetUpdate(), 6);
      }
      else
        super.applyPropertyUpdate(event, update);
    }

    /**
     * Runs after the superclass has copied its own part. A child is copied only when its name is
     * not in excludeProps, it is set on the source and the copy has not already set that index.
     * Each copied child is a new bean from createCopy and is attached through the copy's setter;
     * checked setter exceptions are wrapped.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      try {
      OverloadProtectionBeanImpl copy = (OverloadProtectionBeanImpl)initialCopy;
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
      if (((excludeProps == null) || (!excludeProps.contains("EventHandlers"))) && this.bean.isEventHandlersSet() && !copy._isSet(3)) {
        copy.setEventHandlers((OverloadProtectionEventHandlersBean)createCopy((AbstractDescriptorBean)this.bean.getEventHandlers(), includeObsolete));
      }
      if (((excludeProps == null) || (!excludeProps.contains("Collectors"))) && this.bean.isCollectorsSet() && !copy._isSet(4)) {
        copy.setCollectors((OverloadProtectionCollectorsBean)createCopy((AbstractDescriptorBean)this.bean.getCollectors(), includeObsolete));
      }
      if (((excludeProps == null) || (!excludeProps.contains("Actions"))) && this.bean.isActionsSet() && !copy._isSet(5)) {
        copy.setActions((OverloadProtectionActionsBean)createCopy((AbstractDescriptorBean)this.bean.getActions(), includeObsolete));
      }
      if (((excludeProps == null) || (!excludeProps.contains("Thresholds"))) && this.bean.isThresholdsSet() && !copy._isSet(6)) {
        copy.setThresholds((OverloadProtectionThresholdsBean)createCopy((AbstractDescriptorBean)this.bean.getThresholds(), includeObsolete));
      }
      } catch (InvalidAttributeValueException e) {
        throw new UndeclaredThrowableException(e);
      }
      return initialCopy;
    }
  }

  /**
   * Returns null; schema questions go through _getSchemaHelper2 instead.
   */
  public Munger.SchemaHelper _getSchemaHelper() { return null; }

  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }

  /**
   * XML namespace this class reports; the same string is used by the other bean classes shown
   * here.
   */
  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/wlss/300";
  }

  /**
   * Creates the helper on first call; the static field then serves all instances.
   */
  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  /**
   * Maps XML element names to the indices 3 to 6 used by Helper and reports which indices hold
   * nested beans.
   */
  public static class SchemaHelper2 extends WlssBeanImpl.SchemaHelper2
    implements SchemaHelper
  {
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("event-handlers"))
        return 3;
      if (elementName.equals("collectors"))
        return 4;
      if (elementName.equals("actions"))
        return 5;
      if (elementName.equals("thresholds"))
        return 6;
      return super.getPropertyIndex(elementName);
    }

    /**
     * Creates a new schema helper of the matching child class on each call; other indices go to
     * the superclass.
     */
    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
      case 3:
        return new OverloadProtectionEventHandlersBeanImpl.SchemaHelper2();
      case 4:
        return new OverloadProtectionCollectorsBeanImpl.SchemaHelper2();
      case 5:
        return new OverloadProtectionActionsBeanImpl.SchemaHelper2();
      case 6:
        return new OverloadProtectionThresholdsBeanImpl.SchemaHelper2();
      }
      return super.getSchemaHelper(propIndex);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 3:
        return "event-handlers";
      case 4:
        return "collectors";
      case 5:
        return "actions";
      case 6:
        return "thresholds";
      }
      return super.getElementName(propIndex);
    }

    /**
     * All four properties are nested beans rather than simple values.
     */
    public boolean isBean(int propIndex) {
      switch (propIndex) {
      case 3:
      case 4:
      case 5:
      case 6:
        return true;
      }
      return super.isBean(propIndex);
    }
  }
}
