/*
 * Holds one statistics collector as three string properties at indices 3, 4 and 5: name, type and
 * attributes. Setters trim their input and report old and new values through _postSet, and _unSet
 * resets a property to null through _initializeProperty. The nested Helper handles hashing,
 * diffing, updates and copying through the shared PROPS list instead of code for each property.
 * SchemaHelper2 maps the same indices to the elements collector-name, collector-type and
 * attributes, and the collector name serves as the bean's key.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.util.ArrayList;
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
import weblogic.utils.collections.CombinedIterator;

/**
 * Properties: CollectorName (3), CollectorType (4) and Attributes (5).
 */
public class OverloadProtectionCollectorBeanImpl extends WlssBeanImpl
  implements OverloadProtectionCollectorBean, Serializable
{
  /**
   * Simple property names in index order; appendSimpleValues, computeSimpleDiffs,
   * applySimpleUpdate and copySimpleValues see only the names listed here.
   */
  private static final String[] PROPS = { "CollectorName", "CollectorType", "Attributes" };
  private String _CollectorName;
  private String _CollectorType;
  private String _Attributes;
  private static SchemaHelper2 _schemaHelper;

  public OverloadProtectionCollectorBeanImpl()
  {
    _initializeProperty(-1);
  }

  public OverloadProtectionCollectorBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
  }

  public String getCollectorName()
  {
    return this._CollectorName;
  }

  public boolean isCollectorNameSet()
  {
    return _isSet(3);
  }

  public void setCollectorName(String value)
  {
    // Null stays null and other values lose leading and trailing whitespace, e.g. "  cpu " becomes
    // "cpu" and "   " becomes an empty string; the other two setters do the same.
    value = value == null ? null : value.trim();
    String oldValue = this._CollectorName;
    this._CollectorName = value;
    _postSet(3, oldValue, value);
  }

  public String getCollectorType()
  {
    return this._CollectorType;
  }

  public boolean isCollectorTypeSet()
  {
    return _isSet(4);
  }

  public void setCollectorType(String value)
  {
    value = value == null ? null : value.trim();
    String oldValue = this._CollectorType;
    this._CollectorType = value;
    _postSet(4, oldValue, value);
  }

  public String getAttributes()
  {
    return this._Attributes;
  }

  public boolean isAttributesSet()
  {
    return _isSet(5);
  }

  public void setAttributes(String value)
  {
    value = value == null ? null : value.trim();
    String oldValue = this._Attributes;
    this._Attributes = value;
    _postSet(5, oldValue, value);
  }

  /**
   * The key is the trimmed name, or null while no name is stored.
   */
  public Object _getKey()
  {
    return getCollectorName();
  }

  /**
   * Requires name and type to be set; Attributes is optional and may stay unset.
   */
  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
    LegalChecks.checkIsSet("CollectorName", isCollectorNameSet());
    LegalChecks.checkIsSet("CollectorType", isCollectorTypeSet());
  }

  /**
   * Indices 3 to 5 go back to null and are marked unset; other indices go to the superclass.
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
   * An argument of -1 starts at 3 and falls through, nulling all three fields and returning true.
   * A single index such as 4 nulls only the type and returns true; any other index returns false.
   */
  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      this._CollectorName = null;
      if (initOne) return true;
    case 4:
      this._CollectorType = null;
      if (initOne) return true;
    case 5:
      this._Attributes = null;
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  protected static class Helper extends WlssBeanImpl.Helper {
    private OverloadProtectionCollectorBeanImpl bean;

    protected Helper(OverloadProtectionCollectorBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "CollectorName";
      case 4:
        return "CollectorType";
      case 5:
        return "Attributes";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("CollectorName"))
        return 3;
      if (propName.equals("CollectorType"))
        return 4;
      if (propName.equals("Attributes"))
        return 5;
      return super.getPropertyIndex(propName);
    }

    /**
     * A collector has no child beans, so the chained iterator is always empty.
     */
    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    /**
     * Appends the superclass hash when it is nonzero, then the PROPS values through
     * appendSimpleValues, and returns the CRC of the resulting bytes.
     */
    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      long superValue = super.computeHashValue(crc);
      if (superValue != 0L)
        buf.append(String.valueOf(superValue));
      appendSimpleValues(buf, PROPS);
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
      computeSimpleDiffs(other, PROPS);
    }

    /**
     * Derived updates are ignored. applySimpleUpdate returns true when it handled one of the PROPS
     * names; otherwise the superclass gets the update.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      if (update.isDerivedUpdate())
        return;
      if (applySimpleUpdate(event, update, PROPS))
        return;
      super.applyPropertyUpdate(event, update);
    }

    /**
     * The three strings are copied by copySimpleValues after the superclass part, with
     * excludeProps passed along.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
      copySimpleValues(initialCopy, excludeProps, PROPS);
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
    /**
     * Element names map to the same indices as Helper's property names.
     */
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("collector-name"))
        return 3;
      if (elementName.equals("collector-type"))
        return 4;
      if (elementName.equals("attributes"))
        return 5;
      return super.getPropertyIndex(elementName);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 3:
        return "collector-name";
      case 4:
        return "collector-type";
      case 5:
        return "attributes";
      }
      return super.getElementName(propIndex);
    }
  }
}
