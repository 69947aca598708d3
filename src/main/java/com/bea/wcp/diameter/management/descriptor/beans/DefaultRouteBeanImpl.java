/*
 * Holds a default-route descriptor bean with two properties: Action (index 3), restricted to five
 * words, and Servers (index 4), a list of names. The setters trim their input, turn a null server
 * list into an empty array and report each change through _postSet. _initializeProperty supplies
 * the defaults, both at construction and when a property is unset. The nested Helper maps property
 * names to indices and hashes, diffs, copies and applies updates for the two properties.
 * SchemaHelper2 maps the XML elements "action" and "server" to the same indices, so 3 and 4 must
 * stay the same across the bean, Helper and SchemaHelper2.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import com.bea.wcp.diameter.management.descriptor.customizer.DiameterBeanCustomizer;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.beangen.LegalChecks;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.ArrayUtils;
import weblogic.utils.collections.CombinedIterator;

public class DefaultRouteBeanImpl extends DiameterDescriptorBeanImpl
  implements DefaultRouteBean, Serializable
{
  /**
   * Defaults to "none"; once set through setAction it holds one of the five legal values.
   */
  private String _Action;
  /**
   * Never null after construction or setServers; the default is an empty array.
   */
  private String[] _Servers;
  private DiameterBeanCustomizer _customizer;
  /**
   * Created on the first call to _getSchemaHelper2 and then reused by every instance.
   */
  private static SchemaHelper2 _schemaHelper;

  public DefaultRouteBeanImpl()
  {
    try {
      // Checked exceptions from the customizer are wrapped in UndeclaredThrowableException, and
      // runtime exceptions are rethrown unchanged.
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    // Passing -1 assigns the default to every property; it does not change the set flags.
    _initializeProperty(-1);
  }

  public DefaultRouteBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    try {
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public String getAction()
  {
    return this._Action;
  }

  public boolean isActionInherited()
  {
    return false;
  }

  public boolean isActionSet()
  {
    return _isSet(3);
  }

  public void setAction(String action)
  {
    // The value is trimmed before the legality check, so " relay " is stored as "relay".
    String trimmed = action == null ? null : action.trim();
    action = trimmed;

    String[] legalValues = { "none", "local", "relay", "proxy", "redirect" };

    // Any value outside legalValues is rejected here, before the field is touched.
    action = LegalChecks.checkInEnum(
      "Action", trimmed, legalValues);

    String oldValue = this._Action;
    this._Action = action;
    // Reports the old and new values under index 3, the index that isActionSet reads.
    _postSet(3, oldValue, action);
  }

  public String[] getServers()
  {
    return this._Servers;
  }

  public boolean isServersInherited()
  {
    return false;
  }

  public boolean isServersSet()
  {
    return _isSet(4);
  }

  public void setServers(String[] servers)
  {
    // A null argument becomes an empty array, so getServers never returns null after this call.
    servers = servers == null ? new String[0] : servers;
    servers = _getHelper()._trimElements(servers);
    String[] oldValue = this._Servers;
    this._Servers = servers;
    _postSet(4, oldValue, servers);
  }

  public Object _getKey()
  {
    return super._getKey();
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
    // Action must be marked set. After _unSet(3) it is back to "none" but unmarked, so the bean
    // then fails validation.
    LegalChecks.checkIsSet(
      "Action", 
      isActionSet());
  }

  protected void _unSet(int propIndex)
  {
    // For index 3 or 4 the default is restored and the set flag is cleared. Any other index
    // returns false and goes to the superclass.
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

  // With -1 every property gets its default (cases fall through); otherwise only the given one.
  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    // With -1 the switch starts at case 3 and falls through to case 4, so both defaults are
    // assigned. With 4 only Servers is reset and the method returns true; with 7 it returns false.
    if (!initOne) propIndex = 3;
    try
    {
      switch (propIndex) {
      case 3:
        this._Action = "none";
        if (initOne) return true;
      case 4:
        this._Servers = new String[0];
        if (initOne) return true;
        break;
      default:
        break;
      }
      if (!initOne) return true;
      return false;
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // The switch throws no checked exceptions, so this branch converts any that occur into an
      // AssertionError.
      throw ((Error)new AssertionError("Impossible Exception").initCause(e)); }
  }

  protected static class Helper extends DiameterDescriptorBeanImpl.Helper { private DefaultRouteBeanImpl bean;

    protected Helper(DefaultRouteBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "Action";
      case 4:
        return "Servers";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("Action"))
        return 3;
      if (propName.equals("Servers"))
        return 4;
      return super.getPropertyIndex(propName);
    }

    /**
     * This bean has no child beans, so the combined iterator is built from an empty list.
     */
    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    protected long computeHashValue(CRC32 crc)
    {
      try
      {
        StringBuffer buf = new StringBuffer();
        long superValue = super.computeHashValue(crc);
        // The superclass hash contributes only when it is non-zero.
        if (superValue != 0L)
          buf.append(String.valueOf(superValue));
        long childValue = 0L;

        // Only properties marked set feed the hash, so a defaulted Action and an unset Action hash
        // alike.
        if (this.bean.isActionSet()) {
          buf.append("Action");
          buf.append(String.valueOf(this.bean.getAction()));
        }
        if (this.bean.isServersSet()) {
          buf.append("Servers");
          // The servers pass through ArrayUtils.copyAndSort before Arrays.toString, so lists such
          // as {"b","a"} and {"a","b"} give the same text.
          buf.append(Arrays.toString(ArrayUtils.copyAndSort(this.bean.getServers())));
        }

        // String.getBytes uses the platform default charset.
        crc.update(buf.toString().getBytes());
        return crc.getValue();
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      try
      {
        super.computeDiff(other);
        DefaultRouteBeanImpl otherTyped = (DefaultRouteBeanImpl)other;
        computeDiff("Action", this.bean.getAction(), otherTyped.getAction(), false);
        computeDiff("Servers", this.bean.getServers(), otherTyped.getServers(), false);
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      try
      {
        DefaultRouteBeanImpl original = (DefaultRouteBeanImpl)event.getSourceBean();
        DefaultRouteBeanImpl proposed = (DefaultRouteBeanImpl)event.getProposedBean();
        String prop = update.getPropertyName();
        update.getUpdateType();

        // Derived updates are skipped entirely.
        if (update.isDerivedUpdate())
          return;
        if (prop.equals("Action")) {
          // The proposed value is copied in first, and the set flag is then cleared if the update
          // was an unset.
          original.setAction(proposed.getAction());
          original._conditionalUnset(update.isUnsetUpdate(), 3);
        }
        else if (prop.equals("Servers")) {
          original.setServers(proposed.getServers());
          original._conditionalUnset(update.isUnsetUpdate(), 4);
        } else {
          super.applyPropertyUpdate(event, update);
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e)); } 
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      try
      {
        DefaultRouteBeanImpl copy = (DefaultRouteBeanImpl)initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);

        // Excluded properties are skipped. Properties that are not set are not copied, so the copy
        // keeps its own defaults.
        if ((excludeProps == null) || (!excludeProps.contains("Action")))
        {
          if (this.bean.isActionSet()) {
            copy.setAction(this.bean.getAction());
          }
        }

        if ((excludeProps == null) || (!excludeProps.contains("Servers")))
        {
          if (this.bean.isServersSet()) {
            Object servers = this.bean.getServers();
            // The array is cloned so the copy and the source do not share one Servers array.
            copy.setServers((String[])(String[])( servers==null ? null : ((String[])(String[])servers).clone()));
          }
        }
        return copy;
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e)); } 
    }

    protected void inferSubTree(Class clazz, Object annotation)
    {
      super.inferSubTree(clazz, annotation);
      Object currentAnnotation = null;
    } }

  
  /**
   * Element names are resolved through _getSchemaHelper2 instead.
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
    public int getPropertyIndex(String elementName)
    {
      // The name's length is tested first: both "action" and "server" have six characters. Names
      // that do not match go to the superclass.
      switch (elementName.length()) {
      case 6:
        if (elementName.equals("action")) { return 3;
        }if (elementName.equals("server"))
          return 4; break;
      }
      return super.getPropertyIndex(elementName);
    }
    public weblogic.descriptor.internal.SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
      default:
        return super.getSchemaHelper(propIndex);
      } } 
    public String getElementName(int propIndex) { switch (propIndex) {
      case 3:
        return "action";
      case 4:
        return "server";
      }
      return super.getElementName(propIndex);
    }
    /**
     * Only Servers (index 4) maps to repeated elements.
     */
    public boolean isArray(int propIndex) {
      switch (propIndex) {
      case 4:
        return true;
      }
      return super.isArray(propIndex);
    }
    public boolean isKey(int propIndex) {
      // Index 2 comes from the superclass and is reported as the key, matching the key element
      // name "name".
      switch (propIndex) {
      case 2:
        return true;
      }
      return super.isKey(propIndex);
    }
    public String[] getKeyElementNames() {
      List indices = new ArrayList();
      indices.add("name");
      return (String[])(String[])indices.toArray(new String[0]);
    }
  }
}
