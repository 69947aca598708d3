/*
 * Descriptor bean for the sip-security element that adds no properties of its own, so its only
 * stored value is the Name at index 2 kept by WlssBeanImpl. Its constructors, methods, Helper and
 * SchemaHelper2 all defer to the parent chain. Name and index lookups fall through to the parent
 * mappings, and the hash is built from the parent's value. Copy, diff and update handling are the
 * parent's, apart from dropping derived updates. The schema helper is created on first use and
 * kept in a static field shared by every instance.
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
 * Security settings; the only property is the inherited Name (2).
 */
public class SipSecurityBeanImpl extends WlssBeanImpl
  implements SipSecurityBean, Serializable
{
  private static SchemaHelper2 _schemaHelper;

  public SipSecurityBeanImpl()
  {
    // Private to this class, so it does not replace the parent's version; with -1 it only returns
    // true and resets nothing, as there are no own fields.
    _initializeProperty(-1);
  }

  public SipSecurityBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeProperty(-1);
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
    // For any index above -1 _initializeProperty returns false, so every unset, including Name at
    // 2, goes to WlssBeanImpl._unSet, which resets it.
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
    return !initOne;
  }

  protected static class Helper extends WlssBeanImpl.Helper {
    private SipSecurityBeanImpl bean;

    protected Helper(SipSecurityBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      return super.getPropertyIndex(propName);
    }

    public Iterator getChildren()
    {
      // There are no child beans, so the combined iterator wraps an empty list.
      ArrayList iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      // The parent hash has already fed the CRC, and its decimal digits are fed in again below; a
      // parent result of 0, as from a fresh CRC with Name unset, adds nothing, so the final value
      // equals the parent's.
      long superValue = super.computeHashValue(crc);
      if (superValue != 0L)
        buf.append(String.valueOf(superValue));
      crc.update(buf.toString().getBytes());
      return crc.getValue();
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      super.computeDiff(other);
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      // Derived updates are dropped here and never reach the parent.
      if (update.isDerivedUpdate())
        return;
      super.applyPropertyUpdate(event, update);
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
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
      return super.getPropertyIndex(elementName);
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
      }
      return super.getElementName(propIndex);
    }
  }
}
