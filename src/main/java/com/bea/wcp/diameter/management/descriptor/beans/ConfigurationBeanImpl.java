/*
 * Holds one configuration record as a descriptor bean: scalar settings such as host, realm,
 * address, port, transport and debug flags, timeouts and store ids, plus child beans for
 * applications, peers, routes, a default route and message debug. Each property has a fixed index
 * from 2 to 25. That index ties together its setter's _postSet call, the isXSet flag, the default
 * in _initializeProperty, the names in Helper and the XML element names in SchemaHelper2, so all
 * of these must change together. Setters store values and report old and new through _postSet, and
 * child beans are parented and registered before being stored.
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

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanAlreadyExistsException;
import weblogic.descriptor.BeanRemoveRejectedException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.beangen.LegalChecks;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.ArrayUtils;
import weblogic.utils.collections.ArrayIterator;
import weblogic.utils.collections.CombinedIterator;

/**
 * The fields below back the properties one to one; each is written only by its setter or by
 * _initializeProperty, which holds their defaults.
 */
public class ConfigurationBeanImpl extends DiameterDescriptorBeanImpl implements ConfigurationBean, Serializable {
  /**
   * Index 6; null until set, and trimmed by setAddress.
   */
  private String _Address;
  
  private boolean _AllowDynamicPeers;
  
  /**
   * Index 13; starts as an empty array and is replaced as a whole array by addApplication and
   * destroyApplication through setApplications.
   */
  private ApplicationBean[] _Applications;
  
  private boolean _DebugEnabled;
  
  /**
   * Index 23; a single child bean or null, and setDefaultRoute refuses a second, different bean
   * while one is held.
   */
  private DefaultRouteBean _DefaultRoute;
  
  /**
   * Index 4; null until set, and trimmed by setHost.
   */
  private String _Host;
  
  private boolean _IncludeOriginStateId;
  
  private String _KeystoreId;
  
  /**
   * Index 17; defaults to 1, and its setter applies no range check.
   */
  private int _MaxRequestAttempts;
  
  private MessageDebugBean _MessageDebug;
  
  private boolean _MessageDebugEnabled;
  
  private String _Name;
  
  /**
   * Index 14; defaults to 30.
   */
  private int _PeerRetryDelay;
  
  private PeerBean[] _Peers;
  
  /**
   * Index 7; defaults to 3588, and setPort limits it to 0 through 65535.
   */
  private int _Port;
  
  private String _Realm;
  
  /**
   * Index 16; a long that defaults to 30000.
   */
  private long _RequestTimeout;
  
  private RouteBean[] _Routes;
  
  private boolean _SctpEnabled;
  
  /**
   * Index 20; defaults to an empty array, but setSupportedVendorIds stores null as given.
   */
  private Integer[] _SupportedVendorIds;
  
  /**
   * Index 3; setTargets turns null into an empty array and trims each element.
   */
  private String[] _Targets;
  
  private boolean _TlsEnabled;
  
  private String _TruststoreId;
  
  /**
   * Index 18; defaults to 30 and cannot be set below 6.
   */
  private int _WatchdogTimeout;
  
  /**
   * Built in both constructors with this bean; a failure there aborts construction.
   */
  private DiameterBeanCustomizer _customizer;
  
  /**
   * Shared by every instance; filled on the first call to _getSchemaHelper2.
   */
  private static ConfigurationBeanImpl.SchemaHelper2 _schemaHelper;
  
