/*
 * Holds the four route properties of a descriptor bean at indexes 3 to 6; any other index falls
 * through to the parent bean's helpers. Each setter normalises its input, stores it and passes old
 * and new values to _postSet. The Helper maps indexes to property names and uses PROPS to hash,
 * diff, update and copy them, while SchemaHelper2 maps the same indexes to XML element names. Both
 * constructors build a customizer and then reset every property to its default through
 * _initializeProperty, and _validate requires Realm and Action to be set.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import com.bea.wcp.diameter.management.descriptor.customizer.DiameterBeanCustomizer;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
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
 * A realm route (element "route"): requests for the realm and application id go to the servers
 * by the action. Properties 3 to 6: Realm, ApplicationId, Action, Servers.
 */
public class RouteBeanImpl extends DiameterDescriptorBeanImpl
  implements RouteBean, Serializable
{
  /**
   * The order must match the indexes: entry i is property i + 3, and ELEMENTS in SchemaHelper2
   * keeps the same order.
   */
  private static final String[] PROPS = { "Realm", "ApplicationId", "Action", "Servers" };
  private String _Realm;
  private int _ApplicationId;
  private String _Action;
  private String[] _Servers;
  private DiameterBeanCustomizer _customizer;
  /**
   * Created on first use in _getSchemaHelper2 and shared by every instance.
   */
  private static SchemaHelper2 _schemaHelper;

  public RouteBeanImpl()
  {
    try {
      // Checked exceptions from the customizer constructor are wrapped in
      // UndeclaredThrowableException; runtime exceptions pass through unchanged.
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    // -1 resets all four properties to their defaults: null realm, id 0, ACTION_NONE and an empty
    // server array.
    _initializeProperty(-1);
  }

  public RouteBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    try {
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public String getRealm()
  {
    return this._Realm;
  }

  public boolean isRealmSet()
  {
    return _isSet(3);
  }

  public void setRealm(String realm)
  {
    // Trimmed before storing, so " x " and "x" store the same realm; null stays null.
    realm = realm == null ? null : realm.trim();
    String oldValue = this._Realm;
    this._Realm = realm;
    _postSet(3, oldValue, realm);
  }

  public int getApplicationId()
  {
    return this._ApplicationId;
  }

  public boolean isApplicationIdSet()
  {
    return _isSet(4);
  }

  public void setApplicationId(int applicationId)
  {
    int oldValue = this._ApplicationId;
    this._ApplicationId = applicationId;
    _postSet(4, oldValue, applicationId);
  }

  public String getAction()
  {
    return this._Action;
  }

  public boolean isActionSet()
  {
    return _isSet(5);
  }

  public void setAction(String action)
  {
    action = action == null ? null : action.trim();
    // The action is stored only after checkInEnum has accepted it against these five values.
    String[] legalValues = { ACTION_NONE, ACTION_LOCAL, ACTION_RELAY, ACTION_PROXY, ACTION_REDIRECT };
    action = LegalChecks.checkInEnum("Action", action, legalValues);
    String oldValue = this._Action;
    this._Action = action;
    _postSet(5, oldValue, action);
  }

  public String[] getServers()
  {
    return this._Servers;
  }

  public boolean isServersSet()
  {
    return _isSet(6);
  }

  public void setServers(String[] servers)
  {
    // Null is turned into an empty array before trimming, so a set never stores a null array.
    servers = servers == null ? new String[0] : servers;
    servers = _getHelper()._trimElements(servers);
    String[] oldValue = this._Servers;
    this._Servers = servers;
    _postSet(6, oldValue, servers);
  }

  public Object _getKey()
  {
    return super._getKey();
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
    // A route needs the realm it matches and an explicit action.
    LegalChecks.checkIsSet("Realm", isRealmSet());
    LegalChecks.checkIsSet("Action", isActionSet());
  }

  protected void _unSet(int propIndex)
  {
    // _initializeProperty returns true only for indexes 3 to 6. Those are reset to their default
    // here and marked unset, while any other index goes to the parent.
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
    // With -1 the switch starts at case 3 and falls through every case, resetting all four
    // properties. With a single index it returns right after that one case.
    if (!initOne) propIndex = 3;
    switch (propIndex) {
    case 3:
      this._Realm = null;
      if (initOne) return true;
    case 4:
      this._ApplicationId = 0;
      if (initOne) return true;
    case 5:
      this._Action = ACTION_NONE;
      if (initOne) return true;
    case 6:
      this._Servers = new String[0];
      if (initOne) return true;
      break;
    default:
      break;
    }
    // Reached only for -1, which gives true, or for an index outside 3 to 6, which gives false.
    return !initOne;
  }

  protected static class Helper extends DiameterDescriptorBeanImpl.Helper {
    private RouteBeanImpl bean;

    protected Helper(RouteBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      // Indexes 3 to 6 map onto PROPS; for example, 5 gives PROPS[2], "Action".
      if (propIndex >= 3 && propIndex <= 6)
        return PROPS[propIndex - 3];
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      for (int i = 0; i < PROPS.length; i++)
        if (PROPS[i].equals(propName)) return i + 3;
      return super.getPropertyIndex(propName);
    }

    public Iterator getChildren()
    {
      // A route has no child beans, so this iterates over an empty list.
      return new CombinedIterator(new ArrayList());
    }

    protected long computeHashValue(CRC32 crc)
    {
      StringBuffer buf = new StringBuffer();
      // A nonzero parent hash is prefixed to the text of the simple values, and the CRC of the
      // whole text is the result.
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
      // Derived updates are ignored, and an update that applySimpleUpdate does not handle is
      // passed to the parent helper.
      if (update.isDerivedUpdate())
        return;
      if (!applySimpleUpdate(event, update, PROPS))
        super.applyPropertyUpdate(event, update);
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      super.finishCopy(initialCopy, includeObsolete, excludeProps);
      // The parent copies its own properties first, then the four simple values are copied unless
      // they are listed in excludeProps.
      copySimpleValues(initialCopy, excludeProps, PROPS);
      return initialCopy;
    }
  }

  public Munger.SchemaHelper _getSchemaHelper() { return null; }

  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/diameter/300";
  }

  public SchemaHelper _getSchemaHelper2() {
    // Built on the first call and then shared by every RouteBeanImpl through the static field.
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends DiameterDescriptorBeanImpl.SchemaHelper2
    implements SchemaHelper
  {
    private static final String[] ELEMENTS = { "realm", "application-id", "action", "server" };

    public int getPropertyIndex(String elementName)
    {
      // Element i maps to property i + 3; for example, "server" is index 6.
      for (int i = 0; i < ELEMENTS.length; i++)
        if (ELEMENTS[i].equals(elementName)) return i + 3;
      return super.getPropertyIndex(elementName);
    }

    public String getElementName(int propIndex) {
      if (propIndex >= 3 && propIndex <= 6)
        return ELEMENTS[propIndex - 3];
      return super.getElementName(propIndex);
    }

    public boolean isArray(int propIndex) {
      // Servers, at index 6, is the only array property of this level.
      return propIndex == 6 || super.isArray(propIndex);
    }
  }
}
