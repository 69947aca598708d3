/*
 * Holds the server-wide SIP configuration as a tree of descriptor beans: plain settings (strings
 * limited to fixed value sets, timer intervals, flags) sit beside child beans, which are either
 * single instances or arrays. Each property has a numeric index from 3 to 38, and the setters,
 * _isSet/_unSet, the Helper and SchemaHelper2 all use that same index. A setter stores the new
 * value and then reports the old and new values through _postSet. Child setters first attach the
 * child with _setParent, and most of them also register it with the reference manager. Defaults
 * come from _initializeProperty: both constructors run it for every index, and _unSet runs it for
 * one index. The nested Helper hashes, diffs, copies, walks and applies updates to the tree, and
 * SchemaHelper2 maps indexes to XML element names under the "sip-server" root.
 */
package com.bea.wcp.sip.management.descriptor.beans;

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
 * Implementation of SipServerBean for WLSS server configuration
 * 
 */
@SuppressWarnings("all")
public class SipServerBeanImpl extends WlssBeanImpl implements SipServerBean, Serializable {
    /**
     * Every field below is given its default by _initializeProperty and is tied to one property
     * index, from 3 to 38. Array fields are never null after construction, because both the
     * defaults and the setters use empty arrays in place of null.
     */
    private AppRouterBean _AppRouter;
    /**
     * Index 8. add and destroy replace the whole array rather than editing it in place, and
     * lookupClusterLoadbalancerMap scans it by cluster name.
     */
    private ClusterLoadbalancerMapBean[] _ClusterLoadbalancerMaps;
    /**
     * Index 31, looked up by pool name. It is kept the same way as the cluster maps, except that
     * its setter passes false rather than true when registering a newly attached pool.
     */
    private ConnectionReusePoolBean[] _ConnectionReusePools;
    /**
     * Index 12. Its setter accepts only "proxy" or "ua", and the default is "proxy".
     */
    private String _DefaultBehavior;
    private String _DefaultServletName;
    /**
     * Index 11. The setter replaces null with an empty array and trims every element. The hash
     * uses a sorted form, so element order does not change it.
     */
    private String[] _DomainAliasNames;
    private boolean _EnableContactProvisionalResponse;
    private boolean _EnableDnsSrvLookup;
    private boolean _EnableLocalDispatch;
    private boolean _EnableRport;
    private boolean _EnableTimerAffinity;
    /**
     * Index 24. It is the only flag in this class whose default is true, so unsetting it switches
     * it back on, while every other flag falls back to false.
     */
    private boolean _EngineCallStateCacheEnabled;
    private ExtensionBean[] _Extensions;
    private FilterBean[] _Filters;
    private String _GloballyRoutableUri;
    private String _ImageDumpLevel;
    /**
     * Index 21, default -1. The value is an int rather than a long like the timer fields, and the
     * setter does not check its range.
     */
    private int _MaxApplicationSessionLifetime;
    /**
     * Index 7, null by default. Its setter registers a new child with the reference manager using
     * the flag true, as the RouteHeader setter does.
     */
    private MessageDebugBean _MessageDebug;
    private OverloadBean _Overload;
    /**
     * Index 37. It is a separate property from Overload at index 6, with its own create, destroy,
     * diff and copy handling.
     */
    private OverloadProtectionBean _OverloadProtection;
    /**
     * Index 38, defaulting to 32000, the same value as the Timer B and Timer F defaults.
     */
    private long _TimerNTimeoutInterval;
    /**
     * Index 28. Unlike the other single children, its default is a new child bean rather than
     * null, so a freshly built bean returns a non-null getPersistence.
     */
    private PersistenceBean _Persistence;
    private ProxyBean _Proxy;
    private boolean _ReplicationEnabled;
    private String _RetryAfterValue;
    private RouteHeaderBean _RouteHeader;
    private String _ServerHeader;
    private String _ServerHeaderValue;
    private SipSecurityBean _SipSecurity;
    private String _StaleSessionHandling;
    /**
     * Indexes 16, 17 and 18 hold T1, T2 and T4, with defaults 500, 4000 and 5000. The setters
     * store any long without comparing one interval against another.
     */
    private long _T1TimeoutInterval;
    private long _T2TimeoutInterval;
    private long _T4TimeoutInterval;
    /**
     * Indexes 19 and 20, both defaulting to 32000, which is 64 times the default T1 of 500.
     */
    private long _TimerBTimeoutInterval;
    private long _TimerFTimeoutInterval;
    /**
     * Index 29. Its setter allows "compact", "long", "force compact" or "force long", and the
     * default is "long".
     */
    private String _UseHeaderForm;
    /**
     * One instance is shared by every bean of this class. _getSchemaHelper2 creates it on first
     * use.
     */
    private static SchemaHelper2 _schemaHelper;

    /**
     * Public constructor.
     */
    public SipServerBeanImpl() {
        _initializeRootBean(getDescriptor());
        // With -1, _initializeProperty falls through every case, so each of the 36 properties from
        // 3 to 38 gets its default before the constructor returns.
        _initializeProperty(-1);
    }

    /**
     * Public constructor.
     * @param parent  The Parent of this object
     * @param idx     The relative position of this object within 
     * the array to which it belongs
     */
    public SipServerBeanImpl(DescriptorBean parent,int idx) {
        // The parent bean and the position within its array go to the superclass, then the same
        // root setup and default initialization run as in the no-argument constructor.
        super(parent, idx);
        _initializeRootBean(getDescriptor());
        _initializeProperty(-1);
    }
    
    /**
     * Adds the Filter. Does nothing if the Filter is already a child.
     */
    public void addFilter(FilterBean add) {
        // A null filter is rejected before any cast. A filter already attached under index 3 of
        // this bean returns early, so adding the same instance twice leaves one entry.
        _getHelper()._ensureNonNull(add);
        if (((AbstractDescriptorBean) add).isChildProperty(this,3)) return;
        
        FilterBean[] _new;
        // When index 3 is unset, the current array is not read and the new array holds only the
        // added filter. Example: on a fresh bean addFilter(f) gives {f}, and a later addFilter(g)
        // extends it to {f, g}.
        if (_isSet(3)) {
            _new = (FilterBean[]) _getHelper()._extendArray(getFilters(), FilterBean.class, add);
        } else {
            _new = new FilterBean[]{add};
        }
        try {
            // Storing through setFilters attaches the parent and fires _postSet. The setter's
            // checked exception is rethrown unchecked here, because addFilter declares none.
            setFilters(_new);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the Filters
     */
    public FilterBean[] getFilters() {
        return _Filters;
    }

    /** 
     * Returns true if the Filters element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isFiltersInherited() {
        return false;
    }

    /** 
     * Returns true if the Filters element is set in this Object ,false otherwise.
     * @return true if the Filters element is set in this Object
     */
    public boolean isFiltersSet() {
        return _isSet(3);
    }

    /**
     * Remove a child of type FilterBean
     * with the given value. It will do nothing if the parent does not have this child.
     */
    public void removeFilter(FilterBean remove) {
        FilterBean[] _old = getFilters();
        // _removeElement returns an array without the given filter. An unchanged length means the
        // filter was not a child, and the method then does nothing at all.
        FilterBean[] _new = (FilterBean[]) _getHelper()._removeElement(_old, FilterBean.class, remove);
        if (_new.length != _old.length) {
            // The filter is pre-destroyed and unregistered before the shorter array is stored, so
            // setFilters only sees the remaining filters.
            _preDestroy((AbstractDescriptorBean) remove);
            try {
                _getReferenceManager().unregisterBean((AbstractDescriptorBean) remove);
                setFilters(_new);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new UndeclaredThrowableException(e);
                }
            }
        }
    }

    /**
     * Set the Filters
     */
    public void setFilters(FilterBean[] value) throws InvalidAttributeValueException {
        // Null becomes an empty array, so getFilters never returns null and callers can loop
        // without a null check.
        value = ((value == null) ? new FilterBeanImpl[0] : value);
        for (int i = 0; i < value.length; i++) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value[i];
            // Only children for which _setParent returns true get _postCreate. Filters, like
            // Extensions, are not registered with the reference manager, unlike the two map-style
            // arrays.
            if (_setParent(_child, this, 3)) {
                _postCreate(_child);
            }
        }
        // The old array is captured before the swap, so _postSet for index 3 receives both arrays.
        FilterBean[] _oldVal = this._Filters;
        this._Filters = value;
        _postSet(3, _oldVal, value);
    }

    /**
     * Adds the Extension. Does nothing if the Extension is already a child.
     */
    public void addExtension(ExtensionBean add) {
        // Same rules as addFilter, but for the Extensions slot at index 4.
        _getHelper()._ensureNonNull(add);
        // An extension already attached under index 4 is ignored, so repeated adds of one instance
        // do not duplicate it.
        if (((AbstractDescriptorBean) add).isChildProperty(this,4)) return;
        
        ExtensionBean[] _new;
        if (_isSet(4)) {
            // The extended array is a new array that holds the existing extensions plus the added
            // one at the end, and it then replaces the field through setExtensions.
            _new = (ExtensionBean[]) _getHelper()._extendArray(getExtensions(), ExtensionBean.class, add);
        } else {
            _new = new ExtensionBean[]{add};
        }
        try {
            setExtensions(_new);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the Extensions
     */
    public ExtensionBean[] getExtensions() {
        return _Extensions;
    }

    /** 
     * Returns true if the Extensions element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isExtensionsInherited() {
        return false;
    }

    /** 
     * Returns true if the Extensions element is set in this Object ,false otherwise.
     * @return true if the Extensions element is set in this Object
     */
    public boolean isExtensionsSet() {
        return _isSet(4);
    }

    /**
     * Remove a child of type ExtensionBean
     * with the given value. It will do nothing if the parent does not have this child.
     */
    public void removeExtension(ExtensionBean remove) {
        ExtensionBean[] _old = getExtensions();
        // Equal lengths before and after _removeElement mean the extension was not present, and
        // nothing is torn down.
        ExtensionBean[] _new = (ExtensionBean[]) _getHelper()._removeElement(_old, ExtensionBean.class, remove);
        if (_new.length != _old.length) {
            // Teardown order matches removeFilter: pre-destroy, unregister, then store the
            // shortened array.
            _preDestroy((AbstractDescriptorBean) remove);
            try {
                _getReferenceManager().unregisterBean((AbstractDescriptorBean) remove);
                setExtensions(_new);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new UndeclaredThrowableException(e);
                }
            }
        }
    }

    /**
     * Set the Extensions
     */
    public void setExtensions(ExtensionBean[] value) throws InvalidAttributeValueException {
        // Null becomes an empty ExtensionBeanImpl array, which keeps the field non-null for
        // getChildren, hashing and copying.
        value = ((value == null) ? new ExtensionBeanImpl[0] : value);
        for (int i = 0; i < value.length; i++) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value[i];
            // Newly parented extensions get _postCreate only. No reference-manager registration
            // happens for this property.
            if (_setParent(_child, this, 4)) {
                _postCreate(_child);
            }
        }
        ExtensionBean[] _oldVal = this._Extensions;
        // Old and new arrays both reach _postSet for index 4.
        this._Extensions = value;
        _postSet(4, _oldVal, value);
    }

    /**
     * Get the Proxy
     */
    public ProxyBean getProxy() {
        return _Proxy;
    }

    /** 
     * Returns true if the Proxy element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isProxyInherited() {
        return false;
    }

    /** 
     * Returns true if the Proxy element is set in this Object ,false otherwise.
     * @return true if the Proxy element is set in this Object
     */
    public boolean isProxySet() {
        return _isSet(5);
    }