  /**
   * Creates a bean with no parent. The customizer is built first, then _initializeProperty(-1)
   * gives every property its default. A checked exception from the customizer is rethrown wrapped
   * in UndeclaredThrowableException, and runtime exceptions pass through unchanged.
   */
  public ConfigurationBeanImpl() {
    try {
      this._customizer = new DiameterBeanCustomizer(this);
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
    _initializeProperty(-1);
  }
  
  /**
   * Same as the no-argument constructor, but the superclass first attaches the bean under parent
   * at the given index, before the customizer and the defaults are set up.
   */
  public ConfigurationBeanImpl(DescriptorBean parent, int index) {
    super(parent, index);
    try {
      this._customizer = new DiameterBeanCustomizer(this);
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
    _initializeProperty(-1);
  }
  
  public String getName() {
    return this._Name;
  }
  
  /**
   * Every isXInherited method here returns false, so no property of this bean reports a value
   * taken from another bean.
   */
  public boolean isNameInherited() {
    return false;
  }
  
  /**
   * The set state is tracked by index, apart from the value: getName returns "default" whether or
   * not this flag is on.
   */
  public boolean isNameSet() {
    return _isSet(2);
  }
  
  public String[] getTargets() {
    return this._Targets;
  }
  
  public boolean isTargetsInherited() {
    return false;
  }
  
  public boolean isTargetsSet() {
    return _isSet(3);
  }
  
  /**
   * Trims before storing, so " node " becomes "node", and null stays null. _postSet then receives
   * index 2 with the old and new values.
   */
  public void setName(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._Name;
    this._Name = value;
    _postSet(2, oldValue, value);
  }
  
  /**
   * Null is stored as an empty array rather than null. Each element is trimmed through the helper,
   * so {" a ", "b"} becomes {"a", "b"}.
   */
  public void setTargets(String[] targets) {
    String[] nonNullTargets = (targets == null) ? new String[0] : targets;
    targets = (String[])_getHelper()._trimElements(nonNullTargets);
    String[] oldValue = this._Targets;
    this._Targets = targets;
    _postSet(3, oldValue, targets);
  }
  
  public String getHost() {
    return this._Host;
  }
  
  public boolean isHostInherited() {
    return false;
  }
  
  public boolean isHostSet() {
    return _isSet(4);
  }
  
  public void setHost(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._Host;
    this._Host = value;
    _postSet(4, oldValue, value);
  }
  
  public String getRealm() {
    return this._Realm;
  }
  
  public boolean isRealmInherited() {
    return false;
  }
  
  public boolean isRealmSet() {
    return _isSet(5);
  }
  
  public void setRealm(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._Realm;
    this._Realm = value;
    _postSet(5, oldValue, value);
  }
  
  public String getAddress() {
    return this._Address;
  }
  
  public boolean isAddressInherited() {
    return false;
  }
  
  public boolean isAddressSet() {
    return _isSet(6);
  }
  
  public void setAddress(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._Address;
    this._Address = value;
    _postSet(6, oldValue, value);
  }
  
  public int getPort() {
    return this._Port;
  }
  
  public boolean isPortInherited() {
    return false;
  }
  
  public boolean isPortSet() {
    return _isSet(7);
  }
  
  /**
   * The range check runs before the field changes. A value such as 70000 is rejected while the old
   * port stays in place, and _postSet is not called.
   */
  public void setPort(int value) {
    LegalChecks.checkInRange("Port", value, 0L, 65535L);
    int oldValue = this._Port;
    this._Port = value;
    _postSet(7, oldValue, value);
  }
  
  public boolean getTlsEnabled() {
    return this._TlsEnabled;
  }
  
  public boolean isTlsEnabledInherited() {
    return false;
  }
  
  public boolean isTlsEnabledSet() {
    return _isSet(8);
  }
  
  public void setTlsEnabled(boolean value) {
    boolean oldValue = this._TlsEnabled;
    this._TlsEnabled = value;
    _postSet(8, oldValue, value);
  }
  
  public boolean getSctpEnabled() {
    return this._SctpEnabled;
  }
  
  public boolean isSctpEnabledInherited() {
    return false;
  }
  
  public boolean isSctpEnabledSet() {
    return _isSet(9);
  }
  
  public void setSctpEnabled(boolean value) {
    boolean oldValue = this._SctpEnabled;
    this._SctpEnabled = value;
    _postSet(9, oldValue, value);
  }
  
  public boolean getDebugEnabled() {
    return this._DebugEnabled;
  }
  
  public boolean isDebugEnabledInherited() {
    return false;
  }
  
  public boolean isDebugEnabledSet() {
    return _isSet(10);
  }
  
  public void setDebugEnabled(boolean value) {
    boolean oldValue = this._DebugEnabled;
    this._DebugEnabled = value;
    _postSet(10, oldValue, value);
  }
  
  public boolean getMessageDebugEnabled() {
    return this._MessageDebugEnabled;
  }
  
  public boolean isMessageDebugEnabledInherited() {
    return false;
  }
  
  public boolean isMessageDebugEnabledSet() {
    return _isSet(11);
  }
  
  public void setMessageDebugEnabled(boolean value) {
    boolean oldValue = this._MessageDebugEnabled;
    this._MessageDebugEnabled = value;
    _postSet(11, oldValue, value);
  }
  
  public MessageDebugBean getMessageDebug() {
    return this._MessageDebug;
  }
  
  public boolean isMessageDebugInherited() {
    return false;
  }
  
  public boolean isMessageDebugSet() {
    return _isSet(12);
  }
  
  /**
   * Allows at most one message-debug child. Passing a different bean while one is held throws
   * BeanAlreadyExistsException, while passing the held bean again, or null, passes the guard. A
   * non-null bean that _setParent attaches under index 12 is registered with the reference manager
   * and post-created before the field is replaced and _postSet is called.
   */
  public void setMessageDebug(MessageDebugBean messageDebug) throws InvalidAttributeValueException {
    if (messageDebug != null && getMessageDebug() != null && messageDebug != getMessageDebug())
      throw new BeanAlreadyExistsException(getMessageDebug() + " has already been created"); 
    if (messageDebug != null) {
      AbstractDescriptorBean child = (AbstractDescriptorBean)messageDebug;
      if (_setParent(child, this, 12)) {
        _getReferenceManager().registerBean(child, true);
        _postCreate(child);
      } 
    } 
    MessageDebugBean oldValue = this._MessageDebug;
    this._MessageDebug = messageDebug;
    _postSet(12, oldValue, messageDebug);
  }
  
  /**
   * Builds the child already pointing at this bean with index -1, then installs it through
   * setMessageDebug. If a message-debug child is already held, the guard in that setter makes this
   * call fail.
   */
  public MessageDebugBean createMessageDebug() {
    MessageDebugBeanImpl messageDebug = new MessageDebugBeanImpl(this, -1);
    try {
      setMessageDebug((MessageDebugBean)messageDebug);
      return (MessageDebugBean)messageDebug;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Works on the child held in _MessageDebug and returns without effect when none is held. Removal
   * is refused with BeanRemoveRejectedException while other beans resolve references to it.
   * Otherwise the child is unregistered and marked destroyed before the field is cleared.
   */
  public void destroyMessageDebug(MessageDebugBean messageDebug) {
    try {
      AbstractDescriptorBean child = (AbstractDescriptorBean)this._MessageDebug;
      if (child == null)
        return; 
      List references = _getReferenceManager().getResolvedReferences(child);
      if (references != null && references.size() > 0)
        throw new BeanRemoveRejectedException(child, references); 
      _getReferenceManager().unregisterBean(child);
      _markDestroyed(child);
      setMessageDebug(null);
      // _unSet runs after the setter so that the property ends at its default from
      // _initializeProperty and no longer reads as set.
      _unSet(12);
      return;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * _ensureNonNull refuses null. A bean already held as a child under index 13 is ignored, so
   * adding the same bean twice does not duplicate it.
   */
  public void addApplication(ApplicationBean application) {
    _getHelper()._ensureNonNull(application);
    if (!((AbstractDescriptorBean)application).isChildProperty(this, 13)) {
      ApplicationBean[] newApplications;
      // While the property is unset, the default empty array is replaced by a one-element array
      // instead of being extended. Once it is set, the helper extends the current array with the
      // new bean.
      if (_isSet(13)) {
        newApplications = (ApplicationBean[])_getHelper()._extendArray(getApplications(), ApplicationBean.class, application);
      } else {
        newApplications = new ApplicationBean[] { application };
      } 
      try {
        // Going through setApplications parents and registers the new bean as well as storing the
        // array.
        setApplications(newApplications);
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } 
  }
  
  public ApplicationBean[] getApplications() {
    return this._Applications;
  }
  
  public boolean isApplicationsInherited() {
    return false;
  }
  
  public boolean isApplicationsSet() {
    return _isSet(13);
  }
  
  /**
   * Removing is the same as destroying: the bean is detached, unregistered and marked destroyed.
   */
  public void removeApplication(ApplicationBean application) {
    destroyApplication(application);
  }
  
  /**
   * Null becomes an empty array. Each element for which _setParent returns true under index 13 is
   * registered and post-created, and other elements are stored without that step. Beans dropped
   * from the old array are not destroyed here; destroyApplication does that before it calls this
   * setter.
   */
  public void setApplications(ApplicationBean[] applications) throws InvalidAttributeValueException {
    ApplicationBean[] values = (applications == null) ? new ApplicationBeanImpl[0] : applications;
    for (int i = 0; i < values.length; i++) {
      AbstractDescriptorBean child = (AbstractDescriptorBean)values[i];
      if (_setParent(child, this, 13)) {
        _getReferenceManager().registerBean(child, true);
        _postCreate(child);
      } 
    } 
    ApplicationBean[] oldValue = this._Applications;
    this._Applications = values;
    _postSet(13, oldValue, values);
  }
  
  /**
   * The name is set on the new child before it is added, so the child is already named when
   * addApplication stores it.
   */
  public ApplicationBean createApplication(String name) {
    ApplicationBeanImpl application = new ApplicationBeanImpl(this, -1);
    try {
      application.setName(name);
      addApplication((ApplicationBean)application);
      return (ApplicationBean)application;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Checks that the bean can belong under index 13, then builds the array without it. An unchanged
   * length means the bean was not present, and the call does nothing. Otherwise _preDestroy runs,
   * and removal is refused if other beans still reference the bean. Only after the bean is
   * unregistered and marked destroyed is the shorter array stored.
   */
  public void destroyApplication(ApplicationBean application) {
    try {
      _checkIsPotentialChild(application, 13);
      ApplicationBean[] oldApplications = getApplications();
      ApplicationBean[] newApplications = (ApplicationBean[])_getHelper()._removeElement(oldApplications, ApplicationBean.class, application);
      if (oldApplications.length == newApplications.length)
        return; 
      _preDestroy((AbstractDescriptorBean)application);
      try {
        AbstractDescriptorBean child = (AbstractDescriptorBean)application;
        if (child != null) {
          List references = _getReferenceManager().getResolvedReferences(child);
          if (references != null && references.size() > 0)
            throw new BeanRemoveRejectedException(child, references); 
          _getReferenceManager().unregisterBean(child);
          _markDestroyed(child);
          setApplications(newApplications);
          return;
        } 
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  public int getPeerRetryDelay() {
    return this._PeerRetryDelay;
  }
  
  public boolean isPeerRetryDelayInherited() {
    return false;
  }
  
  public boolean isPeerRetryDelaySet() {
    return _isSet(14);
  }
  
  public void setPeerRetryDelay(int value) {
    int oldValue = this._PeerRetryDelay;
    this._PeerRetryDelay = value;
    _postSet(14, oldValue, value);
  }
  
  public boolean getAllowDynamicPeers() {
    return this._AllowDynamicPeers;
  }
  
  public boolean isAllowDynamicPeersInherited() {
    return false;
  }
  
  public boolean isAllowDynamicPeersSet() {
    return _isSet(15);
  }
  
  public void setAllowDynamicPeers(boolean value) {
    boolean oldValue = this._AllowDynamicPeers;
    this._AllowDynamicPeers = value;
    _postSet(15, oldValue, value);
  }
  
  public long getRequestTimeout() {
    return this._RequestTimeout;
  }
  
  public boolean isRequestTimeoutInherited() {
    return false;
  }
  
  public boolean isRequestTimeoutSet() {
    return _isSet(16);
  }
  
  public void setRequestTimeout(long value) {
    long oldValue = this._RequestTimeout;
    this._RequestTimeout = value;
    _postSet(16, oldValue, value);
  }
  
  public int getMaxRequestAttempts() {
    return this._MaxRequestAttempts;
  }
  
  public boolean isMaxRequestAttemptsInherited() {
    return false;
  }
  
  public boolean isMaxRequestAttemptsSet() {
    return _isSet(17);
  }
  
  public void setMaxRequestAttempts(int value) {
    int oldValue = this._MaxRequestAttempts;
    this._MaxRequestAttempts = value;
    _postSet(17, oldValue, value);
  }
  
  public int getWatchdogTimeout() {
    return this._WatchdogTimeout;
  }
  
  public boolean isWatchdogTimeoutInherited() {
    return false;
  }
  
  public boolean isWatchdogTimeoutSet() {
    return _isSet(18);
  }
  
  public void setWatchdogTimeout(int value) {
    // checkMin runs before the field changes, so 5 is rejected while 6 and above are stored.
    LegalChecks.checkMin("WatchdogTimeout", value, 6);
    int oldValue = this._WatchdogTimeout;
    this._WatchdogTimeout = value;
    _postSet(18, oldValue, value);
  }
  
  public boolean getIncludeOriginStateId() {
    return this._IncludeOriginStateId;
  }
  
  public boolean isIncludeOriginStateIdInherited() {
    return false;
  }
  
  public boolean isIncludeOriginStateIdSet() {
    return _isSet(19);
  }
  
  public void setIncludeOriginStateId(boolean value) {
    boolean oldValue = this._IncludeOriginStateId;
    this._IncludeOriginStateId = value;
    _postSet(19, oldValue, value);
  }
  
  public Integer[] getSupportedVendorIds() {
    return this._SupportedVendorIds;
  }
  
  public boolean isSupportedVendorIdsInherited() {
    return false;
  }
  
  public boolean isSupportedVendorIdsSet() {
    return _isSet(20);
  }
  
  /**
   * Stores the array as given. Null is not replaced by an empty array, and the elements are not
   * checked.
   */
  public void setSupportedVendorIds(Integer[] vendorIds) {
    Integer[] oldValue = this._SupportedVendorIds;
    this._SupportedVendorIds = vendorIds;
    _postSet(20, oldValue, vendorIds);
  }
  
  /**
   * Same flow as addApplication under index 21: null is refused, a peer already held is ignored,
   * and the first add replaces the default empty array.
   */
  public void addPeer(PeerBean peer) {
    _getHelper()._ensureNonNull(peer);
    if (!((AbstractDescriptorBean)peer).isChildProperty(this, 21)) {
      PeerBean[] newPeers;
      if (_isSet(21)) {
        newPeers = (PeerBean[])_getHelper()._extendArray(getPeers(), PeerBean.class, peer);
      } else {
        newPeers = new PeerBean[] { peer };
      } 
      try {
        setPeers(newPeers);
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } 
  }
  
  public PeerBean[] getPeers() {
    return this._Peers;
  }
  
  public boolean isPeersInherited() {
    return false;
  }
  
  public boolean isPeersSet() {
    return _isSet(21);
  }
  
  public void removePeer(PeerBean peer) {
    destroyPeer(peer);
  }
  
  /**
   * Null becomes an empty PeerBeanImpl array. Each element that _setParent attaches under index 21
   * is registered and post-created before the array is stored.
   */
  public void setPeers(PeerBean[] peers) throws InvalidAttributeValueException {
    PeerBean[] values = (peers == null) ? new PeerBeanImpl[0] : peers;
    for (int i = 0; i < values.length; i++) {
      AbstractDescriptorBean child = (AbstractDescriptorBean)values[i];
      if (_setParent(child, this, 21)) {
        _getReferenceManager().registerBean(child, true);
        _postCreate(child);
      } 
    } 
    PeerBean[] oldValue = this._Peers;
    this._Peers = values;
    _postSet(21, oldValue, values);
  }
  
  /**
   * Adds a bare peer. Parenting and registration happen inside addPeer.
   */
  public PeerBean createPeer() {
    PeerBeanImpl peer = new PeerBeanImpl(this, -1);
    try {
      addPeer((PeerBean)peer);
      return (PeerBean)peer;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Sets the host on the new peer before addPeer stores it.
   */
  public PeerBean createPeer(String host) {
    PeerBeanImpl peer = new PeerBeanImpl(this, -1);
    try {
      peer.setHost(host);
      addPeer((PeerBean)peer);
      return (PeerBean)peer;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Same sequence as destroyApplication under index 21. An absent peer is ignored, a referenced
   * peer is refused with BeanRemoveRejectedException, and the shortened array is stored last.
   */
  public void destroyPeer(PeerBean peer) {
    try {
      _checkIsPotentialChild(peer, 21);
      PeerBean[] oldPeers = getPeers();
      PeerBean[] newPeers = (PeerBean[])_getHelper()._removeElement(oldPeers, PeerBean.class, peer);
      if (oldPeers.length == newPeers.length)
        return; 
      _preDestroy((AbstractDescriptorBean)peer);
      try {
        AbstractDescriptorBean child = (AbstractDescriptorBean)peer;
        if (child != null) {
          List references = _getReferenceManager().getResolvedReferences(child);
          if (references != null && references.size() > 0)
            throw new BeanRemoveRejectedException(child, references); 
          _getReferenceManager().unregisterBean(child);
          _markDestroyed(child);
          setPeers(newPeers);
          return;
        } 
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Same flow as addApplication under index 22: null is refused, a route already held is ignored,
   * and the first add replaces the default empty array.
   */
  public void addRoute(RouteBean route) {
    _getHelper()._ensureNonNull(route);
    if (!((AbstractDescriptorBean)route).isChildProperty(this, 22)) {
      RouteBean[] newRoutes;
      if (_isSet(22)) {
        newRoutes = (RouteBean[])_getHelper()._extendArray(getRoutes(), RouteBean.class, route);
      } else {
        newRoutes = new RouteBean[] { route };
      } 
      try {
        setRoutes(newRoutes);
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } 
  }
  
  public RouteBean[] getRoutes() {
    return this._Routes;
  }
  
  public boolean isRoutesInherited() {
    return false;
  }
  
  public boolean isRoutesSet() {
    return _isSet(22);
  }
  
  public void removeRoute(RouteBean route) {
    destroyRoute(route);
  }
  
  /**
   * Null becomes an empty RouteBeanImpl array. Each element that _setParent attaches under index
   * 22 is registered and post-created.
   */
  public void setRoutes(RouteBean[] routes) throws InvalidAttributeValueException {
    RouteBean[] values = (routes == null) ? new RouteBeanImpl[0] : routes;
    for (int i = 0; i < values.length; i++) {
      AbstractDescriptorBean child = (AbstractDescriptorBean)values[i];
      if (_setParent(child, this, 22)) {
        _getReferenceManager().registerBean(child, true);
        _postCreate(child);
      } 
    } 
    RouteBean[] oldValue = this._Routes;
    this._Routes = values;
    _postSet(22, oldValue, values);
  }
  
  public RouteBean createRoute() {
    RouteBeanImpl route = new RouteBeanImpl(this, -1);
    try {
      addRoute((RouteBean)route);
      return (RouteBean)route;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Names the new route before addRoute stores it, so it is already named when added.
   */
  public RouteBean createRoute(String name) {
    RouteBeanImpl route = new RouteBeanImpl(this, -1);
    try {
      route.setName(name);
      addRoute((RouteBean)route);
      return (RouteBean)route;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Same sequence as destroyApplication under index 22. An absent route is ignored, a referenced
   * route is refused, and the shortened array is stored only after the route is unregistered and
   * marked destroyed.
   */
  public void destroyRoute(RouteBean route) {
    try {
      _checkIsPotentialChild(route, 22);
      RouteBean[] oldRoutes = getRoutes();
      RouteBean[] newRoutes = (RouteBean[])_getHelper()._removeElement(oldRoutes, RouteBean.class, route);
      if (oldRoutes.length == newRoutes.length)
        return; 
      _preDestroy((AbstractDescriptorBean)route);
      try {
        AbstractDescriptorBean child = (AbstractDescriptorBean)route;
        if (child != null) {
          List references = _getReferenceManager().getResolvedReferences(child);
          if (references != null && references.size() > 0)
            throw new BeanRemoveRejectedException(child, references); 
          _getReferenceManager().unregisterBean(child);
          _markDestroyed(child);
          setRoutes(newRoutes);
          return;
        } 
      } catch (Exception e) {
        if (e instanceof RuntimeException)
          throw (RuntimeException)e; 
        throw new UndeclaredThrowableException(e);
      } 
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  public DefaultRouteBean getDefaultRoute() {
    return this._DefaultRoute;
  }
  
  public boolean isDefaultRouteInherited() {
    return false;
  }
  
  public boolean isDefaultRouteSet() {
    return _isSet(23);
  }
  
  /**
   * Same single-child guard as setMessageDebug, under index 23: a different non-null bean is
   * refused while one is held, and null clears the field.
   */
  public void setDefaultRoute(DefaultRouteBean defaultRoute) throws InvalidAttributeValueException {
    if (defaultRoute != null && getDefaultRoute() != null && defaultRoute != getDefaultRoute())
      throw new BeanAlreadyExistsException(getDefaultRoute() + " has already been created"); 
    if (defaultRoute != null) {
      AbstractDescriptorBean child = (AbstractDescriptorBean)defaultRoute;
      if (_setParent(child, this, 23)) {
        _getReferenceManager().registerBean(child, true);
        _postCreate(child);
      } 
    } 
    DefaultRouteBean oldValue = this._DefaultRoute;
    this._DefaultRoute = defaultRoute;
    _postSet(23, oldValue, defaultRoute);
  }
  
  /**
   * Builds a default route parented here with index -1 and installs it through setDefaultRoute, so
   * creating a second one fails at the guard.
   */
  public DefaultRouteBean createDefaultRoute() {
    DefaultRouteBeanImpl defaultRoute = new DefaultRouteBeanImpl(this, -1);
    try {
      setDefaultRoute((DefaultRouteBean)defaultRoute);
      return (DefaultRouteBean)defaultRoute;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  /**
   * Acts on the child held in _DefaultRoute and returns quietly when none is held. It refuses
   * removal while other beans reference that child, then unregisters it, marks it destroyed,
   * clears the field, and lastly resets index 23 to its default and unset state.
   */
  public void destroyDefaultRoute(DefaultRouteBean defaultRoute) {
    try {
      AbstractDescriptorBean child = (AbstractDescriptorBean)this._DefaultRoute;
      if (child == null)
        return; 
      List references = _getReferenceManager().getResolvedReferences(child);
      if (references != null && references.size() > 0)
        throw new BeanRemoveRejectedException(child, references); 
      _getReferenceManager().unregisterBean(child);
      _markDestroyed(child);
      setDefaultRoute(null);
      _unSet(23);
      return;
    } catch (Exception e) {
      if (e instanceof RuntimeException)
        throw (RuntimeException)e; 
      throw new UndeclaredThrowableException(e);
    } 
  }
  
  public String getKeystoreId() {
    return this._KeystoreId;
  }
  
  public boolean isKeystoreIdInherited() {
    return false;
  }
  
  public boolean isKeystoreIdSet() {
    return _isSet(24);
  }
  
  /**
   * Trims the keystore id like the other string setters; null stays null.
   */
  public void setKeystoreId(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._KeystoreId;
    this._KeystoreId = value;
    _postSet(24, oldValue, value);
  }
  
  public String getTruststoreId() {
    return this._TruststoreId;
  }
  
  public boolean isTruststoreIdInherited() {
    return false;
  }
  
  public boolean isTruststoreIdSet() {
    return _isSet(25);
  }
  
  public void setTruststoreId(String value) {
    value = (value == null) ? null : value.trim();
    String oldValue = this._TruststoreId;
    this._TruststoreId = value;
    _postSet(25, oldValue, value);
  }
  
  /**
   * _getKey, _validate and _isAnythingSet add nothing beyond the superclass.
   */
  public Object _getKey() {
    return super._getKey();
  }
  
  public void _validate() throws IllegalArgumentException {
    super._validate();
  }
  
  /**
   * For indices 2 to 25, _initializeProperty restores this class's default and returns true, and
   * then only the set flag is cleared. For any other index it returns false and the superclass
   * does the reset. For example, _unSet(7) puts the port back to 3588 and clears flag 7.
   */
  protected void _unSet(int propIndex) {
    if (!_initializeProperty(propIndex)) {
      super._unSet(propIndex);
    } else {
      _markSet(propIndex, false);
    } 
  }
  
  /**
   * Helper supplies the property-name tables, hashing, diffing, copying and update handling for
   * this bean.
   */
  protected AbstractDescriptorBeanHelper _createHelper() {
    return new Helper(this);
  }
  
  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }
  
  // With a negative index every property falls through to its default; otherwise only the given one is reset.
  private boolean _initializeProperty(int propIndex) {
    // The cases are ordered alphabetically by property, not by index. With initOne false the
    // switch starts at case 6, the first label, and falls through every case down to the break, so
    // no property is skipped.
    boolean initOne = (propIndex > -1) ? true : false;
    if (!initOne)
      propIndex = 6; 
    try {
      switch (propIndex) {
        case 6:
          this._Address = null;
          if (initOne)
            return true; 
        case 15:
          this._AllowDynamicPeers = false;
          if (initOne)
            return true; 
        case 13:
          this._Applications = new ApplicationBean[0];
          if (initOne)
            return true; 
        case 10:
          this._DebugEnabled = false;
          if (initOne)
            return true; 
        case 23:
          this._DefaultRoute = null;
          if (initOne)
            return true; 
        case 4:
          this._Host = null;
          if (initOne)
            return true; 
        case 19:
          this._IncludeOriginStateId = false;
          if (initOne)
            return true; 
        case 24:
          this._KeystoreId = null;
          if (initOne)
            return true; 
        case 17:
          this._MaxRequestAttempts = 1;
          if (initOne)
            return true; 
        case 12:
          this._MessageDebug = null;
          if (initOne)
            return true; 
        case 11:
          this._MessageDebugEnabled = false;
          if (initOne)
            return true; 
        case 2:
          // "default" is what getName returns until setName is called.
          this._Name = "default";
          if (initOne)
            return true; 
        case 14:
          this._PeerRetryDelay = 30;
          if (initOne)
            return true; 
        case 21:
          this._Peers = new PeerBean[0];
          if (initOne)
            return true; 
        case 7:
          this._Port = 3588;
          if (initOne)
            return true; 
        case 5:
          this._Realm = null;
          if (initOne)
            return true; 
        case 16:
          this._RequestTimeout = 30000L;
          if (initOne)
            return true; 
        case 22:
          this._Routes = new RouteBean[0];
          if (initOne)
            return true; 
        case 9:
          this._SctpEnabled = false;
          if (initOne)
            return true; 
        case 20:
          this._SupportedVendorIds = new Integer[0];
          if (initOne)
            return true; 
        case 3:
          this._Targets = new String[0];
          if (initOne)
            return true; 
        case 8:
          this._TlsEnabled = false;
          if (initOne)
            return true; 
        case 25:
          this._TruststoreId = null;
          if (initOne)
            return true; 
        case 18:
          this._WatchdogTimeout = 30;
          if (initOne)
            return true; 
          break;
      } 
      // For a single index this line is reached only when no case matched, for example index 1,
      // and it returns false so that _unSet falls back to the superclass. After a full
      // initialization it returns true.
      return !initOne;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception exception) {
      // The switch only assigns fields and cannot throw a checked exception, so any that arrives
      // is turned into an AssertionError that carries it as its cause.
      throw (Error)(new AssertionError("Impossible Exception")).initCause(exception);
    } 
  }
  
  protected static class Helper extends DiameterDescriptorBeanImpl.Helper {
    /**
     * A typed reference to the same bean given to the superclass, used for direct property access.
     */
    private ConfigurationBeanImpl bean;
    
    protected Helper(ConfigurationBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }
    
    /**
     * Maps indices 2 to 25 to property names. These strings match the case labels in
     * applyPropertyUpdate and the excludeProps checks in finishCopy, and any other index goes to
     * the superclass.
     */
    public String getPropertyName(int propIndex) {
      switch (propIndex) {
        case 2:
          return "Name";
        case 3:
          return "Targets";
        case 4:
          return "Host";
        case 5:
          return "Realm";
        case 6:
          return "Address";
        case 7:
          return "Port";
        case 8:
          return "TlsEnabled";
        case 9:
          return "SctpEnabled";
        case 10:
          return "DebugEnabled";
        case 11:
          return "MessageDebugEnabled";
        case 12:
          return "MessageDebug";
        case 13:
          return "Applications";
        case 14:
          return "PeerRetryDelay";
        case 15:
          return "AllowDynamicPeers";
        case 16:
          return "RequestTimeout";
        case 17:
          return "MaxRequestAttempts";
        case 18:
          return "WatchdogTimeout";
        case 19:
          return "IncludeOriginStateId";
        case 20:
          return "SupportedVendorIds";
        case 21:
          return "Peers";
        case 22:
          return "Routes";
        case 23:
          return "DefaultRoute";
        case 24:
          return "KeystoreId";
        case 25:
          return "TruststoreId";
      } 
      return super.getPropertyName(propIndex);
    }
    
    /**
     * Inverse of getPropertyName, tested in alphabetical order; names not listed go to the
     * superclass.
     */
    public int getPropertyIndex(String propName) {
      if (propName.equals("Address"))
        return 6; 
      if (propName.equals("AllowDynamicPeers"))
        return 15; 
      if (propName.equals("Applications"))
        return 13; 
      if (propName.equals("DebugEnabled"))
        return 10; 
      if (propName.equals("DefaultRoute"))
        return 23; 
      if (propName.equals("Host"))
        return 4; 
      if (propName.equals("IncludeOriginStateId"))
        return 19; 
      if (propName.equals("KeystoreId"))
        return 24; 
      if (propName.equals("MaxRequestAttempts"))
        return 17; 
      if (propName.equals("MessageDebug"))
        return 12; 
      if (propName.equals("MessageDebugEnabled"))
        return 11; 
      if (propName.equals("Name"))
        return 2; 
      if (propName.equals("PeerRetryDelay"))
        return 14; 
      if (propName.equals("Peers"))
        return 21; 
      if (propName.equals("Port"))
        return 7; 
      if (propName.equals("Realm"))
        return 5; 
      if (propName.equals("RequestTimeout"))
        return 16; 
      if (propName.equals("Routes"))
        return 22; 
      if (propName.equals("SctpEnabled"))
        return 9; 
      if (propName.equals("SupportedVendorIds"))
        return 20; 
      if (propName.equals("Targets"))
        return 3; 
      if (propName.equals("TlsEnabled"))
        return 8; 
      if (propName.equals("TruststoreId"))
        return 25; 
      if (propName.equals("WatchdogTimeout"))
        return 18; 
      return super.getPropertyIndex(propName);
    }
    
    /**
     * Yields the children in a fixed order: all applications, then the default route and the
     * message debug only when present, then peers and routes. The array setters here replace null
     * with an empty array, so the three arrays can be wrapped directly.
     */
    public Iterator getChildren() {
      ArrayList<Iterator> iterators = new ArrayList();
      iterators.add(new ArrayIterator(this.bean.getApplications()));
      if (this.bean.getDefaultRoute() != null)
        iterators.add(new ArrayIterator(new DefaultRouteBean[] { this.bean.getDefaultRoute() })); 
      if (this.bean.getMessageDebug() != null)
        iterators.add(new ArrayIterator(new MessageDebugBean[] { this.bean.getMessageDebug() })); 
      iterators.add(new ArrayIterator(this.bean.getPeers()));
      iterators.add(new ArrayIterator(this.bean.getRoutes()));
      return (Iterator)new CombinedIterator(iterators);
    }
    
    /**
     * Builds one string from the superclass value, when non-zero, and every property whose set
     * flag is on, in alphabetical order, each as its name followed by its value. For example, Port
     * set to 3868 adds "Port3868", while unset properties add nothing. The string's bytes go into
     * crc once, and its CRC-32 value is returned.
     */
    protected long computeHashValue(CRC32 crc) {
      try {
        StringBuffer buf = new StringBuffer();
        long superValue = super.computeHashValue(crc);
        if (superValue != 0L)
          buf.append(String.valueOf(superValue)); 
        long childValue = 0L;
        if (this.bean.isAddressSet()) {
          buf.append("Address");
          buf.append(String.valueOf(this.bean.getAddress()));
        } 
        if (this.bean.isAllowDynamicPeersSet()) {
          buf.append("AllowDynamicPeers");
          buf.append(String.valueOf(this.bean.getAllowDynamicPeers()));
        } 
        childValue = 0L;
        // Child hashes are combined by XOR, so reordering applications, peers or routes leaves the
        // hash the same. A zero result adds nothing to the string.
        for (int i = 0; i < this.bean.getApplications().length; i++)
          childValue ^= computeChildHashValue(this.bean.getApplications()[i]); 
        if (childValue != 0L)
          buf.append(String.valueOf(childValue)); 
        if (this.bean.isDebugEnabledSet()) {
          buf.append("DebugEnabled");
          buf.append(String.valueOf(this.bean.getDebugEnabled()));
        } 
        // Single children are added by their hash value rather than by their set flag, and a zero
        // value adds nothing.
        childValue = computeChildHashValue(this.bean.getDefaultRoute());
        if (childValue != 0L)
          buf.append(String.valueOf(childValue)); 
        if (this.bean.isHostSet()) {
          buf.append("Host");
          buf.append(String.valueOf(this.bean.getHost()));
        } 
        if (this.bean.isIncludeOriginStateIdSet()) {
          buf.append("IncludeOriginStateId");
          buf.append(String.valueOf(this.bean.getIncludeOriginStateId()));
        } 
        if (this.bean.isKeystoreIdSet()) {
          buf.append("KeystoreId");
          buf.append(String.valueOf(this.bean.getKeystoreId()));
        } 
        if (this.bean.isMaxRequestAttemptsSet()) {
          buf.append("MaxRequestAttempts");
          buf.append(String.valueOf(this.bean.getMaxRequestAttempts()));
        } 
        childValue = computeChildHashValue(this.bean.getMessageDebug());
        if (childValue != 0L)
          buf.append(String.valueOf(childValue)); 
        if (this.bean.isMessageDebugEnabledSet()) {
          buf.append("MessageDebugEnabled");
          buf.append(String.valueOf(this.bean.getMessageDebugEnabled()));
        } 
        if (this.bean.isNameSet()) {
          buf.append("Name");
          buf.append(String.valueOf(this.bean.getName()));
        } 
        if (this.bean.isPeerRetryDelaySet()) {
          buf.append("PeerRetryDelay");
          buf.append(String.valueOf(this.bean.getPeerRetryDelay()));
        } 
        childValue = 0L;
        for (int i = 0; i < this.bean.getPeers().length; i++)
          childValue ^= computeChildHashValue(this.bean.getPeers()[i]); 
        if (childValue != 0L)
          buf.append(String.valueOf(childValue)); 
        if (this.bean.isPortSet()) {
          buf.append("Port");
          buf.append(String.valueOf(this.bean.getPort()));
        } 
        if (this.bean.isRealmSet()) {
          buf.append("Realm");
          buf.append(String.valueOf(this.bean.getRealm()));
        } 
        if (this.bean.isRequestTimeoutSet()) {
          buf.append("RequestTimeout");
          buf.append(String.valueOf(this.bean.getRequestTimeout()));
        } 
        childValue = 0L;
        for (int i = 0; i < this.bean.getRoutes().length; i++)
          childValue ^= computeChildHashValue(this.bean.getRoutes()[i]); 
        if (childValue != 0L)
          buf.append(String.valueOf(childValue)); 
        if (this.bean.isSctpEnabledSet()) {
          buf.append("SctpEnabled");
          buf.append(String.valueOf(this.bean.getSctpEnabled()));
        } 
        if (this.bean.isSupportedVendorIdsSet()) {
          buf.append("SupportedVendorIds");
          // Vendor ids and targets are hashed from ArrayUtils.copyAndSort, so order within the
          // array does not matter: {3, 1} and {1, 3} both give "[1, 3]".
          buf.append(Arrays.toString(ArrayUtils.copyAndSort(this.bean.getSupportedVendorIds())));
        } 
        if (this.bean.isTargetsSet()) {
          buf.append("Targets");
          buf.append(Arrays.toString(ArrayUtils.copyAndSort(this.bean.getTargets())));
        } 
        if (this.bean.isTlsEnabledSet()) {
          buf.append("TlsEnabled");
          buf.append(String.valueOf(this.bean.getTlsEnabled()));
        } 
        if (this.bean.isTruststoreIdSet()) {
          buf.append("TruststoreId");
          buf.append(String.valueOf(this.bean.getTruststoreId()));
        } 
        if (this.bean.isWatchdogTimeoutSet()) {
          buf.append("WatchdogTimeout");
          buf.append(String.valueOf(this.bean.getWatchdogTimeout()));
        } 
        crc.update(buf.toString().getBytes());
        return crc.getValue();
      } catch (Exception exception) {
        throw (Error)(new AssertionError("Impossible Exception")).initCause(exception);
      } 
    }
    
    /**
     * Compares every property of this class with the other bean regardless of set flags, and
     * bean-valued properties go through computeChildDiff. The catch below takes all exceptions, so
     * an other of the wrong type surfaces as an AssertionError rather than a ClassCastException.
     */
    protected void computeDiff(AbstractDescriptorBean other) {
      try {
        super.computeDiff(other);
        ConfigurationBeanImpl otherTyped = (ConfigurationBeanImpl)other;
        computeDiff("Address", this.bean.getAddress(), otherTyped.getAddress(), false);
        computeDiff("AllowDynamicPeers", this.bean.getAllowDynamicPeers(), otherTyped.getAllowDynamicPeers(), false);
        computeChildDiff("Applications", this.bean.getApplications(), otherTyped.getApplications(), false);
        computeDiff("DebugEnabled", this.bean.getDebugEnabled(), otherTyped.getDebugEnabled(), false);
        computeChildDiff("DefaultRoute", this.bean.getDefaultRoute(), otherTyped.getDefaultRoute(), false);
        computeDiff("Host", this.bean.getHost(), otherTyped.getHost(), false);
        computeDiff("IncludeOriginStateId", this.bean.getIncludeOriginStateId(), otherTyped.getIncludeOriginStateId(), false);
        computeDiff("KeystoreId", this.bean.getKeystoreId(), otherTyped.getKeystoreId(), false);
        computeDiff("MaxRequestAttempts", this.bean.getMaxRequestAttempts(), otherTyped.getMaxRequestAttempts(), false);
        computeChildDiff("MessageDebug", this.bean.getMessageDebug(), otherTyped.getMessageDebug(), false);
        computeDiff("MessageDebugEnabled", this.bean.getMessageDebugEnabled(), otherTyped.getMessageDebugEnabled(), false);
        computeDiff("Name", this.bean.getName(), otherTyped.getName(), false);
        computeDiff("PeerRetryDelay", this.bean.getPeerRetryDelay(), otherTyped.getPeerRetryDelay(), false);
        computeChildDiff("Peers", this.bean.getPeers(), otherTyped.getPeers(), false);
        computeDiff("Port", this.bean.getPort(), otherTyped.getPort(), false);
        computeDiff("Realm", this.bean.getRealm(), otherTyped.getRealm(), false);
        computeDiff("RequestTimeout", this.bean.getRequestTimeout(), otherTyped.getRequestTimeout(), false);
        computeChildDiff("Routes", this.bean.getRoutes(), otherTyped.getRoutes(), false);
        computeDiff("SctpEnabled", this.bean.getSctpEnabled(), otherTyped.getSctpEnabled(), false);
        computeDiff("SupportedVendorIds", this.bean.getSupportedVendorIds(), otherTyped.getSupportedVendorIds(), false);
        computeDiff("Targets", this.bean.getTargets(), otherTyped.getTargets(), false);
        computeDiff("TlsEnabled", this.bean.getTlsEnabled(), otherTyped.getTlsEnabled(), false);
        computeDiff("TruststoreId", this.bean.getTruststoreId(), otherTyped.getTruststoreId(), false);
        computeDiff("WatchdogTimeout", this.bean.getWatchdogTimeout(), otherTyped.getWatchdogTimeout(), false);
        return;
      } catch (Exception exception) {
        throw (Error)(new AssertionError("Impossible Exception")).initCause(exception);
      } 
    }
    
    /**
     * Applies one property change from the proposed bean to the original, and derived updates are
     * skipped. Scalar and string properties go through the original's own setters, so range checks
     * and trimming run again. _conditionalUnset is then given the update's unset flag and the
     * property's index.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
      try {
        ConfigurationBeanImpl original = (ConfigurationBeanImpl)event.getSourceBean();
        ConfigurationBeanImpl proposed = (ConfigurationBeanImpl)event.getProposedBean();
        String prop = update.getPropertyName();
        int type = update.getUpdateType();
        if (update.isDerivedUpdate())
          return; 
        switch (prop) {
          case "Address":
            original.setAddress(proposed.getAddress());
            original._conditionalUnset(update.isUnsetUpdate(), 6);
            break;
          case "AllowDynamicPeers":
            original.setAllowDynamicPeers(proposed.getAllowDynamicPeers());
            original._conditionalUnset(update.isUnsetUpdate(), 15);
            break;
          case "Applications":
            // Type 2 carries an added object and type 3 a removed one, and any other type raises
            // an AssertionError. The added child is swapped for a copy before adding, so the
            // original does not take the proposed tree's bean itself.
            if (type == 2) {
              update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
              original.addApplication((ApplicationBean)update.getAddedObject());
            } else {
              if (type != 3)
                throw new AssertionError("Invalid type: " + type); 
              original.removeApplication((ApplicationBean)update.getRemovedObject());
            } 
            // The unset check runs only once the list is empty, so removing one of several
            // applications keeps the property set.
            if (original.getApplications() == null || original.getApplications().length == 0)
              original._conditionalUnset(update.isUnsetUpdate(), 13); 
            break;
          case "DebugEnabled":
            original.setDebugEnabled(proposed.getDebugEnabled());
            original._conditionalUnset(update.isUnsetUpdate(), 10);
            break;
          case "DefaultRoute":
            if (type == 2) {
              // Single children are copied from the proposed bean on add and removed through
              // _destroySingleton on remove. The unset check follows in both cases.
              original.setDefaultRoute((DefaultRouteBean)createCopy((AbstractDescriptorBean)proposed.getDefaultRoute()));
            } else {
              if (type != 3)
                throw new AssertionError("Invalid type: " + type); 
              original._destroySingleton("DefaultRoute", original.getDefaultRoute());
            } 
            original._conditionalUnset(update.isUnsetUpdate(), 23);
            break;
          case "Host":
            original.setHost(proposed.getHost());
            original._conditionalUnset(update.isUnsetUpdate(), 4);
            break;
          case "IncludeOriginStateId":
            original.setIncludeOriginStateId(proposed.getIncludeOriginStateId());
            original._conditionalUnset(update.isUnsetUpdate(), 19);
            break;
          case "KeystoreId":
            original.setKeystoreId(proposed.getKeystoreId());
            original._conditionalUnset(update.isUnsetUpdate(), 24);
            break;
          case "MaxRequestAttempts":
            original.setMaxRequestAttempts(proposed.getMaxRequestAttempts());
            original._conditionalUnset(update.isUnsetUpdate(), 17);
            break;
          case "MessageDebug":
            if (type == 2) {
              original.setMessageDebug((MessageDebugBean)createCopy((AbstractDescriptorBean)proposed.getMessageDebug()));
            } else {
              if (type != 3)
                throw new AssertionError("Invalid type: " + type); 
              original._destroySingleton("MessageDebug", original.getMessageDebug());
            } 
            original._conditionalUnset(update.isUnsetUpdate(), 12);
            break;
          case "MessageDebugEnabled":
            original.setMessageDebugEnabled(proposed.getMessageDebugEnabled());
            original._conditionalUnset(update.isUnsetUpdate(), 11);
            break;
          case "Name":
            original.setName(proposed.getName());
            original._conditionalUnset(update.isUnsetUpdate(), 2);
            break;
          case "PeerRetryDelay":
            original.setPeerRetryDelay(proposed.getPeerRetryDelay());
            original._conditionalUnset(update.isUnsetUpdate(), 14);
            break;
          case "Peers":
            if (type == 2) {
              update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
              original.addPeer((PeerBean)update.getAddedObject());
            } else {
              if (type != 3)
                throw new AssertionError("Invalid type: " + type); 
              original.removePeer((PeerBean)update.getRemovedObject());
            } 
            if (original.getPeers() == null || original.getPeers().length == 0)
              original._conditionalUnset(update.isUnsetUpdate(), 21); 
            break;
          case "Port":
            original.setPort(proposed.getPort());
            original._conditionalUnset(update.isUnsetUpdate(), 7);
            break;
          case "Realm":
            original.setRealm(proposed.getRealm());
            original._conditionalUnset(update.isUnsetUpdate(), 5);
            break;
          case "RequestTimeout":
            original.setRequestTimeout(proposed.getRequestTimeout());
            original._conditionalUnset(update.isUnsetUpdate(), 16);
            break;
          case "Routes":
            if (type == 2) {
              update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
              original.addRoute((RouteBean)update.getAddedObject());
            } else {
              if (type != 3)
                throw new AssertionError("Invalid type: " + type); 
              original.removeRoute((RouteBean)update.getRemovedObject());
            } 
            if (original.getRoutes() == null || original.getRoutes().length == 0)
              original._conditionalUnset(update.isUnsetUpdate(), 22); 
            break;
          case "SctpEnabled":
            original.setSctpEnabled(proposed.getSctpEnabled());
            original._conditionalUnset(update.isUnsetUpdate(), 9);
            break;
          case "SupportedVendorIds":
            original.setSupportedVendorIds(proposed.getSupportedVendorIds());
            original._conditionalUnset(update.isUnsetUpdate(), 20);
            break;
          case "Targets":
            original.setTargets(proposed.getTargets());
            original._conditionalUnset(update.isUnsetUpdate(), 3);
            break;
          case "TlsEnabled":
            original.setTlsEnabled(proposed.getTlsEnabled());
            original._conditionalUnset(update.isUnsetUpdate(), 8);
            break;
          case "TruststoreId":
            original.setTruststoreId(proposed.getTruststoreId());
            original._conditionalUnset(update.isUnsetUpdate(), 25);
            break;
          case "WatchdogTimeout":
            original.setWatchdogTimeout(proposed.getWatchdogTimeout());
            original._conditionalUnset(update.isUnsetUpdate(), 18);
            break;
          default:
            // Property names not handled here belong to the superclass.
            super.applyPropertyUpdate(event, update);
            break;
        } 
      } catch (RuntimeException runtimeException) {
        throw runtimeException;
      } catch (Exception exception) {
        throw (Error)(new AssertionError("Impossible Exception")).initCause(exception);
      } 
    }
    
    /**
     * Fills the copy after the superclass part. Each property that is set on this bean and not
     * named in excludeProps is copied, and unset properties keep the copy's defaults. Scalars and
     * strings go through the copy's setters, and child beans are deep-copied with createCopy,
     * passing includeObsolete on.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps) {
      try {
        ConfigurationBeanImpl copy = (ConfigurationBeanImpl)initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);
        if ((excludeProps == null || !excludeProps.contains("Address")) && this.bean.isAddressSet())
          copy.setAddress(this.bean.getAddress()); 
        if ((excludeProps == null || !excludeProps.contains("AllowDynamicPeers")) && this.bean.isAllowDynamicPeersSet())
          copy.setAllowDynamicPeers(this.bean.getAllowDynamicPeers()); 
        // Child lists are copied only if the copy does not already have the property set, so
        // children already in the copy are kept and not doubled.
        if ((excludeProps == null || !excludeProps.contains("Applications")) && this.bean.isApplicationsSet() && !copy._isSet(13)) {
          ApplicationBean[] oldApplications = this.bean.getApplications();
          ApplicationBean[] newApplications = new ApplicationBean[oldApplications.length];
          for (int i = 0; i < newApplications.length; i++)
            newApplications[i] = (ApplicationBean)createCopy((AbstractDescriptorBean)oldApplications[i], includeObsolete); 
          copy.setApplications(newApplications);
        } 
        if ((excludeProps == null || !excludeProps.contains("DebugEnabled")) && this.bean.isDebugEnabledSet())
          copy.setDebugEnabled(this.bean.getDebugEnabled()); 
        if ((excludeProps == null || !excludeProps.contains("DefaultRoute")) && this.bean.isDefaultRouteSet() && !copy._isSet(23)) {
          DefaultRouteBean defaultRoute = (DefaultRouteBean)this.bean.getDefaultRoute();
          // The copy's default route is cleared first because setDefaultRoute refuses a different
          // bean while one is held. A new copy is made only when the source child is non-null.
          copy.setDefaultRoute(null);
          copy.setDefaultRoute((defaultRoute == null) ? null : (DefaultRouteBean)createCopy((AbstractDescriptorBean)defaultRoute, includeObsolete));
        } 
        if ((excludeProps == null || !excludeProps.contains("Host")) && this.bean.isHostSet())
          copy.setHost(this.bean.getHost()); 
        if ((excludeProps == null || !excludeProps.contains("IncludeOriginStateId")) && this.bean.isIncludeOriginStateIdSet())
          copy.setIncludeOriginStateId(this.bean.getIncludeOriginStateId()); 
        if ((excludeProps == null || !excludeProps.contains("KeystoreId")) && this.bean.isKeystoreIdSet())
          copy.setKeystoreId(this.bean.getKeystoreId()); 
        if ((excludeProps == null || !excludeProps.contains("MaxRequestAttempts")) && this.bean.isMaxRequestAttemptsSet())
          copy.setMaxRequestAttempts(this.bean.getMaxRequestAttempts()); 
        if ((excludeProps == null || !excludeProps.contains("MessageDebug")) && this.bean.isMessageDebugSet() && !copy._isSet(12)) {
          MessageDebugBean messageDebug = (MessageDebugBean)this.bean.getMessageDebug();
          // Cleared first for the same reason as the default route: setMessageDebug refuses a
          // second, different child.
          copy.setMessageDebug(null);
          copy.setMessageDebug((messageDebug == null) ? null : (MessageDebugBean)createCopy((AbstractDescriptorBean)messageDebug, includeObsolete));
        } 
        if ((excludeProps == null || !excludeProps.contains("MessageDebugEnabled")) && this.bean.isMessageDebugEnabledSet())
          copy.setMessageDebugEnabled(this.bean.getMessageDebugEnabled()); 
        if ((excludeProps == null || !excludeProps.contains("Name")) && this.bean.isNameSet())
          copy.setName(this.bean.getName()); 
        if ((excludeProps == null || !excludeProps.contains("PeerRetryDelay")) && this.bean.isPeerRetryDelaySet())
          copy.setPeerRetryDelay(this.bean.getPeerRetryDelay()); 
        if ((excludeProps == null || !excludeProps.contains("Peers")) && this.bean.isPeersSet() && !copy._isSet(21)) {
          PeerBean[] oldPeers = this.bean.getPeers();
          PeerBean[] newPeers = new PeerBean[oldPeers.length];
          for (int i = 0; i < newPeers.length; i++)
            newPeers[i] = (PeerBean)createCopy((AbstractDescriptorBean)oldPeers[i], includeObsolete); 
          copy.setPeers(newPeers);
        } 
        if ((excludeProps == null || !excludeProps.contains("Port")) && this.bean.isPortSet())
          copy.setPort(this.bean.getPort()); 
        if ((excludeProps == null || !excludeProps.contains("Realm")) && this.bean.isRealmSet())
          copy.setRealm(this.bean.getRealm()); 
        if ((excludeProps == null || !excludeProps.contains("RequestTimeout")) && this.bean.isRequestTimeoutSet())
          copy.setRequestTimeout(this.bean.getRequestTimeout()); 
        if ((excludeProps == null || !excludeProps.contains("Routes")) && this.bean.isRoutesSet() && !copy._isSet(22)) {
          RouteBean[] oldRoutes = this.bean.getRoutes();
          RouteBean[] newRoutes = new RouteBean[oldRoutes.length];
          for (int i = 0; i < newRoutes.length; i++)
            newRoutes[i] = (RouteBean)createCopy((AbstractDescriptorBean)oldRoutes[i], includeObsolete); 
          copy.setRoutes(newRoutes);
        } 
        if ((excludeProps == null || !excludeProps.contains("SctpEnabled")) && this.bean.isSctpEnabledSet())
          copy.setSctpEnabled(this.bean.getSctpEnabled()); 
        if ((excludeProps == null || !excludeProps.contains("SupportedVendorIds")) && this.bean.isSupportedVendorIdsSet()) {
          Integer[] vendorIds = this.bean.getSupportedVendorIds();
          // Arrays of plain values are cloned so the copy does not share the source's array; null
          // stays null.
          copy.setSupportedVendorIds((vendorIds == null) ? null : (Integer[])((Integer[])vendorIds).clone());
        } 
        if ((excludeProps == null || !excludeProps.contains("Targets")) && this.bean.isTargetsSet()) {
          String[] targets = this.bean.getTargets();
          copy.setTargets((targets == null) ? null : (String[])((String[])targets).clone());
        } 
        if ((excludeProps == null || !excludeProps.contains("TlsEnabled")) && this.bean.isTlsEnabledSet())
          copy.setTlsEnabled(this.bean.getTlsEnabled()); 
        if ((excludeProps == null || !excludeProps.contains("TruststoreId")) && this.bean.isTruststoreIdSet())
          copy.setTruststoreId(this.bean.getTruststoreId()); 
        if ((excludeProps == null || !excludeProps.contains("WatchdogTimeout")) && this.bean.isWatchdogTimeoutSet())
          copy.setWatchdogTimeout(this.bean.getWatchdogTimeout()); 
        return (AbstractDescriptorBean)copy;
      } catch (RuntimeException runtimeException) {
        throw runtimeException;
      } catch (Exception exception) {
        throw (Error)(new AssertionError("Impossible Exception")).initCause(exception);
      } 
    }
    
    /**
     * After the superclass step, passes clazz and annotation on unchanged to each child-bean
     * property: applications, default route, message debug, peers and routes.
     */
    protected void inferSubTree(Class clazz, Object annotation) {
      super.inferSubTree(clazz, annotation);
      Object currentAnnotation = null;
      inferSubTree(this.bean.getApplications(), clazz, annotation);
      inferSubTree(this.bean.getDefaultRoute(), clazz, annotation);
      inferSubTree(this.bean.getMessageDebug(), clazz, annotation);
      inferSubTree(this.bean.getPeers(), clazz, annotation);
      inferSubTree(this.bean.getRoutes(), clazz, annotation);
    }
  }
  
  /**
   * Returns null here; element names come from _getSchemaHelper2 instead.
   */
  public Munger.SchemaHelper _getSchemaHelper() {
    return null;
  }
  
  public String _getElementName(int propIndex) {
    return _getSchemaHelper2().getElementName(propIndex);
  }
  
  /**
   * Fixed XML namespace for this bean's elements.
   */
  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/diameter/300";
  }
  
  /**
   * Created on first use and kept in the static field, so all instances share one SchemaHelper2.
   */
  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null)
      _schemaHelper = new SchemaHelper2(); 
    return (SchemaHelper)_schemaHelper;
  }
  
  public static class SchemaHelper2 extends DiameterDescriptorBeanImpl.SchemaHelper2 implements SchemaHelper {
    /**
     * Switches on the name's length first, so only names of that length are compared. For example,
     * "watchdog-timeout" has 16 characters, is matched in case 16, and gives 18. Repeated elements
     * use singular names such as "peer" and "supported-vendor-id", and unmatched names go to the
     * superclass.
     */
    public int getPropertyIndex(String elementName) {
      switch (elementName.length()) {
        case 4:
          if (elementName.equals("host"))
            return 4; 
          if (elementName.equals("name"))
            return 2; 
          if (elementName.equals("peer"))
            return 21; 
          if (elementName.equals("port"))
            return 7; 
          break;
        case 5:
          if (elementName.equals("realm"))
            return 5; 
          if (elementName.equals("route"))
            return 22; 
          break;
        case 6:
          if (elementName.equals("target"))
            return 3; 
          break;
        case 7:
          if (elementName.equals("address"))
            return 6; 
          break;
        case 11:
          if (elementName.equals("application"))
            return 13; 
          if (elementName.equals("keystore-id"))
            return 24; 
          if (elementName.equals("tls-enabled"))
            return 8; 
          break;
        case 12:
          if (elementName.equals("sctp-enabled"))
            return 9; 
          break;
        case 13:
          if (elementName.equals("debug-enabled"))
            return 10; 
          if (elementName.equals("default-route"))
            return 23; 
          if (elementName.equals("message-debug"))
            return 12; 
          if (elementName.equals("truststore-id"))
            return 25; 
          break;
        case 15:
          if (elementName.equals("request-timeout"))
            return 16; 
          break;
        case 16:
          if (elementName.equals("peer-retry-delay"))
            return 14; 
          if (elementName.equals("watchdog-timeout"))
            return 18; 
          break;
        case 19:
          if (elementName.equals("allow-dynamic-peers"))
            return 15; 
          if (elementName.equals("supported-vendor-id"))
            return 20; 
          break;
        case 20:
          if (elementName.equals("max-request-attempts"))
            return 17; 
          break;
        case 21:
          if (elementName.equals("message-debug-enabled"))
            return 11; 
          break;
        case 23:
          if (elementName.equals("include-origin-state-id"))
            return 19; 
          break;
      } 
      return super.getPropertyIndex(elementName);
    }
    
    /**
     * Returns a new helper of the child's own type for each bean-valued index; other indices go to
     * the superclass.
     */
    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
        case 12:
          return new MessageDebugBeanImpl.SchemaHelper2();
        case 13:
          return new ApplicationBeanImpl.SchemaHelper2();
        case 21:
          return new PeerBeanImpl.SchemaHelper2();
        case 22:
          return new RouteBeanImpl.SchemaHelper2();
        case 23:
          return new DefaultRouteBeanImpl.SchemaHelper2();
      } 
      return super.getSchemaHelper(propIndex);
    }
    
    /**
     * Inverse of getPropertyIndex above. The two tables must agree, or a written element would not
     * read back to the same property.
     */
    public String getElementName(int propIndex) {
      switch (propIndex) {
        case 2:
          return "name";
        case 3:
          return "target";
        case 4:
          return "host";
        case 5:
          return "realm";
        case 6:
          return "address";
        case 7:
          return "port";
        case 8:
          return "tls-enabled";
        case 9:
          return "sctp-enabled";
        case 10:
          return "debug-enabled";
        case 11:
          return "message-debug-enabled";
        case 12:
          return "message-debug";
        case 13:
          return "application";
        case 14:
          return "peer-retry-delay";
        case 15:
          return "allow-dynamic-peers";
        case 16:
          return "request-timeout";
        case 17:
          return "max-request-attempts";
        case 18:
          return "watchdog-timeout";
        case 19:
          return "include-origin-state-id";
        case 20:
          return "supported-vendor-id";
        case 21:
          return "peer";
        case 22:
          return "route";
        case 23:
          return "default-route";
        case 24:
          return "keystore-id";
        case 25:
          return "truststore-id";
      } 
      return super.getElementName(propIndex);
    }
    
    /**
     * Array-valued indices: targets and vendor ids hold plain values, while applications, peers
     * and routes hold beans.
     */
    public boolean isArray(int propIndex) {
      switch (propIndex) {
        case 3:
        case 13:
        case 20:
        case 21:
        case 22:
          return true;
      } 
      return super.isArray(propIndex);
    }
    
    /**
     * Bean-valued indices: the three bean arrays plus the single message-debug and default-route
     * children.
     */
    public boolean isBean(int propIndex) {
      switch (propIndex) {
        case 12:
        case 13:
        case 21:
        case 22:
        case 23:
          return true;
      } 
      return super.isBean(propIndex);
    }
  }
}
