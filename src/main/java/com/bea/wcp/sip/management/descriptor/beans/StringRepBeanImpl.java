/*
 * Descriptor bean for the string-rep element that adds one array property, ContentTypes, at index
 * 3, next to the Name at index 2 from WlssBeanImpl. The setter normalizes input and reports the
 * change through _postSet. _initializeProperty applies the empty-array default both at
 * construction and on unset. Its Helper handles ContentTypes through the parent Helper's
 * reflective helpers, driven by PROPS, and passes every other property up the chain. SchemaHelper2
 * maps index 3 to the repeated content-type element.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.CombinedIterator;

/**
 * Properties: ContentTypes (3, "content-type").
 */
public class StringRepBeanImpl extends WlssBeanImpl
  implements StringRepBean, Serializable
{
  /**
   * Names handed to the parent's reflective helpers, which call get, is or set plus each name; a
   * name without a matching public accessor raises AssertionError there.
   */
  private static final String[] PROPS = { "ContentTypes" };
  private String[] _ContentTypes;
  private static SchemaHelper2 _schemaHelper;

  public StringRepBeanImpl()
  {
    _initializeProperty(-1);
  }

  public StringRepBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
  }

  public String[] getContentTypes()
  {
    // Returns the stored array itself, not a copy; construction and unset leave it as an empty
    // array.
    return this._ContentTypes;
  }

  public boolean isContentTypesSet()
  {
    return _isSet(3);
  }

  public void setContentTypes(String[] value)
  {
    // Null becomes an empty array, and the old value is read before the field is replaced so
    // _postSet receives both.
    value = value == null ? new String[0] : value;
    value = _getHelper()._trimElements(value);
    String[] oldValue = this._ContentTypes;
    this._ContentTypes = value;
    _postSet(3, oldValue, value);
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

  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    // With -1 the index becomes 3, so the default is applied and true returned. With 3 the default
    // is applied and true tells _unSet to only clear the set flag. Any other index, such as Name
    // at 2, returns false, so _unSet defers to the parent.
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      this._ContentTypes = new String[0];
      if (initOne) return true;
      break;
    default:
      break;
    }
    return !initOne;
  }

  protected static class Helper extends WlssBeanImpl.Helper {
    private StringRepBeanImpl bean;

    protected Helper(StringRepBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "ContentTypes";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("ContentTypes"))
        return 3;
      return super.getPropertyIndex(propName);
    }

    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      // The parent hash covers Name, and its digits precede this class's values; a set
      // ContentTypes of {"text/plain"} appends ContentTypes[text/plain].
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

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      if (update.isDerivedUpdate())
        return;
      // True means the update named ContentTypes and its value was taken from the proposed bean;
      // otherwise the parent Helper handles Name and the rest.
      if (applySimpleUpdate(event, update, PROPS))
        return;
      super.applyPropertyUpdate(event, update);
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
      // Only a set ContentTypes is copied, and as a cloned array, so the copy does not share the
      // source's array.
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
    public int getPropertyIndex(String elementName)
    {
      if (elementName.equals("content-type"))
        return 3;
      return super.getPropertyIndex(elementName);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      case 3:
        return "content-type";
      }
      return super.getElementName(propIndex);
    }

    /**
     * Marks content-type as a repeated element that fills the array.
     */
    public boolean isArray(int propIndex) {
      switch (propIndex) {
      case 3:
        return true;
      }
      return super.isArray(propIndex);
    }
  }
}