    /**
     * Set the Proxy
     */
    public void setProxy(ProxyBean value) throws InvalidAttributeValueException {
        // Only one Proxy may exist. Passing a different non-null bean while one is held throws
        // BeanAlreadyExistsException, so replacing it needs setProxy(null) or destroyProxy first.
        // Passing null or the current proxy again passes this check.
        if (value!=null && getProxy()!=null && value!=getProxy()) {
           throw new BeanAlreadyExistsException(getProxy() + " has already been created");
        }
        
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            // A proxy newly parented here is registered with the flag false and then post-created.
            // A proxy already parented here skips both steps.
            if (_setParent(_child, this, 5)) {
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);    
            }
        }
        // The field is swapped only after the child is attached, so a failed check above leaves
        // the old proxy in place.
        ProxyBean _oldVal = this._Proxy;
        this._Proxy = value;
        _postSet(5, _oldVal, value);
     }

    /** 
     * Creates a new Proxy child and sets it.
     */
    public ProxyBean createProxy() {
        // If a Proxy already exists, setProxy throws BeanAlreadyExistsException, and the new bean
        // is not stored on this bean.
        ProxyBeanImpl _val = new ProxyBeanImpl(this, -1);
        try {
            setProxy(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the Proxy
     */
    public void destroyProxy() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._Proxy;
            // With no proxy there is nothing to destroy, and the set flag is left as it is.
            if (_child == null) return;
            
            // If any other bean still resolves a reference to the proxy, destruction is refused
            // with BeanRemoveRejectedException and the proxy stays attached and registered.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            // The proxy is unregistered and marked destroyed while the field still points at it.
            // Then the field is cleared, and _unSet(5) resets index 5 to its null default and
            // marks it unset.
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            setProxy((ProxyBean)null);this._unSet(5);
           
            return;
        } catch (Exception e) {
            // Unchecked exceptions, such as BeanAlreadyExistsException from setProxy, pass through
            // unchanged. Checked ones are wrapped in UndeclaredThrowableException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the Overload
     */
    public OverloadBean getOverload() {
        return _Overload;
    }

    /** 
     * Returns true if the Overload element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isOverloadInherited() {
        return false;
    }

    /** 
     * Returns true if the Overload element is set in this Object ,false otherwise.
     * @return true if the Overload element is set in this Object
     */
    public boolean isOverloadSet() {
        return _isSet(6);
    }

    /**
     * Set the Overload
     */
    public void setOverload(OverloadBean value) throws InvalidAttributeValueException {
        // A different Overload while one is held throws BeanAlreadyExistsException. null or the
        // same instance is accepted.
        if (value!=null && getOverload()!=null && value!=getOverload()) {
           throw new BeanAlreadyExistsException(getOverload() + " has already been created");
        }
        
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            // A newly parented Overload is registered with the flag false before _postCreate, in
            // the same way as Proxy.
            if (_setParent(_child, this, 6)) {
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);    
            }
        }
        OverloadBean _oldVal = this._Overload;
        this._Overload = value;
        _postSet(6, _oldVal, value);
     }

    /** 
     * Creates a new Overload child and sets it.
     */
    public OverloadBean createOverload() {
        // A second createOverload while one exists fails in setOverload, and the newly built bean
        // is not stored.
        OverloadBeanImpl _val = new OverloadBeanImpl(this, -1);
        try {
            setOverload(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the Overload
     */
    public void destroyOverload() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._Overload;
            if (_child == null) return;
            
            // A referenced Overload cannot be destroyed. The exception leaves the field,
            // registration and set flag untouched.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            // The unregister, mark-destroyed, clear and _unSet(6) steps come in the same order as
            // in destroyProxy.
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            setOverload((OverloadBean)null);this._unSet(6);
           
            return;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the OverloadProtection
     */
    public OverloadProtectionBean getOverloadProtection() {
        return _OverloadProtection;
    }

    /**
     * Reads only the set flag of index 37 and does not look inside the child, unlike
     * isPersistenceSet.
     */
    public boolean isOverloadProtectionSet() {
        return _isSet(37);
    }

    /**
     * Set the OverloadProtection; same single-instance rule as setOverload.
     */
    public void setOverloadProtection(OverloadProtectionBean value) throws InvalidAttributeValueException {
        // The single-instance check also applies to index 37: a different non-null
        // OverloadProtection is refused while one is present.
        if (value!=null && getOverloadProtection()!=null && value!=getOverloadProtection()) {
           throw new BeanAlreadyExistsException(getOverloadProtection() + " has already been created");
        }
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            // Registration uses the flag false, and only a child that _setParent newly attaches is
            // registered and post-created.
            if (_setParent(_child, this, 37)) {
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);
            }
        }
        OverloadProtectionBean _oldVal = this._OverloadProtection;
        this._OverloadProtection = value;
        _postSet(37, _oldVal, value);
     }

    /**
     * Builds a new child and sets it. It throws BeanAlreadyExistsException when another
     * OverloadProtection is already present.
     */
    public OverloadProtectionBean createOverloadProtection() {
        OverloadProtectionBeanImpl _val = new OverloadProtectionBeanImpl(this, -1);
        try {
            setOverloadProtection(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Follows the destroyProxy sequence for index 37: nothing happens when it is absent, it is
     * refused when referenced, otherwise it is unregistered, marked destroyed, cleared and unset.
     */
    public void destroyOverloadProtection() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._OverloadProtection;
            if (_child == null) return;
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            setOverloadProtection((OverloadProtectionBean)null);this._unSet(37);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the TimerNTimeoutInterval: the wait for a NOTIFY after a SUBSCRIBE was accepted.
     */
    public long getTimerNTimeoutInterval() {
        return _TimerNTimeoutInterval;
    }

    /**
     * True only after a setter, copy or update has marked index 38. The 32000 default alone does
     * not count.
     */
    public boolean isTimerNTimeoutIntervalSet() {
        return _isSet(38);
    }

    /**
     * Accepts any long, including zero or negative values, and records the change under index 38.
     */
    public  void setTimerNTimeoutInterval(long value)  {
        long _oldVal = this._TimerNTimeoutInterval;
        this._TimerNTimeoutInterval = value;
        _postSet(38, _oldVal, value);
     }

    /**
     * Get the MessageDebug
     */
    public MessageDebugBean getMessageDebug() {
        return _MessageDebug;
    }

    /** 
     * Returns true if the MessageDebug element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isMessageDebugInherited() {
        return false;
    }

    /** 
     * Returns true if the MessageDebug element is set in this Object ,false otherwise.
     * @return true if the MessageDebug element is set in this Object
     */
    public boolean isMessageDebugSet() {
        return _isSet(7);
    }

    /**
     * Set the MessageDebug
     */
    public void setMessageDebug(MessageDebugBean value) throws InvalidAttributeValueException {
        // A second, different MessageDebug is refused while one is present.
        if (value!=null && getMessageDebug()!=null && value!=getMessageDebug()) {
           throw new BeanAlreadyExistsException(getMessageDebug() + " has already been created");
        }
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            if (_setParent(_child, this, 7)) {
                // MessageDebug is registered with the flag true, whereas Proxy, Overload,
                // SipSecurity and AppRouter pass false.
                _getReferenceManager().registerBean(_child, true);
                _postCreate(_child);    
            }
        }
        MessageDebugBean _oldVal = this._MessageDebug;
        this._MessageDebug = value;
        _postSet(7, _oldVal, value);
     }

    /** 
     * Creates a new MessageDebug child and sets it.
     */
    public MessageDebugBean createMessageDebug() {
        // Fails with BeanAlreadyExistsException from setMessageDebug when a MessageDebug is
        // already held.
        MessageDebugBeanImpl _val = new MessageDebugBeanImpl(this, -1);
        try {
            setMessageDebug(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the MessageDebug
     */
    public void destroyMessageDebug() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._MessageDebug;
            if (_child == null) return;
            
            // The reference check comes first. A referenced MessageDebug throws
            // BeanRemoveRejectedException before anything is unregistered.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            // Clearing the field is followed by _unSet(7), which resets index 7 to null and clears
            // its set flag.
            setMessageDebug((MessageDebugBean)null);this._unSet(7);
           
            return;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Adds the ClusterLoadbalancerMap. Does nothing if the ClusterLoadbalancerMap
     * is already a child.
     */
    public void addClusterLoadbalancerMap(ClusterLoadbalancerMapBean add) {
        // A null map is rejected at once. A map already attached under index 8 makes the call a
        // no-op.
        _getHelper()._ensureNonNull(add);
        if (((AbstractDescriptorBean) add).isChildProperty(this,8)) return;
        
        ClusterLoadbalancerMapBean[] _new;
        // Unset means the new array holds only this map. Otherwise the existing maps are kept and
        // the new one goes at the end.
        if (_isSet(8)) {
            _new = (ClusterLoadbalancerMapBean[]) _getHelper()._extendArray(getClusterLoadbalancerMaps(), ClusterLoadbalancerMapBean.class, add);
        } else {
            _new = new ClusterLoadbalancerMapBean[]{add};
        }
        try {
            // setClusterLoadbalancerMaps parents and registers the new map, then fires _postSet
            // for index 8.
            setClusterLoadbalancerMaps(_new);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the ClusterLoadbalancerMaps
     */
    public ClusterLoadbalancerMapBean[] getClusterLoadbalancerMaps() {
        return _ClusterLoadbalancerMaps;
    }

    /** 
     * Returns true if the ClusterLoadbalancerMaps element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isClusterLoadbalancerMapsInherited() {
        return false;
    }

    /** 
     * Returns true if the ClusterLoadbalancerMaps element is set in this Object ,false otherwise.
     * @return true if the ClusterLoadbalancerMaps element is set in this Object
     */
    public boolean isClusterLoadbalancerMapsSet() {
        return _isSet(8);
    }

    /**
     * Remove a child of type ClusterLoadbalancerMapBean
     * with the given value. It will do nothing if the parent does not have this child.
     */
    public void removeClusterLoadbalancerMap(ClusterLoadbalancerMapBean remove) {
        // Removal goes through destroyClusterLoadbalancerMap, so unlike removeFilter it is refused
        // while other beans reference the map, and a map that is not a child is ignored.
        destroyClusterLoadbalancerMap(remove);
    }

    /**
     * Set the ClusterLoadbalancerMaps
     */
    public void setClusterLoadbalancerMaps(ClusterLoadbalancerMapBean[] value) throws InvalidAttributeValueException {
        // Null becomes an empty array, which keeps lookup, hashing and getChildren free of null
        // checks on the array itself.
        value = ((value == null) ? new ClusterLoadbalancerMapBeanImpl[0] : value);
        for (int i = 0; i < value.length; i++) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value[i];
            if (_setParent(_child, this, 8)) {
                // Each newly parented map is registered with the flag true before _postCreate.
                // Maps already attached here are skipped.
                _getReferenceManager().registerBean(_child, true);
                _postCreate(_child);    
            }
        }
        ClusterLoadbalancerMapBean[] _oldVal = this._ClusterLoadbalancerMaps;
        this._ClusterLoadbalancerMaps = value;
        _postSet(8, _oldVal, value);
     }

    /** 
     * Creates a ClusterLoadbalancerMap with the given cluster name and adds it.
     */
    public ClusterLoadbalancerMapBean createClusterLoadbalancerMap(String name) {
        ClusterLoadbalancerMapBeanImpl _val = new ClusterLoadbalancerMapBeanImpl(this, -1);
        try {
            // The cluster name is set before the map is added, so it is in place when
            // addClusterLoadbalancerMap parents and registers the bean. An existing map with the
            // same name is not checked for, so both end up in the array.
            _val.setClusterName(name);
            
            this.addClusterLoadbalancerMap(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Gets the ClusterLoadbalancerMap with the given cluster name, or null if there is none.
     */
    public ClusterLoadbalancerMapBean lookupClusterLoadbalancerMap(String name) { 
        // Linear scan in array order, where the first map whose cluster name equals the argument
        // wins. Example: with maps named "a", "b", "a", lookup("a") returns the first one. No
        // match returns null.
        Iterator it = Arrays.asList(_ClusterLoadbalancerMaps).iterator(); 
        while (it.hasNext()) { 
            ClusterLoadbalancerMapBeanImpl bean = (ClusterLoadbalancerMapBeanImpl)it.next(); 
            Object key = name;
            if (((ClusterLoadbalancerMapBeanImpl)bean).getClusterName().equals(key)) { 
                return bean; 
            }
        }
        return null; 
    }

    /**
     * Destroys the given ClusterLoadbalancerMap
     */
    public void destroyClusterLoadbalancerMap(ClusterLoadbalancerMapBean value) {
        try {
            // A value that could not be a child at index 8 is rejected by _checkIsPotentialChild
            // before the array is searched.
            this._checkIsPotentialChild(value, 8);
        
            ClusterLoadbalancerMapBean[] _old = this.getClusterLoadbalancerMaps();
            ClusterLoadbalancerMapBean[] _new = (ClusterLoadbalancerMapBean[]) _getHelper()._removeElement(_old, ClusterLoadbalancerMapBean.class, value);
            // A map that is not in the array leaves the length unchanged, and the method returns
            // with no side effects.
            if (_old.length == _new.length) {
               return;
            }
            _preDestroy((AbstractDescriptorBean) value);
            try {
                AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
                if (_child != null) {
                    // References are checked before unregistering. A referenced map throws
                    // BeanRemoveRejectedException, and the array itself is not changed.
                    List _refs = _getReferenceManager().getResolvedReferences(_child);
                    if (_refs != null && _refs.size() > 0) {
                      throw new BeanRemoveRejectedException(_child, _refs);
                    }
                    _getReferenceManager().unregisterBean(_child);
                    _markDestroyed(_child);
                    // The shorter array is stored last, after the map is unregistered and marked
                    // destroyed.
                    setClusterLoadbalancerMaps(_new);
                }
                return;
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                   throw new UndeclaredThrowableException(e);
                }
            }
        } catch (Exception e) {
            // The outer handler catches what _checkIsPotentialChild or the inner block throws, and
            // applies the same unchecked-or-wrapped rule.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the SipSecurity
     */
    public SipSecurityBean getSipSecurity() {
        return _SipSecurity;
    }

    /** 
     * Returns true if the SipSecurity element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isSipSecurityInherited() {
        return false;
    }

    /** 
     * Returns true if the SipSecurity element is set in this Object ,false otherwise.
     * @return true if the SipSecurity element is set in this Object
     */
    public boolean isSipSecuritySet() {
        return _isSet(9);
    }

    /**
     * Set the SipSecurity
     */
    public void setSipSecurity(SipSecurityBean value) throws InvalidAttributeValueException {
        // Only one SipSecurity may be held. A different non-null bean throws
        // BeanAlreadyExistsException.
        if (value!=null && getSipSecurity()!=null && value!=getSipSecurity()) {
           throw new BeanAlreadyExistsException(getSipSecurity() + " has already been created");
        }
        
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            // A newly attached SipSecurity is registered with the flag false, then post-created.
            if (_setParent(_child, this, 9)) {
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);    
            }
        }
        SipSecurityBean _oldVal = this._SipSecurity;
        this._SipSecurity = value;
        _postSet(9, _oldVal, value);
     }

    /** 
     * Creates a new SipSecurity child and sets it.
     */
    public SipSecurityBean createSipSecurity() {
        // Creating while one already exists fails in setSipSecurity, and the new bean is not
        // stored.
        SipSecurityBeanImpl _val = new SipSecurityBeanImpl(this, -1);
        try {
            setSipSecurity(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the SipSecurity
     */
    public void destroySipSecurity() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._SipSecurity;
            if (_child == null) return;
            
            // Destruction stops here if any reference still resolves to the SipSecurity.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            // After unregistering and marking it destroyed, the field is cleared and _unSet(9)
            // restores the null default and the unset flag.
            setSipSecurity((SipSecurityBean)null);this._unSet(9);
           
            return;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the AppRouter
     */
    public AppRouterBean getAppRouter() {
        return _AppRouter;
    }

    /** 
     * Returns true if the AppRouter element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isAppRouterInherited() {
        return false;
    }

    /** 
     * Returns true if the AppRouter element is set in this Object ,false otherwise.
     * @return true if the AppRouter element is set in this Object
     */
    public boolean isAppRouterSet() {
        return _isSet(10);
    }

    /**
     * Set the AppRouter
     */
    public void setAppRouter(AppRouterBean value) throws InvalidAttributeValueException {
        // Only one AppRouter may be held. Replacing it requires clearing it first, which is how
        // finishCopy sets it.
        if (value!=null && getAppRouter()!=null && value!=getAppRouter()) {
           throw new BeanAlreadyExistsException(getAppRouter() + " has already been created");
        }
        
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            // Registration uses the flag false, and only for a child newly attached here.
            if (_setParent(_child, this, 10)) {
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);    
            }
        }
        AppRouterBean _oldVal = this._AppRouter;
        this._AppRouter = value;
        _postSet(10, _oldVal, value);
     }

    /** 
     * Creates a new AppRouter child and sets it.
     */
    public AppRouterBean createAppRouter() {
        // Fails with BeanAlreadyExistsException when an AppRouter is already present.
        AppRouterBeanImpl _val = new AppRouterBeanImpl(this, -1);
        try {
            setAppRouter(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the AppRouter
     */
    public void destroyAppRouter() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._AppRouter;
            if (_child == null) return;
            
            // A referenced AppRouter cannot be destroyed, and the exception leaves it attached.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            // Clearing is followed by _unSet(10), so isAppRouterSet turns false again.
            setAppRouter((AppRouterBean)null);this._unSet(10);
           
            return;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the DomainAliasNames
     */
    public String[] getDomainAliasNames() {
        return _DomainAliasNames;
    }

    /** 
     * Returns true if the DomainAliasNames element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isDomainAliasNamesInherited() {
        return false;
    }

    /** 
     * Returns true if the DomainAliasNames element is set in this Object ,false otherwise.
     * @return true if the DomainAliasNames element is set in this Object
     */
    public boolean isDomainAliasNamesSet() {
        return _isSet(11);
    }

    /**
     * Set the DomainAliasNames
     */
    public  void setDomainAliasNames(String[] value)  {
        // Null becomes an empty array, then each element is trimmed. Example: {" alpha ", "beta"}
        // is stored as {"alpha", "beta"}.
        value = (value == null) ? new String[0] : value;
        value = _getHelper()._trimElements(value);
        String[] _oldVal = this._DomainAliasNames;
        this._DomainAliasNames = value;
        // Both arrays reach _postSet for index 11. No duplicate or empty-string check is made.
        _postSet(11, _oldVal, value);
     }

    /**
     * Get the DefaultBehavior
     */
    public String getDefaultBehavior() {
        return _DefaultBehavior;
    }

    /** 
     * Returns true if the DefaultBehavior element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isDefaultBehaviorInherited() {
        return false;
    }

    /** 
     * Returns true if the DefaultBehavior element is set in this Object ,false otherwise.
     * @return true if the DefaultBehavior element is set in this Object
     */
    public boolean isDefaultBehaviorSet() {
        return _isSet(12);
    }

    /**
     * Set the DefaultBehavior
     */
    public  void setDefaultBehavior(String value)  {
        // Trimming comes before the set check, so " ua " is checked and stored as "ua". Null skips
        // trimming and goes to checkInEnum as null.
        value = (value == null) ? null: value.trim();
        // The allowed values must agree with the "proxy" default assigned in _initializeProperty.
        String[] _set = {"proxy", "ua"};
        // The value stored is the one returned by LegalChecks.checkInEnum, and the field changes
        // only after it returns.
        value = LegalChecks.checkInEnum("DefaultBehavior", value, _set);
        String _oldVal = this._DefaultBehavior;
        this._DefaultBehavior = value;
        _postSet(12, _oldVal, value);
     }

    /**
     * Get the StaleSessionHandling
     */
    public String getStaleSessionHandling() {
        return _StaleSessionHandling;
    }

    /** 
     * Returns true if the StaleSessionHandling element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isStaleSessionHandlingInherited() {
        return false;
    }

    /** 
     * Returns true if the StaleSessionHandling element is set in this Object ,false otherwise.
     * @return true if the StaleSessionHandling element is set in this Object
     */
    public boolean isStaleSessionHandlingSet() {
        return _isSet(13);
    }

    /**
     * Set the StaleSessionHandling
     */
    public  void setStaleSessionHandling(String value)  {
        // Trimmed first, so "drop " is checked as "drop".
        value = (value == null) ? null: value.trim();
        // Allowed values. The default in _initializeProperty is "error".
        String[] _set = {"error", "continue", "drop"};
        value = LegalChecks.checkInEnum("StaleSessionHandling", value, _set);
        String _oldVal = this._StaleSessionHandling;
        this._StaleSessionHandling = value;
        _postSet(13, _oldVal, value);
     }

    /**
     * Get the DefaultServletName
     */
    public String getDefaultServletName() {
        return _DefaultServletName;
    }

    /** 
     * Returns true if the DefaultServletName element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isDefaultServletNameInherited() {
        return false;
    }

    /** 
     * Returns true if the DefaultServletName element is set in this Object ,false otherwise.
     * @return true if the DefaultServletName element is set in this Object
     */
    public boolean isDefaultServletNameSet() {
        return _isSet(14);
    }

    /**
     * Set the DefaultServletName
     */
    public  void setDefaultServletName(String value)  {
        // Trimmed but not validated: any name, empty or not, is stored.
        value = (value == null) ? null: value.trim();
        
        String _oldVal = this._DefaultServletName;
        this._DefaultServletName = value;
        _postSet(14, _oldVal, value);
     }

    /**
     * Get the RetryAfterValue
     */
    public String getRetryAfterValue() {
        return _RetryAfterValue;
    }

    /** 
     * Returns true if the RetryAfterValue element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isRetryAfterValueInherited() {
        return false;
    }

    /** 
     * Returns true if the RetryAfterValue element is set in this Object ,false otherwise.
     * @return true if the RetryAfterValue element is set in this Object
     */
    public boolean isRetryAfterValueSet() {
        return _isSet(15);
    }

    /**
     * Set the RetryAfterValue
     */
    public  void setRetryAfterValue(String value)  {
        // Trimmed but kept as a string with no numeric check. The default is "180".
        value = (value == null) ? null: value.trim();
        
        String _oldVal = this._RetryAfterValue;
        this._RetryAfterValue = value;
        _postSet(15, _oldVal, value);
     }

    /**
     * Get the T1TimeoutInterval
     */
    public long getT1TimeoutInterval() {
        return _T1TimeoutInterval;
    }

    /** 
     * Returns true if the T1TimeoutInterval element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isT1TimeoutIntervalInherited() {
        return false;
    }

    /** 
     * Returns true if the T1TimeoutInterval element is set in this Object ,false otherwise.
     * @return true if the T1TimeoutInterval element is set in this Object
     */
    public boolean isT1TimeoutIntervalSet() {
        return _isSet(16);
    }

    /**
     * Set the T1TimeoutInterval
     */
    public  void setT1TimeoutInterval(long value)  {
        // Stores any long without comparing it to T2 or T4. The default restored by _unSet(16) is
        // 500.
        long _oldVal = this._T1TimeoutInterval;
        this._T1TimeoutInterval = value;
        _postSet(16, _oldVal, value);
     }

    /**
     * Get the T2TimeoutInterval
     */
    public long getT2TimeoutInterval() {
        return _T2TimeoutInterval;
    }

    /** 
     * Returns true if the T2TimeoutInterval element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isT2TimeoutIntervalInherited() {
        return false;
    }

    /** 
     * Returns true if the T2TimeoutInterval element is set in this Object ,false otherwise.
     * @return true if the T2TimeoutInterval element is set in this Object
     */
    public boolean isT2TimeoutIntervalSet() {
        return _isSet(17);
    }

    /**
     * Set the T2TimeoutInterval
     */
    public  void setT2TimeoutInterval(long value)  {
        // Stores any long. _unSet(17) restores 4000.
        long _oldVal = this._T2TimeoutInterval;
        this._T2TimeoutInterval = value;
        _postSet(17, _oldVal, value);
     }

    /**
     * Get the T4TimeoutInterval
     */
    public long getT4TimeoutInterval() {
        return _T4TimeoutInterval;
    }

    /** 
     * Returns true if the T4TimeoutInterval element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isT4TimeoutIntervalInherited() {
        return false;
    }

    /** 
     * Returns true if the T4TimeoutInterval element is set in this Object ,false otherwise.
     * @return true if the T4TimeoutInterval element is set in this Object
     */
    public boolean isT4TimeoutIntervalSet() {
        return _isSet(18);
    }

    /**
     * Set the T4TimeoutInterval
     */
    public  void setT4TimeoutInterval(long value)  {
        // Stores any long. _unSet(18) restores 5000.
        long _oldVal = this._T4TimeoutInterval;
        this._T4TimeoutInterval = value;
        _postSet(18, _oldVal, value);
     }

    /**
     * Get the TimerBTimeoutInterval
     */
    public long getTimerBTimeoutInterval() {
        return _TimerBTimeoutInterval;
    }

    /** 
     * Returns true if the TimerBTimeoutInterval element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isTimerBTimeoutIntervalInherited() {
        return false;
    }

    /** 
     * Returns true if the TimerBTimeoutInterval element is set in this Object ,false otherwise.
     * @return true if the TimerBTimeoutInterval element is set in this Object
     */
    public boolean isTimerBTimeoutIntervalSet() {
        return _isSet(19);
    }

    /**
     * Set the TimerBTimeoutInterval
     */
    public  void setTimerBTimeoutInterval(long value)  {
        // Stores any long. _unSet(19) restores 32000.
        long _oldVal = this._TimerBTimeoutInterval;
        this._TimerBTimeoutInterval = value;
        _postSet(19, _oldVal, value);
     }

    /**
     * Get the TimerFTimeoutInterval
     */
    public long getTimerFTimeoutInterval() {
        return _TimerFTimeoutInterval;
    }

    /** 
     * Returns true if the TimerFTimeoutInterval element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isTimerFTimeoutIntervalInherited() {
        return false;
    }

    /** 
     * Returns true if the TimerFTimeoutInterval element is set in this Object ,false otherwise.
     * @return true if the TimerFTimeoutInterval element is set in this Object
     */
    public boolean isTimerFTimeoutIntervalSet() {
        return _isSet(20);
    }

    /**
     * Set the TimerFTimeoutInterval
     */
    public  void setTimerFTimeoutInterval(long value)  {
        // Stores any long. _unSet(20) restores 32000.
        long _oldVal = this._TimerFTimeoutInterval;
        this._TimerFTimeoutInterval = value;
        _postSet(20, _oldVal, value);
     }

    /**
     * Get the MaxApplicationSessionLifetime
     */
    public int getMaxApplicationSessionLifetime() {
        return _MaxApplicationSessionLifetime;
    }

    /** 
     * Returns true if the MaxApplicationSessionLifetime element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isMaxApplicationSessionLifetimeInherited() {
        return false;
    }

    /** 
     * Returns true if the MaxApplicationSessionLifetime element is set in this Object ,false otherwise.
     * @return true if the MaxApplicationSessionLifetime element is set in this Object
     */
    public boolean isMaxApplicationSessionLifetimeSet() {
        return _isSet(21);
    }

    /**
     * Set the MaxApplicationSessionLifetime
     */
    public  void setMaxApplicationSessionLifetime(int value)  {
        // Any int is accepted, including the -1 default. The old and new values are passed to
        // _postSet as ints.
        int _oldVal = this._MaxApplicationSessionLifetime;
        this._MaxApplicationSessionLifetime = value;
        _postSet(21, _oldVal, value);
     }

    /**
     * Get the EnableLocalDispatch
     */
    public boolean getEnableLocalDispatch() {
        return _EnableLocalDispatch;
    }

    /** 
     * Returns true if the EnableLocalDispatch element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEnableLocalDispatchInherited() {
        return false;
    }

    /** 
     * Returns true if the EnableLocalDispatch element is set in this Object ,false otherwise.
     * @return true if the EnableLocalDispatch element is set in this Object
     */
    public boolean isEnableLocalDispatchSet() {
        return _isSet(22);
    }

    /**
     * Set the EnableLocalDispatch
     */
    public  void setEnableLocalDispatch(boolean value)  {
        // No check is made. An unset flag falls back to false.
        boolean _oldVal = this._EnableLocalDispatch;
        this._EnableLocalDispatch = value;
        _postSet(22, _oldVal, value);
     }

    /**
     * Get the RouteHeader
     */
    public RouteHeaderBean getRouteHeader() {
        return _RouteHeader;
    }

    /** 
     * Returns true if the RouteHeader element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isRouteHeaderInherited() {
        return false;
    }

    /** 
     * Returns true if the RouteHeader element is set in this Object ,false otherwise.
     * @return true if the RouteHeader element is set in this Object
     */
    public boolean isRouteHeaderSet() {
        return _isSet(23);
    }

    /**
     * Set the RouteHeader
     */
    public void setRouteHeader(RouteHeaderBean value) throws InvalidAttributeValueException {
        // Only one RouteHeader may be held. A different non-null one throws
        // BeanAlreadyExistsException.
        if (value!=null && getRouteHeader()!=null && value!=getRouteHeader()) {
           throw new BeanAlreadyExistsException(getRouteHeader() + " has already been created");
        }
        
        if (value != null) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
            if (_setParent(_child, this, 23)) {
                // RouteHeader is registered with the flag true, like MessageDebug and the cluster
                // maps.
                _getReferenceManager().registerBean(_child, true);
                _postCreate(_child);    
            }
        }
        RouteHeaderBean _oldVal = this._RouteHeader;
        this._RouteHeader = value;
        _postSet(23, _oldVal, value);
     }

    /** 
     * Creates a new RouteHeader child and sets it.
     */
    public RouteHeaderBean createRouteHeader() {
        // Fails with BeanAlreadyExistsException if a RouteHeader already exists.
        RouteHeaderBeanImpl _val = new RouteHeaderBeanImpl(this, -1);
        try {
            setRouteHeader(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /** 
     * Creates a new RouteHeader child with the given URI and sets it.
     */
    public RouteHeaderBean createRouteHeader(String uri) {
        RouteHeaderBeanImpl _val = new RouteHeaderBeanImpl(this, -1);
        try {
            // The URI is applied to the new header before it is set on this bean. If a header
            // already exists, the set fails and this bean keeps its old one.
            _val.setUri(uri);
            
            this.setRouteHeader(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Destroys the RouteHeader
     */
    public void destroyRouteHeader() {
        try {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) this._RouteHeader;
            if (_child == null) return;
            
            // A referenced RouteHeader is not destroyed.
            List _refs = _getReferenceManager().getResolvedReferences(_child);
            if (_refs != null && _refs.size() > 0) {
                throw new BeanRemoveRejectedException(_child, _refs);
            }
            _getReferenceManager().unregisterBean(_child);
            _markDestroyed(_child);
            // Clearing the field and then calling _unSet(23) returns the property to its null,
            // unset state.
            setRouteHeader((RouteHeaderBean)null);this._unSet(23);
           
            return;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the EngineCallStateCacheEnabled
     */
    public boolean getEngineCallStateCacheEnabled() {
        return _EngineCallStateCacheEnabled;
    }

    /** 
     * Returns true if the EngineCallStateCacheEnabled element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEngineCallStateCacheEnabledInherited() {
        return false;
    }

    /** 
     * Returns true if the EngineCallStateCacheEnabled element is set in this Object ,false otherwise.
     * @return true if the EngineCallStateCacheEnabled element is set in this Object
     */
    public boolean isEngineCallStateCacheEnabledSet() {
        return _isSet(24);
    }

    /**
     * Set the EngineCallStateCacheEnabled
     */
    public  void setEngineCallStateCacheEnabled(boolean value)  {
        // No check is made. After _unSet(24) the value returns to true, not false.
        boolean _oldVal = this._EngineCallStateCacheEnabled;
        this._EngineCallStateCacheEnabled = value;
        _postSet(24, _oldVal, value);
     }

    /**
     * Get the ReplicationEnabled
     */
    public boolean isReplicationEnabled() {
        return _ReplicationEnabled;
    }

    /** 
     * Returns true if the ReplicationEnabled element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isReplicationEnabledInherited() {
        return false;
    }

    /** 
     * Returns true if the ReplicationEnabled element is set in this Object ,false otherwise.
     * @return true if the ReplicationEnabled element is set in this Object
     */
    public boolean isReplicationEnabledSet() {
        return _isSet(25);
    }

    /**
     * Set the ReplicationEnabled
     */
    public void setReplicationEnabled(boolean value) throws InvalidAttributeValueException {
        // Declared to throw InvalidAttributeValueException, though the body only stores and
        // records the value. Callers in the Helper turn any checked exception into an
        // AssertionError.
        boolean _oldVal = this._ReplicationEnabled;
        this._ReplicationEnabled = value;
        _postSet(25, _oldVal, value);
     }

    /**
     * Get the ServerHeader
     */
    public String getServerHeader() {
        return _ServerHeader;
    }

    /** 
     * Returns true if the ServerHeader element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isServerHeaderInherited() {
        return false;
    }

    /** 
     * Returns true if the ServerHeader element is set in this Object ,false otherwise.
     * @return true if the ServerHeader element is set in this Object
     */
    public boolean isServerHeaderSet() {
        return _isSet(26);
    }

    /**
     * Set the ServerHeader
     */
    public  void setServerHeader(String value)  {
        // Trimmed, then checked against the four allowed values. The default is "none".
        value = (value == null) ? null: value.trim();
        String[] _set = {"none", "response", "request", "all"};
        value = LegalChecks.checkInEnum("ServerHeader", value, _set);
        String _oldVal = this._ServerHeader;
        this._ServerHeader = value;
        _postSet(26, _oldVal, value);
     }

    /**
     * Get the ServerHeaderValue
     */
    public String getServerHeaderValue() {
        return _ServerHeaderValue;
    }

    /** 
     * Returns true if the ServerHeaderValue element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isServerHeaderValueInherited() {
        return false;
    }

    /** 
     * Returns true if the ServerHeaderValue element is set in this Object ,false otherwise.
     * @return true if the ServerHeaderValue element is set in this Object
     */
    public boolean isServerHeaderValueSet() {
        return _isSet(27);
    }

    /**
     * Set the ServerHeaderValue
     */
    public  void setServerHeaderValue(String value)  {
        value = (value == null) ? null: value.trim();
        // Validator.validateServerHeader sees the trimmed value, including null, before anything
        // is stored. If it throws, the field keeps its old value.
        Validator.validateServerHeader(value);
        String _oldVal = this._ServerHeaderValue;
        this._ServerHeaderValue = value;
        _postSet(27, _oldVal, value);
     }

    /**
     * Get the Persistence
     */
    public PersistenceBean getPersistence() {
        return _Persistence;
    }

    /** 
     * Returns true if the Persistence element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isPersistenceInherited() {
        return false;
    }

    /** 
     * Returns true if the Persistence element is set in this Object ,false otherwise.
     * @return true if the Persistence element is set in this Object
     */
    public boolean isPersistenceSet() {
        // Counts as set when index 28 is marked or when anything inside the Persistence child is
        // set. So editing the default child alone makes the property appear set, and finishCopy
        // and _isAnythingSet then treat it as set.
        return _isSet(28) || _isAnythingSet((AbstractDescriptorBean) this.getPersistence());
    }

    /**
     * Set the Persistence
     */
    public void setPersistence(PersistenceBean value) throws InvalidAttributeValueException {
        // There is no single-instance check and no reference-manager registration here, unlike the
        // other single children. A newly parented child only gets _postCreate.
        AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
        if (_setParent(_child, this, 28)) {
            _postCreate(_child);
        }
        PersistenceBean _oldVal = this._Persistence;
        this._Persistence = value;
        _postSet(28, _oldVal, value);
     }

    /**
     * Get the UseHeaderForm
     */
    public String getUseHeaderForm() {
        return _UseHeaderForm;
    }

    /** 
     * Returns true if the UseHeaderForm element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isUseHeaderFormInherited() {
        return false;
    }

    /** 
     * Returns true if the UseHeaderForm element is set in this Object ,false otherwise.
     * @return true if the UseHeaderForm element is set in this Object
     */
    public boolean isUseHeaderFormSet() {
        return _isSet(29);
    }

    /**
     * Set the UseHeaderForm
     */
    public  void setUseHeaderForm(String value)  {
        value = (value == null) ? null: value.trim();
        // Two of the allowed values contain a space, and trimming removes only outer spaces, so "
        // force long " is checked as "force long".
        String[] _set = {"compact", "long", "force compact", "force long"};
        value = LegalChecks.checkInEnum("UseHeaderForm", value, _set);
        String _oldVal = this._UseHeaderForm;
        this._UseHeaderForm = value;
        _postSet(29, _oldVal, value);
     }

    /**
     * Get the EnableDnsSrvLookup
     */
    public boolean getEnableDnsSrvLookup() {
        return _EnableDnsSrvLookup;
    }

    /** 
     * Returns true if the EnableDnsSrvLookup element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEnableDnsSrvLookupInherited() {
        return false;
    }

    /** 
     * Returns true if the EnableDnsSrvLookup element is set in this Object ,false otherwise.
     * @return true if the EnableDnsSrvLookup element is set in this Object
     */
    public boolean isEnableDnsSrvLookupSet() {
        return _isSet(30);
    }

    /**
     * Set the EnableDnsSrvLookup
     */
    public  void setEnableDnsSrvLookup(boolean value)  {
        // No check is made. An unset flag falls back to false.
        boolean _oldVal = this._EnableDnsSrvLookup;
        this._EnableDnsSrvLookup = value;
        _postSet(30, _oldVal, value);
     }

    /**
     * Adds the ConnectionReusePool. Does nothing if the ConnectionReusePool
     * is already a child.
     */
    public void addConnectionReusePool(ConnectionReusePoolBean add) {
        // A null pool is rejected. A pool already under index 31 is ignored.
        _getHelper()._ensureNonNull(add);
        if (((AbstractDescriptorBean) add).isChildProperty(this,31)) return;
        
        ConnectionReusePoolBean[] _new;
        // When unset, the new array holds just this pool. Otherwise it is appended after the
        // existing pools.
        if (_isSet(31)) {
            _new = (ConnectionReusePoolBean[]) _getHelper()._extendArray(getConnectionReusePools(), ConnectionReusePoolBean.class, add);
        } else {
            _new = new ConnectionReusePoolBean[]{add};
        }
        try {
            setConnectionReusePools(_new);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the ConnectionReusePools
     */
    public ConnectionReusePoolBean[] getConnectionReusePools() {
        return _ConnectionReusePools;
    }

    /** 
     * Returns true if the ConnectionReusePools element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isConnectionReusePoolsInherited() {
        return false;
    }

    /** 
     * Returns true if the ConnectionReusePools element is set in this Object ,false otherwise.
     * @return true if the ConnectionReusePools element is set in this Object
     */
    public boolean isConnectionReusePoolsSet() {
        return _isSet(31);
    }

    /**
     * Remove a child of type ConnectionReusePoolBean
     * with the given value. It will do nothing if the parent does not have this child.
     */
    public void removeConnectionReusePool(ConnectionReusePoolBean remove) {
        // Goes through destroyConnectionReusePool, so a referenced pool is refused and a
        // non-member is ignored.
        destroyConnectionReusePool(remove);
    }

    /**
     * Set the ConnectionReusePools
     */
    public void setConnectionReusePools(ConnectionReusePoolBean[] value) throws InvalidAttributeValueException {
        // Null becomes an empty array, which keeps lookup and hashing free of null checks on the
        // array.
        value = ((value == null) ? new ConnectionReusePoolBeanImpl[0] : value);
        for (int i = 0; i < value.length; i++) {
            AbstractDescriptorBean _child = (AbstractDescriptorBean) value[i];
            if (_setParent(_child, this, 31)) {
                // Newly parented pools are registered with the flag false, whereas cluster maps
                // use true.
                _getReferenceManager().registerBean(_child, false);
                _postCreate(_child);    
            }
        }
        ConnectionReusePoolBean[] _oldVal = this._ConnectionReusePools;
        this._ConnectionReusePools = value;
        _postSet(31, _oldVal, value);
     }

    /** 
     * Creates a ConnectionReusePool with the given pool name and adds it.
     */
    public ConnectionReusePoolBean createConnectionReusePool(String value) {
        ConnectionReusePoolBeanImpl _val = new ConnectionReusePoolBeanImpl(this, -1);
        try {
            // The pool name is set before the add, so the bean carries its name when it is
            // parented and registered. Duplicate names are not checked.
            _val.setPoolName(value);
            this.addConnectionReusePool(_val);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
        return _val;
    }

    /**
     * Gets the ConnectionReusePool with the given pool name, or null if there is none.
     */
    public ConnectionReusePoolBean lookupConnectionReusePool(String poolName) { 
        // Linear scan in array order. The first pool whose name equals the argument is returned,
        // otherwise null.
        Iterator it = Arrays.asList(_ConnectionReusePools).iterator(); 
        while (it.hasNext()) { 
            ConnectionReusePoolBeanImpl bean = (ConnectionReusePoolBeanImpl)it.next(); 
            Object key = poolName;
            if (((ConnectionReusePoolBeanImpl)bean).getPoolName().equals(key)) { 
            return bean; 
            }
        }
        return null; 
    }

    /**
     * Destroys the given ConnectionReusePool
     */
    public void destroyConnectionReusePool(ConnectionReusePoolBean value) {
        try {
            // A value that could not be a child at index 31 is rejected before the search.
            this._checkIsPotentialChild(value, 31);
        
            ConnectionReusePoolBean[] _old = this.getConnectionReusePools();
            ConnectionReusePoolBean[] _new = (ConnectionReusePoolBean[]) _getHelper()._removeElement(_old, ConnectionReusePoolBean.class, value);
            // Equal lengths mean the pool was not present, and nothing else happens.
            if (_old.length == _new.length) {
               return;
            }
            _preDestroy((AbstractDescriptorBean) value);
            try {
                AbstractDescriptorBean _child = (AbstractDescriptorBean) value;
                if (_child != null) {
                    // A referenced pool throws BeanRemoveRejectedException, and the array stays as
                    // it was.
                    List _refs = _getReferenceManager().getResolvedReferences(_child);
                    if (_refs != null && _refs.size() > 0) {
                      throw new BeanRemoveRejectedException(_child, _refs);
                    }
                    _getReferenceManager().unregisterBean(_child);
                    _markDestroyed(_child);
                    // The shorter array is stored only after the pool is unregistered and marked
                    // destroyed.
                    setConnectionReusePools(_new);
                }
                return;
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                   throw new UndeclaredThrowableException(e);
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
               throw new UndeclaredThrowableException(e);
            }
        }
    }

    /**
     * Get the GloballyRoutableUri
     */
    public String getGloballyRoutableUri() {
        return _GloballyRoutableUri;
    }

    /** 
     * Returns true if the GloballyRoutableUri element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isGloballyRoutableUriInherited() {
        return false;
    }

    /** 
     * Returns true if the GloballyRoutableUri element is set in this Object ,false otherwise.
     * @return true if the GloballyRoutableUri element is set in this Object
     */
    public boolean isGloballyRoutableUriSet() {
        return _isSet(32);
    }

    /**
     * Set the GloballyRoutableUri
     */
    public  void setGloballyRoutableUri(String value)  {
        // Trimmed but not validated as a URI. The default is null.
        value = (value == null) ? null: value.trim();
        
        String _oldVal = this._GloballyRoutableUri;
        this._GloballyRoutableUri = value;
        _postSet(32, _oldVal, value);
     }

    /**
     * Get the EnableTimerAffinity
     */
    public boolean getEnableTimerAffinity() {
        return _EnableTimerAffinity;
    }

    /** 
     * Returns true if the EnableTimerAffinity element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEnableTimerAffinityInherited() {
        return false;
    }

    /** 
     * Returns true if the EnableTimerAffinity element is set in this Object ,false otherwise.
     * @return true if the EnableTimerAffinity element is set in this Object
     */
    public boolean isEnableTimerAffinitySet() {
        return _isSet(33);
    }

    /**
     * Set the EnableTimerAffinity
     */
    public  void setEnableTimerAffinity(boolean value)  {
        // No check is made. An unset flag falls back to false.
        boolean _oldVal = this._EnableTimerAffinity;
        this._EnableTimerAffinity = value;
        _postSet(33, _oldVal, value);
     }

    /**
     * Get the EnableRport
     */
    public boolean getEnableRport() {
        return _EnableRport;
    }

    /** 
     * Returns true if the EnableRport element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEnableRportInherited() {
        return false;
    }

    /** 
     * Returns true if the EnableRport element is set in this Object ,false otherwise.
     * @return true if the EnableRport element is set in this Object
     */
    public boolean isEnableRportSet() {
        return _isSet(34);
    }

    /**
     * Set the EnableRport
     */
    public  void setEnableRport(boolean value)  {
        // No check is made. An unset flag falls back to false.
        boolean _oldVal = this._EnableRport;
        this._EnableRport = value;
        _postSet(34, _oldVal, value);
     }

    /**
     * Get the ImageDumpLevel
     */
    public String getImageDumpLevel() {
        return _ImageDumpLevel;
    }

    /** 
     * Returns true if the ImageDumpLevel element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isImageDumpLevelInherited() {
        return false;
    }

    /** 
     * Returns true if the ImageDumpLevel element is set in this Object ,false otherwise.
     * @return true if the ImageDumpLevel element is set in this Object
     */
    public boolean isImageDumpLevelSet() {
        return _isSet(35);
    }

    /**
     * Set the ImageDumpLevel
     */
    public  void setImageDumpLevel(String value)  {
        // Trimmed, then limited to "basic" or "full". The default is "basic".
        value = (value == null) ? null: value.trim();
        String[] _set = {"basic", "full"};
        value = LegalChecks.checkInEnum("ImageDumpLevel", value, _set);
        String _oldVal = this._ImageDumpLevel;
        this._ImageDumpLevel = value;
        _postSet(35, _oldVal, value);
     }

    /**
     * Get the EnableContactProvisionalResponse
     */
    public boolean getEnableContactProvisionalResponse() {
        return _EnableContactProvisionalResponse;
    }

    /** 
     * Returns true if the EnableContactProvisionalResponse element is inherited by this Object ,false otherwise.
     * @return false
     */
    public boolean isEnableContactProvisionalResponseInherited() {
        return false;
    }

    /** 
     * Returns true if the EnableContactProvisionalResponse element is set in this Object ,false otherwise.
     * @return true if the EnableContactProvisionalResponse element is set in this Object
     */
    public boolean isEnableContactProvisionalResponseSet() {
        return _isSet(36);
    }

    /**
     * Set the EnableContactProvisionalResponse
     */
    public  void setEnableContactProvisionalResponse(boolean value)  {
        // No check is made. An unset flag falls back to false.
        boolean _oldVal = this._EnableContactProvisionalResponse;
        this._EnableContactProvisionalResponse = value;
        _postSet(36, _oldVal, value);
     }

    /**
     * Returns the value of the <code>Name</code> key in this <code>SipServer</code> descriptor.
     */
     
    public Object _getKey() {
        // Adds nothing to the superclass key. SchemaHelper2 marks index 2, with key element
        // "name", as the key.
        return super._getKey();
    }


    /**
     * Continue the _validate contract.  Each sub-class should call 
     * its parent's _validate method after performing its own validation
     * rules.
     *
     * @throws IllegalArgumentException if validation rules have been broken
     */
    public void _validate() throws IllegalArgumentException {
        // Adds no rules of its own. This class checks values in its setters instead (the value-set
        // checks and the server header validation).
        super._validate();
    }

    /**
     * Resets the property to its default value and marks it unset; properties
     * not owned by this class are passed to the superclass.
     */
    protected void _unSet(int propIndex) {
       // _initializeProperty returns true only for indexes 3 to 38. Example: _unSet(16) sets T1
       // back to 500 and marks it unset, while _unSet(2) is passed to the superclass.
       if (!_initializeProperty(propIndex)) {
          super._unSet(propIndex);
       } else {
          _markSet(propIndex, false);
       }
    }
    
    /**
     * This method instantiates helper class.
     * @return AbstractHelper
     */
    protected AbstractDescriptorBeanHelper _createHelper() {
        // Each bean gets its own Helper, which keeps a reference back to this bean for hashing,
        // diffing, copying and updates.
        return new Helper(this);
    }

    /**
     * Returns true if anything is set in this bean, its superclass or its
     * Extensions, Filters or Persistence.
     */
    public boolean _isAnythingSet() {
        // Beyond the superclass, only Extensions, Filters and Persistence are checked.
        // isPersistenceSet also looks inside the Persistence child.
        return super._isAnythingSet() || isExtensionsSet() || isFiltersSet() || isPersistenceSet();
    }

    /**
     * Sets the property at the given index to its default value. With -1 every
     * property is initialized, falling through all cases in turn.
     * @return true if the property belongs to this class
     */
    private boolean _initializeProperty(int idx) {
        // -1 means initialize everything. idx becomes 10, the first case label, and because
        // nothing returns or breaks while initOne is false, control falls through all 36 cases
        // down to 25.
        boolean initOne = (idx > -1);
        if (!initOne) {
            idx = 10;
        }
        try {
            switch (idx) {
            case 10:
                this._AppRouter = null;
                // In single mode each case returns right after its own assignment, so only the
                // requested property is reset.
                if (initOne) return true;
            case 8:
                // Array properties default to empty arrays, never null, so the getters and the
                // Helper's loops can use .length directly.
                this._ClusterLoadbalancerMaps = new ClusterLoadbalancerMapBean[0];
                if (initOne) return true;
            case 31:
                this._ConnectionReusePools = new ConnectionReusePoolBean[0];
                if (initOne) return true;
            case 12:
                // Must stay one of the values allowed by setDefaultBehavior.
                this._DefaultBehavior = "proxy";
                if (initOne) return true;
            case 14:
                this._DefaultServletName = null;
                if (initOne) return true;
            case 11:
                this._DomainAliasNames = new String[0];
                if (initOne) return true;
            case 36:
                this._EnableContactProvisionalResponse = false;
                if (initOne) return true;
            case 30:
                this._EnableDnsSrvLookup = false;
                if (initOne) return true;
            case 22:
                this._EnableLocalDispatch = false;
                if (initOne) return true;
            case 34:
                this._EnableRport = false;
                if (initOne) return true;
            case 33:
                this._EnableTimerAffinity = false;
                if (initOne) return true;
            case 24:
                // The only flag whose default is true.
                this._EngineCallStateCacheEnabled = true;
                if (initOne) return true;
            case 4:
                this._Extensions = new ExtensionBean[0];
                if (initOne) return true;
            case 3:
                this._Filters = new FilterBean[0];
                if (initOne) return true;
            case 32:
                this._GloballyRoutableUri = null;
                if (initOne) return true;
            case 35:
                this._ImageDumpLevel = "basic";
                if (initOne) return true;
            case 21:
                // -1 is the default value. Its meaning is not defined in this class.
                this._MaxApplicationSessionLifetime = -1;
                if (initOne) return true;
            case 7:
                this._MessageDebug = null;
                if (initOne) return true;
            case 6:
                this._Overload = null;
                if (initOne) return true;
            case 28:
                // The default Persistence is a new child created with index 28 and post-created,
                // unlike the other single children whose default is null. So _unSet(28) replaces
                // any existing child with a new one.
                this._Persistence = new PersistenceBeanImpl(this, 28);
                _postCreate((AbstractDescriptorBean) this._Persistence);
                if (initOne) return true;
            case 5:
                this._Proxy = null;
                if (initOne) return true;
            case 15:
                this._RetryAfterValue = "180";
                if (initOne) return true;
            case 23:
                this._RouteHeader = null;
                if (initOne) return true;
            case 26:
                // Must stay one of the four values allowed by setServerHeader.
                this._ServerHeader = "none";
                if (initOne) return true;
            case 27:
                // Default header text. Unlike the setter path, it is not passed through
                // Validator.validateServerHeader.
                this._ServerHeaderValue = "WebLogic SIP Server";
                if (initOne) return true;
            case 9:
                this._SipSecurity = null;
                if (initOne) return true;
            case 13:
                this._StaleSessionHandling = "error";
                if (initOne) return true;
            case 16:
                // T1 default. The Timer B, F and N defaults below equal 64 times this value: 64 ×
                // 500 = 32000.
                this._T1TimeoutInterval = 500L;
                if (initOne) return true;
            case 17:
                this._T2TimeoutInterval = 4000L;
                if (initOne) return true;
            case 18:
                this._T4TimeoutInterval = 5000L;
                if (initOne) return true;
            case 19:
                this._TimerBTimeoutInterval = 32000L;
                if (initOne) return true;
            case 20:
                this._TimerFTimeoutInterval = 32000L;
                if (initOne) return true;
            case 29:
                this._UseHeaderForm = "long";
                if (initOne) return true;
            case 37:
                this._OverloadProtection = null;
                if (initOne) return true;
            case 38:
                // 64*T1 with the default T1, as RFC 6665 gives for Timer N.
                this._TimerNTimeoutInterval = 32000L;
                if (initOne) return true;
            case 25:
                this._ReplicationEnabled = false;
                // Last case. In single mode it returns here, and in full mode the break leads to
                // the return true below.
                if (initOne) return true;
                break;
            default:
                // Reached only in single mode for an index this class does not own. The method
                // then returns false, and _unSet hands the index to the superclass.
                break;
            }
            if (!initOne) {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // The switch holds only assignments and bean creation, so a checked exception is
            // treated as impossible and rethrown as an AssertionError carrying the cause.
            throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
        }
    }

    /**
     * Per-bean helper holding a reference back to its bean. Each method handles indexes 3 to 38 by
     * name or index and hands everything else to WlssBeanImpl.Helper.
     */
    protected static class Helper extends WlssBeanImpl.Helper {
        private SipServerBeanImpl bean;          
        
        protected Helper(SipServerBeanImpl bean) {
            super(bean); this.bean = bean; 
        }

        /**
         * Cannonical <code>Names</code> for each property in this object.
         */
        public String getPropertyName(int propIndex) {
            // Index-to-name table. These names must match getPropertyIndex and the string literals
            // used in computeDiff, applyPropertyUpdate and finishCopy's exclude checks.
            switch (propIndex) {
                case 3:
                    return "Filters";
                case 4:
                    return "Extensions";
                case 5:
                    return "Proxy";
                case 6:
                    return "Overload";
                case 7:
                    return "MessageDebug";
                case 8:
                    return "ClusterLoadbalancerMaps";
                case 9:
                    return "SipSecurity";
                case 10:
                    return "AppRouter";
                case 11:
                    return "DomainAliasNames";
                case 12:
                    return "DefaultBehavior";
                case 13:
                    return "StaleSessionHandling";
                case 14:
                    return "DefaultServletName";
                case 15:
                    return "RetryAfterValue";
                case 16:
                    return "T1TimeoutInterval";
                case 17:
                    return "T2TimeoutInterval";
                case 18:
                    return "T4TimeoutInterval";
                case 19:
                    return "TimerBTimeoutInterval";
                case 20:
                    return "TimerFTimeoutInterval";
                case 21:
                    return "MaxApplicationSessionLifetime";
                case 22:
                    return "EnableLocalDispatch";
                case 23:
                    return "RouteHeader";
                case 24:
                    return "EngineCallStateCacheEnabled";
                case 25:
                    return "ReplicationEnabled";
                case 37:
                    return "OverloadProtection";
                case 38:
                    return "TimerNTimeoutInterval";
                case 26:
                    return "ServerHeader";
                case 27:
                    return "ServerHeaderValue";
                case 28:
                    return "Persistence";
                case 29:
                    return "UseHeaderForm";
                case 30:
                    return "EnableDnsSrvLookup";
                case 31:
                    return "ConnectionReusePools";
                case 32:
                    return "GloballyRoutableUri";
                case 33:
                    return "EnableTimerAffinity";
                case 34:
                    return "EnableRport";
                case 35:
                    return "ImageDumpLevel";
                case 36:
                    return "EnableContactProvisionalResponse";
                default:
                    return super.getPropertyName(propIndex);
            }
        }

        /**
         * Returns the index from the given property name
         * @param propName - The name of the property.
         * @return int
         */
        public int getPropertyIndex(String propName) {
            // A linear chain of equals checks in which an unknown name falls through to the
            // superclass. A null name throws NullPointerException at the first equals.
            if (propName.equals("AppRouter"))
                return 10;
            if (propName.equals("ClusterLoadbalancerMaps"))
                return 8;
            if (propName.equals("ConnectionReusePools"))
                return 31;
            if (propName.equals("DefaultBehavior"))
                return 12;
            if (propName.equals("DefaultServletName"))
                return 14;
            if (propName.equals("DomainAliasNames"))
                return 11;
            if (propName.equals("EnableContactProvisionalResponse"))
                return 36;
            if (propName.equals("EnableDnsSrvLookup"))
                return 30;
            if (propName.equals("EnableLocalDispatch"))
                return 22;
            if (propName.equals("EnableRport"))
                return 34;
            if (propName.equals("EnableTimerAffinity"))
                return 33;
            if (propName.equals("EngineCallStateCacheEnabled"))
                return 24;
            if (propName.equals("Extensions"))
                return 4;
            if (propName.equals("Filters"))
                return 3;
            if (propName.equals("GloballyRoutableUri"))
                return 32;
            if (propName.equals("ImageDumpLevel"))
                return 35;
            if (propName.equals("MaxApplicationSessionLifetime"))
                return 21;
            if (propName.equals("MessageDebug"))
                return 7;
            if (propName.equals("Overload"))
                return 6;
            if (propName.equals("Persistence"))
                return 28;
            if (propName.equals("Proxy"))
                return 5;
            if (propName.equals("RetryAfterValue"))
                return 15;
            if (propName.equals("RouteHeader"))
                return 23;
            if (propName.equals("ServerHeader"))
                return 26;
            if (propName.equals("ServerHeaderValue"))
                return 27;
            if (propName.equals("SipSecurity"))
                return 9;
            if (propName.equals("StaleSessionHandling"))
                return 13;
            if (propName.equals("T1TimeoutInterval"))
                return 16;
            if (propName.equals("T2TimeoutInterval"))
                return 17;
            if (propName.equals("T4TimeoutInterval"))
                return 18;
            if (propName.equals("TimerBTimeoutInterval"))
                return 19;
            if (propName.equals("TimerFTimeoutInterval"))
                return 20;
            if (propName.equals("UseHeaderForm"))
                return 29;
            if (propName.equals("ReplicationEnabled"))
                return 25;
            if (propName.equals("OverloadProtection"))
                return 37;
            if (propName.equals("TimerNTimeoutInterval"))
                return 38;
            
            return super.getPropertyIndex(propName);
        }

        /**
         * Builds one iterator over all present children in a fixed order: AppRouter, the two map
         * arrays, Extensions, Filters, then MessageDebug, Overload, OverloadProtection,
         * Persistence, Proxy, RouteHeader and SipSecurity.
         */
        public Iterator getChildren() {
            List iterators = new ArrayList();
            
            // Single children are wrapped in one-element arrays only when non-null, so absent
            // children never appear in the iteration.
            if (bean.getAppRouter() != null) {
                iterators.add(
                    new ArrayIterator(
                     new AppRouterBean[] { bean.getAppRouter() }
                    ));
            }
            // Arrays are added without a check because they are never null. An empty array
            // contributes no elements.
            iterators.add(new ArrayIterator(bean.getClusterLoadbalancerMaps()));
            iterators.add(new ArrayIterator(bean.getConnectionReusePools()));
            iterators.add(new ArrayIterator(bean.getExtensions()));
            iterators.add(new ArrayIterator(bean.getFilters()));
            if (bean.getMessageDebug() != null) {
                iterators.add(
                    new ArrayIterator(
                     new MessageDebugBean[] { bean.getMessageDebug() }
                    ));
            }
            if (bean.getOverload() != null) {
                iterators.add(
                    new ArrayIterator(
                     new OverloadBean[] { bean.getOverload() }
                    ));
            }
            if (bean.getOverloadProtection() != null) {
                iterators.add(
                    new ArrayIterator(
                     new OverloadProtectionBean[] { bean.getOverloadProtection() }
                    ));
            }
            // Persistence normally appears, since its default is a child bean rather than null.
            if (bean.getPersistence() != null) {
                iterators.add(
                    new ArrayIterator(
                     new PersistenceBean[] { bean.getPersistence() }
                    ));
            }
            if (bean.getProxy() != null) {
                iterators.add(
                    new ArrayIterator(
                     new ProxyBean[] { bean.getProxy() }
                    ));
            }
            if (bean.getRouteHeader() != null) {
                iterators.add(
                    new ArrayIterator(
                     new RouteHeaderBean[] { bean.getRouteHeader() }
                    ));
            }
            if (bean.getSipSecurity() != null) {
                iterators.add(
                    new ArrayIterator(
                     new SipSecurityBean[] { bean.getSipSecurity() }
                    ));
            }
            // CombinedIterator walks the collected iterators one after another in the order they
            // were added.
            return new CombinedIterator(iterators);
        }

        /**
         * Builds one string from the superclass hash, child hashes and every set simple value,
         * feeds its bytes to the CRC and returns the CRC value. Values that were never set add
         * nothing, so a fresh bean and a bean with only defaults hash alike.
         */
        protected long computeHashValue(CRC32 crc) {
            StringBuffer buf = new StringBuffer();
            try {
                // A zero superclass value is left out of the buffer rather than appended as "0".
                long superValue = super.computeHashValue(crc);
                if (superValue != 0) {
                    buf.append(String.valueOf(superValue));
                }
                // A null AppRouter is passed to computeChildHashValue as is, and nothing is
                // appended when the result is 0.
                long childValue = 0;childValue = computeChildHashValue(bean.getAppRouter());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                
                // Array children are combined with XOR, so order does not matter: hashes 5 and 3
                // give 6 in either order. Two children with equal hashes cancel to 0 and then
                // append nothing.
                childValue = 0;for (int i = 0; i < bean.getClusterLoadbalancerMaps().length; i++) {
                childValue ^= computeChildHashValue(bean.getClusterLoadbalancerMaps()[i]);
                }
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                
                childValue = 0;for (int i = 0; i < bean.getConnectionReusePools().length; i++) {
                childValue ^= computeChildHashValue(bean.getConnectionReusePools()[i]);
                }
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                
                // Each set simple value is prefixed with its property name. Example:
                // DefaultBehavior set to "ua" appends "DefaultBehaviorua". The name prefix keeps
                // different properties with equal values from producing the same text.
                if (bean.isDefaultBehaviorSet()) {
                    buf.append("DefaultBehavior");
                    buf.append(String.valueOf(bean.getDefaultBehavior()));
                }
                if (bean.isDefaultServletNameSet()) {
                    buf.append("DefaultServletName");
                    buf.append(String.valueOf(bean.getDefaultServletName()));
                }
                if (bean.isDomainAliasNamesSet()) {
                    buf.append("DomainAliasNames");
                    // The array printed is the one returned by ArrayUtils.copyAndSort, so
                    // {"b","a"} and {"a","b"} produce the same text.
                    buf.append(Arrays.toString(ArrayUtils.copyAndSort(bean.getDomainAliasNames())));
                }
                if (bean.isEnableContactProvisionalResponseSet()) {
                    buf.append("EnableContactProvisionalResponse");
                    buf.append(String.valueOf(bean.getEnableContactProvisionalResponse()));
                }
                if (bean.isEnableDnsSrvLookupSet()) {
                    buf.append("EnableDnsSrvLookup");
                    buf.append(String.valueOf(bean.getEnableDnsSrvLookup()));
                }
                if (bean.isEnableLocalDispatchSet()) {
                    buf.append("EnableLocalDispatch");
                    buf.append(String.valueOf(bean.getEnableLocalDispatch()));
                }
                if (bean.isEnableRportSet()) {
                    buf.append("EnableRport");
                    buf.append(String.valueOf(bean.getEnableRport()));
                }
                if (bean.isEnableTimerAffinitySet()) {
                    buf.append("EnableTimerAffinity");
                    buf.append(String.valueOf(bean.getEnableTimerAffinity()));
                }
                if (bean.isEngineCallStateCacheEnabledSet()) {
                    buf.append("EngineCallStateCacheEnabled");
                    buf.append(String.valueOf(bean.getEngineCallStateCacheEnabled()));
                }
                
                // Extensions and Filters use the same XOR folding as the map arrays.
                childValue = 0;for (int i = 0; i < bean.getExtensions().length; i++) {
                childValue ^= computeChildHashValue(bean.getExtensions()[i]);
                }
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                
                childValue = 0;for (int i = 0; i < bean.getFilters().length; i++) {
                childValue ^= computeChildHashValue(bean.getFilters()[i]);
                }
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                
                if (bean.isGloballyRoutableUriSet()) {
                    buf.append("GloballyRoutableUri");
                    buf.append(String.valueOf(bean.getGloballyRoutableUri()));
                }
                if (bean.isImageDumpLevelSet()) {
                    buf.append("ImageDumpLevel");
                    buf.append(String.valueOf(bean.getImageDumpLevel()));
                }
                if (bean.isMaxApplicationSessionLifetimeSet()) {
                    buf.append("MaxApplicationSessionLifetime");
                    buf.append(String.valueOf(bean.getMaxApplicationSessionLifetime()));
                }
                // childValue is reassigned for each single child, so a zero hash simply adds
                // nothing.
                childValue = computeChildHashValue(bean.getMessageDebug());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                childValue = computeChildHashValue(bean.getOverload());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                childValue = computeChildHashValue(bean.getOverloadProtection());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                childValue = computeChildHashValue(bean.getPersistence());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                childValue = computeChildHashValue(bean.getProxy());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                if (bean.isRetryAfterValueSet()) {
                    buf.append("RetryAfterValue");
                    buf.append(String.valueOf(bean.getRetryAfterValue()));
                }
                childValue = computeChildHashValue(bean.getRouteHeader());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                if (bean.isServerHeaderSet()) {
                    buf.append("ServerHeader");
                    buf.append(String.valueOf(bean.getServerHeader()));
                }
                if (bean.isServerHeaderValueSet()) {
                    buf.append("ServerHeaderValue");
                    buf.append(String.valueOf(bean.getServerHeaderValue()));
                }
                childValue = computeChildHashValue(bean.getSipSecurity());
                if (childValue != 0) {
                    buf.append(String.valueOf(childValue));
                }
                if (bean.isStaleSessionHandlingSet()) {
                    buf.append("StaleSessionHandling");
                    buf.append(String.valueOf(bean.getStaleSessionHandling()));
                }
                if (bean.isT1TimeoutIntervalSet()) {
                    buf.append("T1TimeoutInterval");
                    buf.append(String.valueOf(bean.getT1TimeoutInterval()));
                }
                if (bean.isT2TimeoutIntervalSet()) {
                    buf.append("T2TimeoutInterval");
                    buf.append(String.valueOf(bean.getT2TimeoutInterval()));
                }
                if (bean.isT4TimeoutIntervalSet()) {
                    buf.append("T4TimeoutInterval");
                    buf.append(String.valueOf(bean.getT4TimeoutInterval()));
                }
                if (bean.isTimerBTimeoutIntervalSet()) {
                    buf.append("TimerBTimeoutInterval");
                    buf.append(String.valueOf(bean.getTimerBTimeoutInterval()));
                }
                if (bean.isTimerFTimeoutIntervalSet()) {
                    buf.append("TimerFTimeoutInterval");
                    buf.append(String.valueOf(bean.getTimerFTimeoutInterval()));
                }
                // TimerN is included only when index 38 is marked set, like the other intervals.
                if (bean.isTimerNTimeoutIntervalSet()) {
                    buf.append("TimerNTimeoutInterval");
                    buf.append(String.valueOf(bean.getTimerNTimeoutInterval()));
                }
                if (bean.isUseHeaderFormSet()) {
                    buf.append("UseHeaderForm");
                    buf.append(String.valueOf(bean.getUseHeaderForm()));
                }
                if (bean.isReplicationEnabledSet()) {
                    buf.append("ReplicationEnabled");
                    buf.append(String.valueOf(bean.isReplicationEnabled()));
                }
                // The whole buffer goes into the CRC at once. getBytes() uses the platform default
                // charset, and the returned value is the CRC's value after that update.
                crc.update(buf.toString().getBytes());
                return crc.getValue();
            } catch (Exception e) {
                // Any exception during hashing, checked or unchecked, becomes an AssertionError
                // with the cause attached.
                throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
            }
        }

        /**
         * Compares this bean with another SipServerBeanImpl property by property, after the
         * superclass's own comparison. A cast failure, like any exception here, ends in the
         * AssertionError below.
         */
        protected void computeDiff(AbstractDescriptorBean abstractThat) {
            try {
                super.computeDiff(abstractThat);
                SipServerBeanImpl that = (SipServerBeanImpl) abstractThat;
                // Single children and the two map arrays use computeChildDiff, while simple values
                // use computeDiff with a per-property boolean.
                computeChildDiff("AppRouter", bean.getAppRouter(), that.getAppRouter(), false);
                computeChildDiff("ClusterLoadbalancerMaps", bean.getClusterLoadbalancerMaps(), that.getClusterLoadbalancerMaps(), false);
                computeChildDiff("ConnectionReusePools", bean.getConnectionReusePools(), that.getConnectionReusePools(), false);
                computeDiff("DefaultBehavior", bean.getDefaultBehavior(), that.getDefaultBehavior(), false);
                computeDiff("DefaultServletName", bean.getDefaultServletName(), that.getDefaultServletName(), false);
                computeDiff("DomainAliasNames", bean.getDomainAliasNames(), that.getDomainAliasNames(), true);
                computeDiff("EnableContactProvisionalResponse", bean.getEnableContactProvisionalResponse(), that.getEnableContactProvisionalResponse(), true);
                computeDiff("EnableDnsSrvLookup", bean.getEnableDnsSrvLookup(), that.getEnableDnsSrvLookup(), true);
                computeDiff("EnableLocalDispatch", bean.getEnableLocalDispatch(), that.getEnableLocalDispatch(), false);
                computeDiff("EnableRport", bean.getEnableRport(), that.getEnableRport(), true);
                computeDiff("EnableTimerAffinity", bean.getEnableTimerAffinity(), that.getEnableTimerAffinity(), true);
                computeDiff("EngineCallStateCacheEnabled", bean.getEngineCallStateCacheEnabled(), that.getEngineCallStateCacheEnabled(), false);
                // Extensions, Filters and Persistence go through computeSubDiff. These three are
                // also the ones _isAnythingSet checks and whose setters skip reference
                // registration.
                computeSubDiff("Extensions", bean.getExtensions(), that.getExtensions());
                computeSubDiff("Filters", bean.getFilters(), that.getFilters());
                computeDiff("GloballyRoutableUri", bean.getGloballyRoutableUri(), that.getGloballyRoutableUri(), false);
                computeDiff("ImageDumpLevel", bean.getImageDumpLevel(), that.getImageDumpLevel(), true);
                computeDiff("MaxApplicationSessionLifetime", bean.getMaxApplicationSessionLifetime(), that.getMaxApplicationSessionLifetime(), false);
                computeChildDiff("MessageDebug", bean.getMessageDebug(), that.getMessageDebug(), false);
                computeChildDiff("Overload", bean.getOverload(), that.getOverload(), false);
                computeChildDiff("OverloadProtection", bean.getOverloadProtection(), that.getOverloadProtection(), false);
                computeSubDiff("Persistence", bean.getPersistence(), that.getPersistence());
                computeChildDiff("Proxy", bean.getProxy(), that.getProxy(), false);
                computeDiff("RetryAfterValue", bean.getRetryAfterValue(), that.getRetryAfterValue(), false);
                computeChildDiff("RouteHeader", bean.getRouteHeader(), that.getRouteHeader(), false);
                computeDiff("ServerHeader", bean.getServerHeader(), that.getServerHeader(), true);
                computeDiff("ServerHeaderValue", bean.getServerHeaderValue(), that.getServerHeaderValue(), true);
                computeChildDiff("SipSecurity", bean.getSipSecurity(), that.getSipSecurity(), false);
                computeDiff("StaleSessionHandling", bean.getStaleSessionHandling(), that.getStaleSessionHandling(), true);
                computeDiff("T1TimeoutInterval", bean.getT1TimeoutInterval(), that.getT1TimeoutInterval(), false);
                computeDiff("T2TimeoutInterval", bean.getT2TimeoutInterval(), that.getT2TimeoutInterval(), false);
                computeDiff("T4TimeoutInterval", bean.getT4TimeoutInterval(), that.getT4TimeoutInterval(), false);
                computeDiff("TimerBTimeoutInterval", bean.getTimerBTimeoutInterval(), that.getTimerBTimeoutInterval(), false);
                computeDiff("TimerFTimeoutInterval", bean.getTimerFTimeoutInterval(), that.getTimerFTimeoutInterval(), false);
                // TimerN is compared like the other interval properties.
                computeDiff("TimerNTimeoutInterval", bean.getTimerNTimeoutInterval(), that.getTimerNTimeoutInterval(), false);
                computeDiff("UseHeaderForm", bean.getUseHeaderForm(), that.getUseHeaderForm(), true);
                computeDiff("ReplicationEnabled", bean.isReplicationEnabled(), that.isReplicationEnabled(), false);
            } catch (Exception e) {
                throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
            }
        }

        /**
         * Applies one property change from a proposed bean onto the live original bean. Single
         * children are copied in or destroyed, array elements are copied in or removed, and simple
         * values are set from the proposed bean. Unknown names go to the superclass.
         */
        protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
            try {
                SipServerBeanImpl original = (SipServerBeanImpl) event.getSourceBean();
                SipServerBeanImpl proposed = (SipServerBeanImpl) event.getProposedBean();
                String prop = update.getPropertyName();
                // update type 2 adds a bean, 3 removes one
                int type = update.getUpdateType();
                // Derived updates are skipped before any property is touched.
                if (update.isDerivedUpdate()) return;
                if (prop.equals("AppRouter")) {
                    if (type == 2) {
                        // A copy of the proposed child is set, so the original tree never shares a
                        // bean with the proposed one. setAppRouter still refuses if the original
                        // holds a different AppRouter.
                        original.setAppRouter((AppRouterBean) createCopy((AbstractDescriptorBean) proposed.getAppRouter()));
                    } else if (type == 3) {
                        // _destroySingleton is given the property name and the original's current
                        // AppRouter.
                        original._destroySingleton("AppRouter", original.getAppRouter());
                    } else throw new AssertionError("Invalid type: " + type);
                    // After either branch, index 10 is unset only when the update is marked as an
                    // unset.
                    original._conditionalUnset(update.isUnsetUpdate(),10);
                } else if (prop.equals("ClusterLoadbalancerMaps")) {
                    if (type == 2) {
                        // The added object inside the update is replaced by its copy, so the bean
                        // later reported as added is the one that now lives in the original.
                        update.resetAddedObject(createCopy((AbstractDescriptorBean) update.getAddedObject()));
                        original.addClusterLoadbalancerMap((ClusterLoadbalancerMapBean)update.getAddedObject());
                    } else if (type == 3) {
                        // Removal uses the original's remove method, which for maps means destroy
                        // with its reference check.
                        original.removeClusterLoadbalancerMap((ClusterLoadbalancerMapBean)update.getRemovedObject());
                    } else throw new AssertionError("Invalid type: " + type);
                    // Unset is considered only when no maps remain. Removing one of two maps
                    // leaves the property set.
                    if (original.getClusterLoadbalancerMaps() == null || original.getClusterLoadbalancerMaps().length == 0)
                    original._conditionalUnset(update.isUnsetUpdate(),8);
                } else if (prop.equals("ConnectionReusePools")) {
                    if (type == 2) {
                        update.resetAddedObject(createCopy((AbstractDescriptorBean) update.getAddedObject()));
                        original.addConnectionReusePool((ConnectionReusePoolBean)update.getAddedObject());
                    } else if (type == 3) {
                        original.removeConnectionReusePool((ConnectionReusePoolBean)update.getRemovedObject());
                    } else throw new AssertionError("Invalid type: " + type);
                    // As with the maps, the pool property is unset only once the array is empty.
                    if (original.getConnectionReusePools() == null || original.getConnectionReusePools().length == 0)
                    original._conditionalUnset(update.isUnsetUpdate(),31);
                } else if (prop.equals("DefaultBehavior")) {

                    
                        // Simple properties ignore the update type and copy the proposed value
                        // through the normal setter, so trimming and value-set checks run again on
                        // the original.
                        original.setDefaultBehavior(proposed.getDefaultBehavior());
    
                    original._conditionalUnset(update.isUnsetUpdate(),12);
                } else if (prop.equals("DefaultServletName")) {

                    
                        original.setDefaultServletName(proposed.getDefaultServletName());
    
                    original._conditionalUnset(update.isUnsetUpdate(),14);
                } else if (prop.equals("DomainAliasNames")) {

                    
                        original.setDomainAliasNames(proposed.getDomainAliasNames());
    
                    original._conditionalUnset(update.isUnsetUpdate(),11);
                } else if (prop.equals("EnableContactProvisionalResponse")) {

                    
                        original.setEnableContactProvisionalResponse(proposed.getEnableContactProvisionalResponse());
    
                    original._conditionalUnset(update.isUnsetUpdate(),36);
                } else if (prop.equals("EnableDnsSrvLookup")) {

                    
                        original.setEnableDnsSrvLookup(proposed.getEnableDnsSrvLookup());
    
                    original._conditionalUnset(update.isUnsetUpdate(),30);
                } else if (prop.equals("EnableLocalDispatch")) {

                    
                        original.setEnableLocalDispatch(proposed.getEnableLocalDispatch());
    
                    original._conditionalUnset(update.isUnsetUpdate(),22);
                } else if (prop.equals("EnableRport")) {

                    
                        original.setEnableRport(proposed.getEnableRport());
    
                    original._conditionalUnset(update.isUnsetUpdate(),34);
                } else if (prop.equals("EnableTimerAffinity")) {

                    
                        original.setEnableTimerAffinity(proposed.getEnableTimerAffinity());
    
                    original._conditionalUnset(update.isUnsetUpdate(),33);
                } else if (prop.equals("EngineCallStateCacheEnabled")) {

                    
                        original.setEngineCallStateCacheEnabled(proposed.getEngineCallStateCacheEnabled());
    
                    original._conditionalUnset(update.isUnsetUpdate(),24);
                } else if (prop.equals("Extensions")) {
                    if (type == 2) {
                        update.resetAddedObject(createCopy((AbstractDescriptorBean) update.getAddedObject()));
                        original.addExtension((ExtensionBean)update.getAddedObject());
                    } else if (type == 3) {
                        original.removeExtension((ExtensionBean)update.getRemovedObject());
                    } else throw new AssertionError("Invalid type: " + type);
                    // Extensions follow the array pattern: copy on add, remove via
                    // removeExtension, and conditional unset only when the array is empty.
                    if (original.getExtensions() == null || original.getExtensions().length == 0)
                    original._conditionalUnset(update.isUnsetUpdate(),4);
                } else if (prop.equals("Filters")) {
                    if (type == 2) {
                        update.resetAddedObject(createCopy((AbstractDescriptorBean) update.getAddedObject()));
                        original.addFilter((FilterBean)update.getAddedObject());
                    } else if (type == 3) {
                        original.removeFilter((FilterBean)update.getRemovedObject());
                    } else throw new AssertionError("Invalid type: " + type);
                    if (original.getFilters() == null || original.getFilters().length == 0)
                    original._conditionalUnset(update.isUnsetUpdate(),3);
                } else if (prop.equals("GloballyRoutableUri")) {

                    
                        original.setGloballyRoutableUri(proposed.getGloballyRoutableUri());
    
                    original._conditionalUnset(update.isUnsetUpdate(),32);
                } else if (prop.equals("ImageDumpLevel")) {

                    
                        original.setImageDumpLevel(proposed.getImageDumpLevel());
    
                    original._conditionalUnset(update.isUnsetUpdate(),35);
                } else if (prop.equals("MaxApplicationSessionLifetime")) {

                    
                        original.setMaxApplicationSessionLifetime(proposed.getMaxApplicationSessionLifetime());
    
                    original._conditionalUnset(update.isUnsetUpdate(),21);
                } else if (prop.equals("MessageDebug")) {
                    if (type == 2) {
                        original.setMessageDebug((MessageDebugBean) createCopy((AbstractDescriptorBean) proposed.getMessageDebug()));
                    } else if (type == 3) {
                        original._destroySingleton("MessageDebug", original.getMessageDebug());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),7);
                } else if (prop.equals("Overload")) {
                    if (type == 2) {
                        original.setOverload((OverloadBean) createCopy((AbstractDescriptorBean) proposed.getOverload()));
                    } else if (type == 3) {
                        original._destroySingleton("Overload", original.getOverload());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),6);
                } else if (prop.equals("OverloadProtection")) {
                    if (type == 2) {
                        original.setOverloadProtection((OverloadProtectionBean) createCopy((AbstractDescriptorBean) proposed.getOverloadProtection()));
                    } else if (type == 3) {
                        original._destroySingleton("OverloadProtection", original.getOverloadProtection());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),37);
                } else if (prop.equals("TimerNTimeoutInterval")) {
                    // Same pattern as the other simple values: the setter followed by a
                    // conditional unset of index 38.
                    original.setTimerNTimeoutInterval(proposed.getTimerNTimeoutInterval());
                    original._conditionalUnset(update.isUnsetUpdate(),38);
                } else if (prop.equals("Persistence")) {
                    if (type == 2) {
                        // Adding Persistence calls setPersistence, which has no single-instance
                        // check, so the copy replaces the existing child directly.
                        original.setPersistence((PersistenceBean) createCopy((AbstractDescriptorBean) proposed.getPersistence()));
                    } else if (type == 3) {
                        original._destroySingleton("Persistence", original.getPersistence());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),28);
                } else if (prop.equals("Proxy")) {
                    if (type == 2) {
                        original.setProxy((ProxyBean) createCopy((AbstractDescriptorBean) proposed.getProxy()));
                    } else if (type == 3) {
                        original._destroySingleton("Proxy", original.getProxy());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),5);
                } else if (prop.equals("RetryAfterValue")) {

                    
                        original.setRetryAfterValue(proposed.getRetryAfterValue());
    
                    original._conditionalUnset(update.isUnsetUpdate(),15);
                } else if (prop.equals("RouteHeader")) {
                    if (type == 2) {
                        original.setRouteHeader((RouteHeaderBean) createCopy((AbstractDescriptorBean) proposed.getRouteHeader()));
                    } else if (type == 3) {
                        original._destroySingleton("RouteHeader", original.getRouteHeader());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),23);
                } else if (prop.equals("ServerHeader")) {

                    
                        original.setServerHeader(proposed.getServerHeader());
    
                    original._conditionalUnset(update.isUnsetUpdate(),26);
                } else if (prop.equals("ServerHeaderValue")) {

                    
                        original.setServerHeaderValue(proposed.getServerHeaderValue());
    
                    original._conditionalUnset(update.isUnsetUpdate(),27);
                } else if (prop.equals("SipSecurity")) {
                    if (type == 2) {
                        original.setSipSecurity((SipSecurityBean) createCopy((AbstractDescriptorBean) proposed.getSipSecurity()));
                    } else if (type == 3) {
                        original._destroySingleton("SipSecurity", original.getSipSecurity());
                    } else throw new AssertionError("Invalid type: " + type);
                    original._conditionalUnset(update.isUnsetUpdate(),9);
                } else if (prop.equals("StaleSessionHandling")) {

                    
                        original.setStaleSessionHandling(proposed.getStaleSessionHandling());
    
                    original._conditionalUnset(update.isUnsetUpdate(),13);
                } else if (prop.equals("T1TimeoutInterval")) {

                    
                        original.setT1TimeoutInterval(proposed.getT1TimeoutInterval());
    
                    original._conditionalUnset(update.isUnsetUpdate(),16);
                } else if (prop.equals("T2TimeoutInterval")) {

                    
                        original.setT2TimeoutInterval(proposed.getT2TimeoutInterval());
    
                    original._conditionalUnset(update.isUnsetUpdate(),17);
                } else if (prop.equals("T4TimeoutInterval")) {

                    
                        original.setT4TimeoutInterval(proposed.getT4TimeoutInterval());
    
                    original._conditionalUnset(update.isUnsetUpdate(),18);
                } else if (prop.equals("TimerBTimeoutInterval")) {

                    
                        original.setTimerBTimeoutInterval(proposed.getTimerBTimeoutInterval());
    
                    original._conditionalUnset(update.isUnsetUpdate(),19);
                } else if (prop.equals("TimerFTimeoutInterval")) {

                    
                        original.setTimerFTimeoutInterval(proposed.getTimerFTimeoutInterval());
    
                    original._conditionalUnset(update.isUnsetUpdate(),20);
                } else if (prop.equals("UseHeaderForm")) {

                    
                        original.setUseHeaderForm(proposed.getUseHeaderForm());
    
                    original._conditionalUnset(update.isUnsetUpdate(),29);
                } else if (prop.equals("ReplicationEnabled")) {

                    
                        // setReplicationEnabled declares a checked exception, which would be
                        // caught below and become an AssertionError.
                        original.setReplicationEnabled(proposed.isReplicationEnabled());
                        original._conditionalUnset(update.isUnsetUpdate(),25);
                } else super.applyPropertyUpdate(event, update);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Runtime exceptions propagate unchanged, and checked ones become an
                // AssertionError with the cause.
                throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
            }
        }

        /**
         * The bean passed in, despite its parameter name, is the copy being filled, and this.bean
         * is the source. Only properties that are set on the source and not listed in excludeProps
         * are copied.
         */
        protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean abstractOriginal,boolean includeObsolete,List excludeProps) {
            try {
                SipServerBeanImpl copy = (SipServerBeanImpl) abstractOriginal;
                // The superclass fills its own properties first, then this class's properties
                // follow.
                super.finishCopy(copy, includeObsolete, excludeProps);
                
                // Child properties also require the copy not to have index 10 set already, so a
                // child copied earlier is not replaced.
                if ((excludeProps == null || !excludeProps.contains("AppRouter"))&& this.bean.isAppRouterSet() && !copy._isSet(10)) {
                    Object o = bean.getAppRouter();
                    // The copy is cleared first because setAppRouter refuses a different non-null
                    // bean while one is present.
                    copy.setAppRouter(null);
                    copy.setAppRouter(o==null?null:(AppRouterBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                
                if ((excludeProps == null || !excludeProps.contains("ClusterLoadbalancerMaps"))&& this.bean.isClusterLoadbalancerMapsSet() && !copy._isSet(8)) {
                    ClusterLoadbalancerMapBean[] oldClusterLoadbalancerMaps = this.bean.getClusterLoadbalancerMaps();
                    ClusterLoadbalancerMapBean[] newClusterLoadbalancerMaps = new ClusterLoadbalancerMapBean[oldClusterLoadbalancerMaps.length];
                    // Each map is deep-copied with createCopy, so source and copy share no child
                    // beans. An empty source array gives an empty copy.
                    for (int i = 0; i < newClusterLoadbalancerMaps.length; i++) {
                    newClusterLoadbalancerMaps[i] = (ClusterLoadbalancerMapBean) ((ClusterLoadbalancerMapBean) createCopy((AbstractDescriptorBean) oldClusterLoadbalancerMaps[i], includeObsolete));
                    }
                    copy.setClusterLoadbalancerMaps(newClusterLoadbalancerMaps);
                }
                
                if ((excludeProps == null || !excludeProps.contains("ConnectionReusePools"))&& this.bean.isConnectionReusePoolsSet() && !copy._isSet(31)) {
                    ConnectionReusePoolBean[] oldConnectionReusePools = this.bean.getConnectionReusePools();
                    ConnectionReusePoolBean[] newConnectionReusePools = new ConnectionReusePoolBean[oldConnectionReusePools.length];
                    for (int i = 0; i < newConnectionReusePools.length; i++) {
                    newConnectionReusePools[i] = (ConnectionReusePoolBean) ((ConnectionReusePoolBean) createCopy((AbstractDescriptorBean) oldConnectionReusePools[i], includeObsolete));
                    }
                    copy.setConnectionReusePools(newConnectionReusePools);
                }
                // Simple values are copied through the setters, so trimming and value-set checks
                // run again on the copy.
                if ((excludeProps == null || !excludeProps.contains("DefaultBehavior")) && this.bean.isDefaultBehaviorSet())
                copy.setDefaultBehavior(this.bean.getDefaultBehavior());
                if ((excludeProps == null || !excludeProps.contains("DefaultServletName")) && this.bean.isDefaultServletNameSet())
                copy.setDefaultServletName(this.bean.getDefaultServletName());
                if ((excludeProps == null || !excludeProps.contains("DomainAliasNames")) && this.bean.isDomainAliasNamesSet()) {
                    Object o = bean.getDomainAliasNames();
                    // The alias array is cloned, so later edits to the copy's array do not reach
                    // the source.
                    copy.setDomainAliasNames( o==null ? null:(String[])((String[])o).clone());
                }
                if ((excludeProps == null || !excludeProps.contains("EnableContactProvisionalResponse")) && this.bean.isEnableContactProvisionalResponseSet())
                copy.setEnableContactProvisionalResponse(this.bean.getEnableContactProvisionalResponse());
                if ((excludeProps == null || !excludeProps.contains("EnableDnsSrvLookup")) && this.bean.isEnableDnsSrvLookupSet())
                copy.setEnableDnsSrvLookup(this.bean.getEnableDnsSrvLookup());
                if ((excludeProps == null || !excludeProps.contains("EnableLocalDispatch")) && this.bean.isEnableLocalDispatchSet())
                copy.setEnableLocalDispatch(this.bean.getEnableLocalDispatch());
                if ((excludeProps == null || !excludeProps.contains("EnableRport")) && this.bean.isEnableRportSet())
                copy.setEnableRport(this.bean.getEnableRport());
                if ((excludeProps == null || !excludeProps.contains("EnableTimerAffinity")) && this.bean.isEnableTimerAffinitySet())
                copy.setEnableTimerAffinity(this.bean.getEnableTimerAffinity());
                if ((excludeProps == null || !excludeProps.contains("EngineCallStateCacheEnabled")) && this.bean.isEngineCallStateCacheEnabledSet())
                copy.setEngineCallStateCacheEnabled(this.bean.getEngineCallStateCacheEnabled());
                
                // Extensions are deep-copied element by element, like the map arrays.
                if ((excludeProps == null || !excludeProps.contains("Extensions"))&& this.bean.isExtensionsSet() && !copy._isSet(4)) {
                    ExtensionBean[] oldExtensions = this.bean.getExtensions();
                    ExtensionBean[] newExtensions = new ExtensionBean[oldExtensions.length];
                    for (int i = 0; i < newExtensions.length; i++) {
                    newExtensions[i] = (ExtensionBean) ((ExtensionBean) createCopy((AbstractDescriptorBean) oldExtensions[i], includeObsolete));
                    }
                    copy.setExtensions(newExtensions);
                }
                
                if ((excludeProps == null || !excludeProps.contains("Filters"))&& this.bean.isFiltersSet() && !copy._isSet(3)) {
                    FilterBean[] oldFilters = this.bean.getFilters();
                    FilterBean[] newFilters = new FilterBean[oldFilters.length];
                    for (int i = 0; i < newFilters.length; i++) {
                    newFilters[i] = (FilterBean) ((FilterBean) createCopy((AbstractDescriptorBean) oldFilters[i], includeObsolete));
                    }
                    copy.setFilters(newFilters);
                }
                if ((excludeProps == null || !excludeProps.contains("GloballyRoutableUri")) && this.bean.isGloballyRoutableUriSet())
                copy.setGloballyRoutableUri(this.bean.getGloballyRoutableUri());
                if ((excludeProps == null || !excludeProps.contains("ImageDumpLevel")) && this.bean.isImageDumpLevelSet())
                copy.setImageDumpLevel(this.bean.getImageDumpLevel());
                if ((excludeProps == null || !excludeProps.contains("MaxApplicationSessionLifetime")) && this.bean.isMaxApplicationSessionLifetimeSet())
                copy.setMaxApplicationSessionLifetime(this.bean.getMaxApplicationSessionLifetime());
                
                // MessageDebug is cleared on the copy and then given a deep copy, which avoids the
                // setter's single-instance refusal.
                if ((excludeProps == null || !excludeProps.contains("MessageDebug")) && this.bean.isMessageDebugSet()&& !copy._isSet(7)) {
                    Object o = bean.getMessageDebug();
                    copy.setMessageDebug(null);
                    copy.setMessageDebug(o==null?null:(MessageDebugBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                
                if ((excludeProps == null || !excludeProps.contains("Overload")) && this.bean.isOverloadSet()&& !copy._isSet(6)) {
                    Object o = bean.getOverload();
                    copy.setOverload(null);
                    copy.setOverload(o==null?null:(OverloadBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }

                if ((excludeProps == null || !excludeProps.contains("OverloadProtection")) && this.bean.isOverloadProtectionSet()&& !copy._isSet(37)) {
                    Object o = bean.getOverloadProtection();
                    copy.setOverloadProtection(null);
                    copy.setOverloadProtection(o==null?null:(OverloadProtectionBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                
                if ((excludeProps == null || !excludeProps.contains("Persistence")) && this.bean.isPersistenceSet()&& !copy._isSet(28)) {
                    Object o = bean.getPersistence();
                    // setPersistence(null) comes first, then the deep copy. A copy built by the
                    // constructors already holds a default Persistence child.
                    copy.setPersistence(null);
                    copy.setPersistence(o==null?null:(PersistenceBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                
                if ((excludeProps == null || !excludeProps.contains("Proxy")) && this.bean.isProxySet()&& !copy._isSet(5)) {
                    Object o = bean.getProxy();
                    copy.setProxy(null);
                    copy.setProxy(o==null?null:(ProxyBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                if ((excludeProps == null || !excludeProps.contains("RetryAfterValue")) && this.bean.isRetryAfterValueSet())
                copy.setRetryAfterValue(this.bean.getRetryAfterValue());
                
                if ((excludeProps == null || !excludeProps.contains("RouteHeader")) && this.bean.isRouteHeaderSet()&& !copy._isSet(23)) {
                    Object o = bean.getRouteHeader();
                    copy.setRouteHeader(null);
                    copy.setRouteHeader(o==null?null:(RouteHeaderBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                if ((excludeProps == null || !excludeProps.contains("ServerHeader")) && this.bean.isServerHeaderSet())
                copy.setServerHeader(this.bean.getServerHeader());
                if ((excludeProps == null || !excludeProps.contains("ServerHeaderValue")) && this.bean.isServerHeaderValueSet())
                copy.setServerHeaderValue(this.bean.getServerHeaderValue());
                
                if ((excludeProps == null || !excludeProps.contains("SipSecurity")) && this.bean.isSipSecuritySet()&& !copy._isSet(9)) {
                    Object o = bean.getSipSecurity();
                    copy.setSipSecurity(null);
                    copy.setSipSecurity(o==null?null:(SipSecurityBean) createCopy((AbstractDescriptorBean) o, includeObsolete));
                }
                if ((excludeProps == null || !excludeProps.contains("StaleSessionHandling")) && this.bean.isStaleSessionHandlingSet())
                copy.setStaleSessionHandling(this.bean.getStaleSessionHandling());
                if ((excludeProps == null || !excludeProps.contains("T1TimeoutInterval")) && this.bean.isT1TimeoutIntervalSet())
                copy.setT1TimeoutInterval(this.bean.getT1TimeoutInterval());
                if ((excludeProps == null || !excludeProps.contains("T2TimeoutInterval")) && this.bean.isT2TimeoutIntervalSet())
                copy.setT2TimeoutInterval(this.bean.getT2TimeoutInterval());
                if ((excludeProps == null || !excludeProps.contains("T4TimeoutInterval")) && this.bean.isT4TimeoutIntervalSet())
                copy.setT4TimeoutInterval(this.bean.getT4TimeoutInterval());
                if ((excludeProps == null || !excludeProps.contains("TimerBTimeoutInterval")) && this.bean.isTimerBTimeoutIntervalSet())
                copy.setTimerBTimeoutInterval(this.bean.getTimerBTimeoutInterval());
                if ((excludeProps == null || !excludeProps.contains("TimerFTimeoutInterval")) && this.bean.isTimerFTimeoutIntervalSet())
                copy.setTimerFTimeoutInterval(this.bean.getTimerFTimeoutInterval());
                // TimerN is copied only when set on the source, like the other intervals.
                if ((excludeProps == null || !excludeProps.contains("TimerNTimeoutInterval")) && this.bean.isTimerNTimeoutIntervalSet())
                copy.setTimerNTimeoutInterval(this.bean.getTimerNTimeoutInterval());
                if ((excludeProps == null || !excludeProps.contains("UseHeaderForm")) && this.bean.isUseHeaderFormSet())
                copy.setUseHeaderForm(this.bean.getUseHeaderForm());
                if ((excludeProps == null || !excludeProps.contains("ReplicationEnabled")) && this.bean.isReplicationEnabledSet())
                copy.setReplicationEnabled(this.bean.isReplicationEnabled());
                // The same object that was passed in is returned, now filled.
                return copy;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
            }
        }

        /**
         * Runs the superclass walk, then repeats it for every child property in a fixed order.
         * Single children are passed even when null.
         */
        protected void inferSubTree(Class clazz,Object annotation) {
            super.inferSubTree(clazz,annotation);
            inferSubTree(bean.getAppRouter(),clazz,annotation);
            inferSubTree(bean.getClusterLoadbalancerMaps(),clazz,annotation);
            inferSubTree(bean.getConnectionReusePools(),clazz,annotation);
            inferSubTree(bean.getExtensions(),clazz,annotation);
            inferSubTree(bean.getFilters(),clazz,annotation);
            inferSubTree(bean.getMessageDebug(),clazz,annotation);
            inferSubTree(bean.getOverload(),clazz,annotation);
            inferSubTree(bean.getOverloadProtection(),clazz,annotation);
            inferSubTree(bean.getPersistence(),clazz,annotation);
            inferSubTree(bean.getProxy(),clazz,annotation);
            inferSubTree(bean.getRouteHeader(),clazz,annotation);
            inferSubTree(bean.getSipSecurity(),clazz,annotation);
        }
    }


    /**
     * This bean provides no Munger schema helper; {@link #_getSchemaHelper2()} is used instead.
     * @return null
     */
    @Override
    public Munger.SchemaHelper _getSchemaHelper() {
    	// Callers use _getSchemaHelper2 instead.
    	return null;
    }       
        
    /**
     * The schema's element name for the property that
     * corresponds to the passed-in propIndex
     * @return String
     * @param propIndex int
     */
    @Override
    public String _getElementName(int propIndex) {
        // Element names come from the shared SchemaHelper2's getElementName table.
        return this._getSchemaHelper2().getElementName(propIndex);
    }
        
    /**
     * The schema's namespace.
     * @return String
     */
    @Override
    protected String getTargetNamespace() {
        // A fixed namespace string, the same for every instance.
        return "http://www.bea.com/ns/wlcp/wlss/300";
    }

    /**
     * Returns the shared <code>SchemaHelper2</code> describing this
     * <code>DescriptorBean</code>'s schema, creating it on first use.
     *
     * @return SchemaHelper2
     */
    @Override
    public SchemaHelper _getSchemaHelper2() {
        // The first call creates the shared helper, and later calls return the same instance.
        if (_schemaHelper == null) {
            _schemaHelper = new SchemaHelper2();
        }
        return (SchemaHelper2)_schemaHelper;
    }

    /**
     * Maps between property indexes and XML element names for the "sip-server" element. It also
     * reports which properties are arrays, beans or keys, and supplies the child schema helpers.
     * Its tables must stay in step with the index numbers used throughout the bean.
     */
    @SuppressWarnings({"unchecked"})

    public static class SchemaHelper2 extends WlssBeanImpl.SchemaHelper2
        implements SchemaHelper
    {

        public int getPropertyIndex(String elementName) {
            // Switches on name length first, so at most a few equals calls run. Example: "proxy"
            // has length 5 and returns 5, and "timern-timeout-interval" has length 23 and returns
            // 38.
            switch (elementName.length()) {
            case 5:
                if (elementName.equals("proxy")) {
                    return 5;
                }
                break;
            case 6:
                // Array properties use the singular element name: "filter" maps to Filters at
                // index 3, since each element appears once per entry.
                if (elementName.equals("filter")) {
                    return 3;
                }
                break;
            case 8:
                if (elementName.equals("overload")) {
                    return 6;
                }
                break;
            case 9:
                if (elementName.equals("extension")) {
                    return 4;
                }
                break;
            case 10:
                if (elementName.equals("app-router")) {
                    return 10;
                }
                break;
            case 11:
                if (elementName.equals("persistence")) {
                    return 28;
                }
                break;
            case 12:
                // Three names share length 12. Each is checked in turn, and a name with no match
                // breaks out to the superclass.
                if (elementName.equals("enable-rport")) {
                    return 34;
                }
                else if (elementName.equals("route-header")) {
                    return 23;
                }
                else if (elementName.equals("sip-security")) {
                    return 9;
                }
                break;
            case 13:
                if (elementName.equals("message-debug")) {
                    return 7;
                }
                else if (elementName.equals("server-header")) {
                    return 26;
                }
                break;
            case 15:
                if (elementName.equals("use-header-form")) {
                    return 29;
                }
                break;
            case 16:
                if (elementName.equals("default-behavior")) {
                    return 12;
                }
                else if (elementName.equals("image-dump-level")) {
                    return 35;
                }
                break;
            case 17:
                if (elementName.equals("domain-alias-name")) {
                    return 11;
                }
                else if (elementName.equals("retry-after-value")) {
                    return 15;
                }
                break;
            case 19:
                // Six names of length 19 are tried here, including "overload-protection" at index
                // 37.
                if (elementName.equals("server-header-value")) {
                    return 27;
                }
                else if (elementName.equals("t1-timeout-interval")) {
                    return 16;
                }
                else if (elementName.equals("t2-timeout-interval")) {
                    return 17;
                }
                else if (elementName.equals("t4-timeout-interval")) {
                    return 18;
                }
                else if (elementName.equals("replication-enabled")) {
                    return 25;
                }
                else if (elementName.equals("overload-protection")) {
                    return 37;
                }
                break;
            case 20:
                if (elementName.equals("default-servlet-name")) {
                    return 14;
                }
                break;
            case 21:
                // Five names of length 21 share this case, among them the singular
                // "connection-reuse-pool" for the pools array.
                if (elementName.equals("connection-reuse-pool")) {
                    return 31;
                }
                else if (elementName.equals("enable-dns-srv-lookup")) {
                    return 30;
                }
                else if (elementName.equals("enable-local-dispatch")) {
                    return 22;
                }
                else if (elementName.equals("enable-timer-affinity")) {
                    return 33;
                }
                else if (elementName.equals("globally-routable-uri")) {
                    return 32;
                }
                break;
            case 22:
                if (elementName.equals("stale-session-handling")) {
                    return 13;
                }
                break;
            case 23:
                // Timer names without a hyphen after "timer" ("timerb", "timerf", "timern") all
                // have length 23.
                if (elementName.equals("timerb-timeout-interval")) {
                    return 19;
                }
                else if (elementName.equals("timerf-timeout-interval")) {
                    return 20;
                }
                else if (elementName.equals("timern-timeout-interval")) {
                    return 38;
                }
                break;
            case 24:
                if (elementName.equals("cluster-loadbalancer-map")) {
                    return 8;
                }
                break;
            case 31:
                if (elementName.equals("engine-call-state-cache-enabled")) {
                    return 24;
                }
                break;
            case 32:
                if (elementName.equals("max-application-session-lifetime")) {
                    return 21;
                }
                break;
            case 35:
                if (elementName.equals("enable-contact-provisional-response")) {
                    return 36;
                }
                break;
            }
    
            // Names not matched above, including names whose length has no case, are looked up by
            // the superclass.
            return super.getPropertyIndex(elementName);
        }



        // Returns a new child schema helper on each call for the 12 bean-valued indexes, the same
        // set that isBean lists.
        public SchemaHelper getSchemaHelper(int propIndex) {
            switch (propIndex) {
            case 3: return new FilterBeanImpl.SchemaHelper2();
            case 4: return new ExtensionBeanImpl.SchemaHelper2();
            case 5: return new ProxyBeanImpl.SchemaHelper2();
            case 6: return new OverloadBeanImpl.SchemaHelper2();
            case 7: return new MessageDebugBeanImpl.SchemaHelper2();
            case 8: return new ClusterLoadbalancerMapBeanImpl.SchemaHelper2();
            case 9: return new SipSecurityBeanImpl.SchemaHelper2();
            case 10: return new AppRouterBeanImpl.SchemaHelper2();
            case 23: return new RouteHeaderBeanImpl.SchemaHelper2();
            case 28: return new PersistenceBeanImpl.SchemaHelper2();
            case 31: return new ConnectionReusePoolBeanImpl.SchemaHelper2();
            case 37: return new OverloadProtectionBeanImpl.SchemaHelper2();
            default: return super.getSchemaHelper(propIndex);
            }
        }

        // Name of the root element of this descriptor.
        public String getRootElementName() {
            return "sip-server";
        }
        // Reverse of getPropertyIndex. Example: 38 gives "timern-timeout-interval", and
        // getPropertyIndex of that name gives 38 back.
        public String getElementName(int propIndex) {
            switch (propIndex) {
            case 3: return "filter";
            case 4: return "extension";
            case 5: return "proxy";
            case 6: return "overload";
            case 7: return "message-debug";
            case 8: return "cluster-loadbalancer-map";
            case 9: return "sip-security";
            case 10: return "app-router";
            case 11: return "domain-alias-name";
            case 12: return "default-behavior";
            case 13: return "stale-session-handling";
            case 14: return "default-servlet-name";
            case 15: return "retry-after-value";
            case 16: return "t1-timeout-interval";
            case 17: return "t2-timeout-interval";
            case 18: return "t4-timeout-interval";
            case 19: return "timerb-timeout-interval";
            case 20: return "timerf-timeout-interval";
            case 21: return "max-application-session-lifetime";
            case 22: return "enable-local-dispatch";
            case 23: return "route-header";
            case 24: return "engine-call-state-cache-enabled";
            case 25: return "replication-enabled";
            case 26: return "server-header";
            case 27: return "server-header-value";
            case 28: return "persistence";
            case 29: return "use-header-form";
            case 30: return "enable-dns-srv-lookup";
            case 31: return "connection-reuse-pool";
            case 32: return "globally-routable-uri";
            case 33: return "enable-timer-affinity";
            case 34: return "enable-rport";
            case 35: return "image-dump-level";
            case 36: return "enable-contact-provisional-response";
            case 37: return "overload-protection";
            case 38: return "timern-timeout-interval";
            default: return super.getElementName(propIndex);
            }
        }

 
        // Five array properties: Filters, Extensions, ClusterLoadbalancerMaps, DomainAliasNames
        // and ConnectionReusePools. DomainAliasNames is the only array of strings rather than
        // beans.
        public boolean isArray(int propIndex) {
   
            switch (propIndex) {
            case 3: return true;
            case 4: return true;
            case 8: return true;
            case 11: return true;
            case 31: return true;
            default: return super.isArray(propIndex);
            }
        }

        

                
      // Bean-valued indexes: the five single children and three arrays from 3 to 10, plus
      // RouteHeader, Persistence, ConnectionReusePools and OverloadProtection.
      public boolean isBean(int propIndex) {
            switch (propIndex) {
            case 3: return true;
            case 4: return true;
            case 5: return true;
            case 6: return true;
            case 7: return true;
            case 8: return true;
            case 9: return true;
            case 10: return true;
            case 23: return true;
            case 28: return true;
            case 31: return true;
            case 37: return true;
            default: return super.isBean(propIndex);
            }
        }




        // Index 2 lies below this class's range of 3 to 38. It is marked as the key here, and
        // other indexes are answered by the superclass.
        public boolean isKey(int propIndex) {
           switch (propIndex) {
            case 2: return true;
            default: return super.isKey(propIndex);
            }
        }
        



        // Returns a new one-element array holding "name" on each call.
        public String [] getKeyElementNames(){
            List indices = new ArrayList();
            indices.add("name");
           return (String[]) indices.toArray(new String[0]);       }

	
	}


    
}
