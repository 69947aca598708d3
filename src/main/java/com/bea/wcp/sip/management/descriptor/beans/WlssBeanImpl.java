/*
 * Base descriptor bean that stores the Name property at index 2 and uses it as the bean's key. Its
 * Helper maps that index to the property name Name, and SchemaHelper2 maps it to the element name.
 * Subclasses extend both helpers and chain to them for any index or name they do not own. The
 * Helper also offers reflective helpers, so a subclass can list its simple properties in a String
 * array. Those properties are then hashed, diffed, updated and copied through the subclass's
 * public getters and setters.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.AbstractSchemaHelper2;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;

/**
 * Base of the SIP server configuration beans. It owns property index 2, Name (element "name"),
 * which is the bean's key; subclasses number their properties from 3.
 */
public class WlssBeanImpl extends AbstractDescriptorBean
  implements WlssBean, Serializable
{
  private String _Name;
  private static SchemaHelper2 _schemaHelper;

  public WlssBeanImpl()
  {
    _initializeProperty(-1);
  }

  public WlssBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
  }

  public String getName()
  {
    return this._Name;
  }

  public boolean isNameInherited()
  {
    return false;
  }

  public boolean isNameSet()
  {
    return _isSet(2);
  }

  public void setName(String name)
  {
    // Trims surrounding white space, so " a " and "a" give the same key; null stays null.
    name = name == null ? null : name.trim();
    String oldValue = this._Name;
    this._Name = name;
    _postSet(2, oldValue, name);
  }

  public Object _getKey()
  {
    // The key is the trimmed name, and it is null while no name has been given.
    return getName();
  }

  public boolean _hasKey()
  {
    return true;
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
  }

  protected void _unSet(int propIndex)
  {
    // For index 2 the name is reset to null and only the set flag is cleared; other indices go to
    // AbstractDescriptorBean.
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
    // Index -1 means initialize everything, which here is only index 2; the result is true when
    // this class owns the index and false otherwise.
    if (!initOne) propIndex = 2;
    switch (propIndex) {
    case 2:
      this._Name = null;
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  protected static class Helper extends AbstractDescriptorBeanHelper {
    private WlssBeanImpl bean;

    protected Helper(WlssBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 2:
        return "Name";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("Name"))
        return 2;
      return super.getPropertyIndex(propName);
    }

    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      // With Name unset nothing is appended, so the CRC takes no bytes and its current value is
      // returned, 0 for a fresh CRC. Bytes use the platform default charset.
      if (this.bean.isNameSet()) {
        buf.append("Name");
        buf.append(String.valueOf(this.bean.getName()));
      }
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
      // The other bean must be a WlssBeanImpl, or the cast fails.
      computeDiff("Name", this.bean.getName(), ((WlssBeanImpl)other).getName(), false);
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      WlssBeanImpl original = (WlssBeanImpl)event.getSourceBean();
      WlssBeanImpl proposed = (WlssBeanImpl)event.getProposedBean();
      if (update.isDerivedUpdate())
        return;
      if (update.getPropertyName().equals("Name")) {
        original.setName(proposed.getName());
        original._conditionalUnset(update.isUnsetUpdate(), 2);
      } else {
        super.applyPropertyUpdate(event, update);
      }
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      WlssBeanImpl copy = (WlssBeanImpl)initialCopy;
      super.finishCopy(copy, includeObsolete, excludeProps);
      // Name is copied only when set and not listed in excludeProps; a null list excludes nothing.
      if (((excludeProps == null) || (!excludeProps.contains("Name"))) && this.bean.isNameSet())
        copy.setName(this.bean.getName());
      return copy;
    }

    /*
     * The helpers below serve beans whose properties are all simple values: they hash, diff,
     * apply and copy the named properties through the bean's own getters and setters, in the
     * same way as the written-out cases above.
     */

    protected void appendSimpleValues(StringBuffer buf, String[] props)
    {
      for (String prop : props) {
        // Unset properties add nothing, and an array is written element by element, so {"a","b"}
        // appends [a, b] rather than the array's identity string.
        if (this.bean.isSet(prop)) {
          buf.append(prop);
          Object value = get(this.bean, prop);
          buf.append(value instanceof Object[] ? java.util.Arrays.toString((Object[])value) : String.valueOf(value));
        }
      }
    }

    protected void computeSimpleDiffs(AbstractDescriptorBean other, String[] props)
    {
      // Both beans are read through their getters, so other must offer the same accessors.
      for (String prop : props)
        computeDiff(prop, get(this.bean, prop), get(other, prop), false);
    }

    protected boolean applySimpleUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update, String[] props)
    {
      String prop = update.getPropertyName();
      for (String p : props) {
        if (p.equals(prop)) {
          WlssBeanImpl original = (WlssBeanImpl)event.getSourceBean();
          set(original, prop, get((AbstractDescriptorBean)event.getProposedBean(), prop));
          // getPropertyIndex runs on the runtime Helper, so a subclass index such as 3 is found
          // for its own property names.
          original._conditionalUnset(update.isUnsetUpdate(), getPropertyIndex(prop));
          return true;
        }
      }
      return false;
    }

    protected void copySimpleValues(AbstractDescriptorBean copy, List excludeProps, String[] props)
    {
      for (String prop : props) {
        // Arrays are cloned shallowly so the copy does not share the source's array; other values
        // are passed as they are.
        if (((excludeProps == null) || (!excludeProps.contains(prop))) && this.bean.isSet(prop)) {
          Object value = get(this.bean, prop);
          set(copy, prop, value instanceof Object[] ? ((Object[])value).clone() : value);
        }
      }
    }

    private static Object get(Object target, String prop)
    {
      try {
        Method m;
        try {
          // Only public methods are found, and get is tried before is; any failure, including an
          // exception thrown by the getter, becomes AssertionError.
          m = target.getClass().getMethod("get" + prop);
        } catch (NoSuchMethodException e) {
          m = target.getClass().getMethod("is" + prop);
        }
        return m.invoke(target);
      } catch (Exception e) {
        throw ((Error)new AssertionError("No getter for " + prop).initCause(e));
      }
    }

    private static void set(Object target, String prop, Object value)
    {
      for (Method m : target.getClass().getMethods()) {
        // The first public one-argument setter with this name is used; getMethods returns methods
        // in no fixed order, so among overloads the one chosen is not fixed.
        if (m.getName().equals("set" + prop) && m.getParameterCount() == 1) {
          try {
            m.invoke(target, value);
            return;
          } catch (java.lang.reflect.InvocationTargetException e) {
            // A RuntimeException thrown by the setter is rethrown unchanged, while a checked one
            // is wrapped.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
            throw new java.lang.reflect.UndeclaredThrowableException(e.getCause());
          } catch (IllegalAccessException e) {
            throw ((Error)new AssertionError("Impossible Exception").initCause(e));
          }
        }
      }
      throw new AssertionError("No setter for " + prop);
    }
  }

  /**
   * No Munger schema helper is supplied; element names come from SchemaHelper2.
   */
  public Munger.SchemaHelper _getSchemaHelper() { return null; }

  /**
   * Subclasses override _getSchemaHelper2, so the subclass mapping is consulted first; in
   * StringRepBeanImpl index 3 gives content-type and index 2 gives name.
   */
  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/wlss/300";
  }

  public SchemaHelper _getSchemaHelper2() {
    // Created on the first call and kept in this class's static field; each subclass keeps its own
    // instance of its own SchemaHelper2.
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends AbstractSchemaHelper2
    implements SchemaHelper
  {
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("name"))
        return 2;
      return super.getPropertyIndex(elementName);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 2:
        return "name";
      }
      return super.getElementName(propIndex);
    }

    public boolean isKey(int propIndex) {
      switch (propIndex) {
      case 2:
        return true;
      }
      return super.isKey(propIndex);
    }

    public String[] getKeyElementNames() {
      List indices = new ArrayList();
      indices.add("name");
      // Name is the only key element, matching isKey(2).
      return (String[])indices.toArray(new String[0]);
    }
  }
}
