/*
 * Keeps the ClassName and Params properties of an application descriptor element, under property
 * indices 3 and 4. Every framework call (_isSet, _postSet, _unSet and the others) and both helpers
 * use those indices. Setters pass the old and new values to _postSet. Params are child beans that
 * are parented and registered before the array is replaced, and they are unregistered and marked
 * destroyed on removal. Helper maps property names, iterates the children, hashes, diffs, applies
 * updates and copies. SchemaHelper2 maps the XML element names class-name and param to the same
 * indices.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import com.bea.wcp.diameter.management.descriptor.customizer.DiameterBeanCustomizer;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanRemoveRejectedException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.beangen.LegalChecks;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.ArrayIterator;
import weblogic.utils.collections.CombinedIterator;

/**
 * An application of a configuration (element "application"): Name (2), ClassName (3,
 * "class-name") and the init parameters Params (4, "param", ParamBeanImpl children).
 */
public class ApplicationBeanImpl extends DiameterDescriptorBeanImpl
  implements ApplicationBean, Serializable
{
  private String _ClassName;
  private ParamBean[] _Params;
  private DiameterBeanCustomizer _customizer;
  /**
   * One schema helper is created on first use by _getSchemaHelper2 and shared by all instances.
   */
  private static SchemaHelper2 _schemaHelper;

  public ApplicationBeanImpl()
  {
    try {
      // Runtime exceptions from the customizer pass through, and checked ones are wrapped in
      // UndeclaredThrowableException. The other methods below use the same pattern.
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    // Index -1 resets both properties, so after construction getParams returns an empty array, not
    // null.
    _initializeProperty(-1);
  }

  public ApplicationBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    try {
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public String getClassName()
  {
    return this._ClassName;
  }

  public boolean isClassNameSet()
  {
    return _isSet(3);
  }

  public void setClassName(String className)
  {
    // Surrounding whitespace is trimmed and null stays null.
    className = className == null ? null : className.trim();
    String oldValue = this._ClassName;
    this._ClassName = className;
    _postSet(3, oldValue, className);
  }

  public void addParam(ParamBean param)
  {
    _getHelper()._ensureNonNull(param);
    // A param that is already a child of this bean at index 4 is not added again.
    if (((AbstractDescriptorBean)param).isChildProperty(this, 4)) return;
    ParamBean[] _new;
    // When Params was never set, a fresh one-element array is used instead of extending the
    // default empty array.
    if (_isSet(4)) {
      _new = (ParamBean[])_getHelper()._extendArray(getParams(), ParamBean.class, param);
    } else {
      _new = new ParamBean[] { param };
    }
    try {
      setParams(_new); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public ParamBean[] getParams()
  {
    return this._Params;
  }

  public boolean isParamsSet()
  {
    return _isSet(4);
  }

  public void removeParam(ParamBean param)
  {
    // Removing destroys the param: it is unregistered and marked destroyed, not just detached.
    destroyParam(param);
  }

  public void setParams(ParamBean[] params)
    throws InvalidAttributeValueException
  {
    // A null array is stored as an empty one, so later loops over getParams never see null.
    params = params == null ? new ParamBeanImpl[0] : params;
    for (int i = 0; i < params.length; i++) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean)params[i];
      // Children for which _setParent returns false are skipped. The rest are registered with the
      // reference manager and get _postCreate before the array is swapped in.
      if (!_setParent(_child, this, 4))
        continue;
      _getReferenceManager().registerBean(_child, true);
      _postCreate(_child);
    }
    ParamBean[] _oldVal = this._Params;
    this._Params = params;
    _postSet(4, _oldVal, params);
  }

  public ParamBean createParam(String name)
  {
    // The new param gets index -1 and its name first, and addParam then attaches it under index 4.
    ParamBeanImpl _val = new ParamBeanImpl(this, -1);
    try {
      _val.setName(name);
      addParam(_val);
      return _val; } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public void destroyParam(ParamBean param)
  {
    try {
      _checkIsPotentialChild(param, 4);
      ParamBean[] _old = getParams();
      ParamBean[] _new = (ParamBean[])_getHelper()._removeElement(_old, ParamBean.class, param);
      // An equal length means the param was not in the array, so the method returns without
      // destroying anything.
      if (_old.length == _new.length) return;
      _preDestroy((AbstractDescriptorBean)param);
      AbstractDescriptorBean _child = (AbstractDescriptorBean)param;
      List _refs = _getReferenceManager().getResolvedReferences(_child);
      // A param that other beans still refer to cannot be removed. The exception goes through the
      // catch below, which rethrows runtime exceptions and wraps the others.
      if ((_refs != null) && (_refs.size() > 0))
        throw new BeanRemoveRejectedException(_child, _refs);
      _getReferenceManager().unregisterBean(_child);
      _markDestroyed(_child);
      // The state is replaced only after the child is unregistered and marked destroyed, and
      // setParams then records the shorter array.
      setParams(_new);
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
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
    // The node loads the application by its class name.
    LegalChecks.checkIsSet("ClassName", isClassNameSet());
  }

  protected void _unSet(int propIndex)
  {
    // _initializeProperty resets the default and returns true for indices 3 and 4, which are then
    // marked unset here. Any other index goes to the superclass.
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

  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    // Worked cases: -1 starts at case 3 and falls through to case 4, resets both and returns true;
    // 4 resets only Params and returns true; 2 hits default and returns false.
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      this._ClassName = null;
      if (initOne) return true;
    case 4:
      this._Params = new ParamBean[0];
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  protected static class Helper extends DiameterDescriptorBeanImpl.Helper {
    private ApplicationBeanImpl bean;

    protected Helper(ApplicationBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "ClassName";
      case 4:
        return "Params";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("ClassName"))
        return 3;
      if (propName.equals("Params"))
        return 4;
      return super.getPropertyIndex(propName);
    }

    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      // Only Params are child beans. ClassName is a plain value and is not iterated.
      iterators.add(new ArrayIterator(this.bean.getParams()));
      return new CombinedIterator(iterators);
    }

    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      // A string is built from the superclass hash (if nonzero), "ClassName" plus its value (only
      // when set) and the XOR of the child hashes (if nonzero), and its bytes feed the CRC.
      // Because XOR ignores order, reordered params hash the same, and two params with equal
      // hashes, say 5 and 5, give 0 and add nothing.
      long superValue = super.computeHashValue(crc);
      if (superValue != 0L)
        buf.append(String.valueOf(superValue));
      if (this.bean.isClassNameSet()) {
        buf.append("ClassName");
        buf.append(String.valueOf(this.bean.getClassName()));
      }
      long childValue = 0L;
      for (int i = 0; i < this.bean.getParams().length; i++)
        childValue ^= computeChildHashValue(this.bean.getParams()[i]);
      if (childValue != 0L)
        buf.append(String.valueOf(childValue));
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
      ApplicationBeanImpl otherTyped = (ApplicationBeanImpl)other;
      computeDiff("ClassName", this.bean.getClassName(), otherTyped.getClassName(), false);
      computeChildDiff("Params", this.bean.getParams(), otherTyped.getParams(), false);
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      ApplicationBeanImpl original = (ApplicationBeanImpl)event.getSourceBean();
      ApplicationBeanImpl proposed = (ApplicationBeanImpl)event.getProposedBean();
      String prop = update.getPropertyName();
      int type = update.getUpdateType();
      // Derived updates are skipped, and only direct changes are applied to the original.
      if (update.isDerivedUpdate())
        return;
      if (prop.equals("ClassName")) {
        original.setClassName(proposed.getClassName());
        original._conditionalUnset(update.isUnsetUpdate(), 3);
      } else if (prop.equals("Params")) {
        // Type 2 carries an added object and type 3 a removed one. The added param is replaced by
        // a copy before attaching, so the proposed bean keeps its own child.
        if (type == 2) {
          update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
          original.addParam((ParamBean)update.getAddedObject());
        } else if (type == 3) {
          original.removeParam((ParamBean)update.getRemovedObject());
        } else {
          throw new AssertionError("Invalid type: " + type);
        }
        // When the update empties Params, the property is also unset if the update is an unset.
        if ((original.getParams() == null) || (original.getParams().length == 0))
          original._conditionalUnset(update.isUnsetUpdate(), 4);
      } else {
        super.applyPropertyUpdate(event, update);
      }
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      try {
        ApplicationBeanImpl copy = (ApplicationBeanImpl)initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);
        if (((excludeProps == null) || (!excludeProps.contains("ClassName"))) && this.bean.isClassNameSet())
          copy.setClassName(this.bean.getClassName());
        // Params are deep-copied one by one, but only when the copy does not already have them set
        // and they are not excluded.
        if (((excludeProps == null) || (!excludeProps.contains("Params"))) && this.bean.isParamsSet() && !copy._isSet(4)) {
          ParamBean[] oldParams = this.bean.getParams();
          ParamBean[] newParams = new ParamBean[oldParams.length];
          for (int i = 0; i < newParams.length; i++)
            newParams[i] = (ParamBean)createCopy((AbstractDescriptorBean)oldParams[i], includeObsolete);
          copy.setParams(newParams);
        }
        return copy;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        // Any checked exception at this point is treated as impossible and becomes an
        // AssertionError carrying the cause.
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }
  }

  /**
   * Returns null. Element-name lookups go through _getSchemaHelper2 instead.
   */
  public Munger.SchemaHelper _getSchemaHelper() { return null; }

  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/diameter/300";
  }

  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends DiameterDescriptorBeanImpl.SchemaHelper2
    implements SchemaHelper
  {
    /**
     * Element names map to the same indices, 3 and 4, that Helper uses for property names. Other
     * names are handled by the parent schema helper.
     */
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("class-name"))
        return 3;
      if (elementName.equals("param"))
        return 4;
      return super.getPropertyIndex(elementName);
    }

    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
      case 4:
        // Param elements are parsed with ParamBeanImpl's schema helper.
        return new ParamBeanImpl.SchemaHelper2();
      }
      return super.getSchemaHelper(propIndex);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 3:
        return "class-name";
      case 4:
        return "param";
      }
      return super.getElementName(propIndex);
    }

    public boolean isArray(int propIndex) {
      // Only index 4 is an array of beans here. Other indices are answered by the parent helper.
      return propIndex == 4 || super.isArray(propIndex);
    }

    public boolean isBean(int propIndex) {
      return propIndex == 4 || super.isBean(propIndex);
    }
  }
}
