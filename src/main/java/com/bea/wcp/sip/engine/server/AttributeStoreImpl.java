package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.i18n.SessionLogger;
import com.bea.wcp.sip.naming.ContextUtil;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.sip.AttributeStore;
import javax.servlet.sip.AttributeStoreBindingEvent;
import javax.servlet.sip.AttributeStoreBindingListener;
import javax.servlet.sip.AttributeStoreListener;

/**
 * Implementation class for SIP servlet spec's AttributeStore interface
 */
public abstract class AttributeStoreImpl implements AttributeStore, Externalizable, Cloneable {
    private final static long serialVersionUID = 1L;

    /*
    * Contains names of unserializable classes for which warning has been logged.
    */
    private final static Set<String> unserializableAttrSet = new HashSet<String>();

    /**
     * Stays null until the first setAttribute and is reset to null by clearAttributes. Every
     * reader treats null as empty.
     */
    private HashMap<String, Object> attrMap = null;

    /**
     * The constructor for AttributeStoreImpl
     */
    protected AttributeStoreImpl() {
    }

    /**
     * Get the attribute object based on the provided attribute name.
     *
     * @param name - attribute name
     * @return The attribute
     */
    public Object getAttribute(String name) {
        checkParameter(name);
        checkValid();

        if (attrMap == null) {
            //return null if map is empty
            return null;
        }

        Object attrValue = attrMap.get(name);
        // Values may be stored wrapped. They are unwrapped here, so callers see what they set.
        return SessionAttributeWrapUtil.unwrapAttributeIfNeeded(name, attrValue);
    }

    /**
     * A single check with a single message serves both names and values.
     */
    private void checkParameter(Object name) {
        if (name == null) {
            throw new NullPointerException("The attribute name or value is null!");
        }
    }

    private void checkValid() {
        if (!isValid()) {
            throw new IllegalStateException("Invalid attribute store!");
        }
    }

    /**
     * Set the attribute into attribute map with the provided name, 
     * and fire the AttributeStoreListener and AttributeStoreBindingListener
     * notifications.
     * 
     * @param name - attribute name
     * @param attr - attribute object
     */
    public final void setAttribute(String name, Object attr) {
        checkParameter(name);
        checkParameter(attr);
        checkValid();
        
        // The old value comes back unwrapped, so it is compared with the new value before that
        // value is wrapped.
        Object oldval = getAttribute(name);
        boolean sameInstance = false;
        if (oldval != null) {
            // An equal value counts as the same, so no unbind or bind callbacks fire. It is still
            // put into the map and reported as Replaced.
            sameInstance = (oldval == attr) || (oldval.hashCode() == attr.hashCode() && oldval.equals(attr));
            // For a different value, the Removed events fire here, and the Replaced events fire
            // below because oldval is set.
            if (!sameInstance) {
                //remove the old value and fire related listeners
                removeAttribute(name);
            }
        }

        //if attribute is wrapped, we must save the wrapped object first so when 
        //we fire the event, the event will return the correct value
        attr = SessionAttributeWrapUtil.wrapAttributeIfNeeded(name, attr);
        // Serializability is checked on the wrapped form, so the wrapper's type is what counts.
        checkSerializableValue(name, attr, "AttributeStore");

        if (!sameInstance) {
            //fire related AttributeStoreListener/AttributeStoreBindingListener only
            //when old attribute is not the same as the new one
            notifyAttributeBound(name, attr);
            
            // valueBound is called only when the listener's generic type matches this kind of
            // store.
            if (attr instanceof AttributeStoreBindingListener) {
                AttributeStoreBindingListener bindingListener = (AttributeStoreBindingListener)attr;
                if(isImplementedBindingListener(bindingListener)) {
                    bindingListener.valueBound(buildBindingEvent(name));
                }
            }         
        }
                
        if (attrMap == null) {
            attrMap = new HashMap<String, Object>();
        }

        // During notifyAttributeBound and valueBound the new value is not yet in the map.
        attrMap.put(name, attr);
        
        if (oldval != null) {
            fireV11AttributeListener(name, AttributeListenerAction.Replaced);
            fireAttributeStoreListener(name, AttributeListenerAction.Replaced);
        } else {
            fireV11AttributeListener(name, AttributeListenerAction.Added);
            fireAttributeStoreListener(name, AttributeListenerAction.Added);
        }
    }
    
    /**
     * Serializable values always pass. Otherwise this throws IllegalStateException if the context
     * is missing or stopped, and IllegalArgumentException if the app is distributable or local
     * serialization is on. In any other case it only logs a warning, once per class name.
     */
    void checkSerializableValue(String name, Object attr, String sessionType) {
        //We log a WARNING if an unserializable attribute is added to an
        //application session ONLY IF the web app that thes session refers
        //to is NOT packaged as distributable.
        if (attr instanceof java.io.Serializable) return;
        
        CanaryContext ctx = getSipApplicationSessionImpl().getContext();

        if (ctx == null || !ctx.isStarted()) {
            //throw exception without logging, so caller will know it's a context issue,
            //instead servlet issue
            throw new IllegalStateException("Context destroyed");
        }

        if (ctx.isDistributable()) {
            throw new IllegalArgumentException(
                    "Attribute must be serializable for "
                            + "distributable application: " + name);
        } else {
            if (LocalCallStateManager.isLocalSerializationEnabled()) {
                throw new IllegalArgumentException(
                        "Attribute must be serializable when local serialization is enabled :" + name);
            }

            String cname = attr.getClass().getName();
            if (recordUnserializableClass(cname)) {
                SessionLogger.logNonSerializableObject(cname, name,
                        sessionType);
            }
        }
    }

    /**
     * Returns true on the first invocation for a given class, and
     * false subsequently.
     */
        private static boolean recordUnserializableClass(String cname) {
                // The set is static and shared by all stores. Checking and adding under one lock
                // means only one caller ever gets true for a given class name.
                synchronized (unserializableAttrSet) {
                        if (unserializableAttrSet.contains(cname)) {
                                return false;
                        } else {
                                unserializableAttrSet.add(cname);
                                return true;
                        }
                }
        }

    /**
     * Fire the AttributeStoreListenner notification
     * 
     * @param name
     * @param listenerAction
     */
    private void fireAttributeStoreListener(String name, 
        AttributeListenerAction listenerAction) {
        // Nothing fires when no listeners apply or the context is not started.
        List<AttributeStoreListener> listeners = getAttributeStoreListeners();
        if(listeners == null || listeners.isEmpty()) { //no attrStore listeneres
            return;
        }
        
        CanaryContext ctx = getSipApplicationSessionImpl().getContext();
        if (ctx == null || !ctx.isStarted()) {
            return;
        }

        AttributeStoreBindingEvent<?> event = buildBindingEvent(name);

        // make sure to switch the class loader for the duration of the call so
        // any code called would run with the proper environment for the web
        // app's.
        Thread thread = Thread.currentThread();
        // The web app environment and the session scope are pushed for the listener calls and
        // undone in finally, even if a listener throws.
        ClassLoader cl = ctx.pushEnvironment(thread);
        //inject scope
        SipApplicationSessionScopeContext.pushScopeEnv(getSipApplicationSessionImpl());
        try {
            for(AttributeStoreListener listener : listeners) {
                // Each listener is isolated: any Throwable is logged and the rest are still
                // called. All of them receive one shared event.
                try {
                    if(AttributeListenerAction.Added == listenerAction) {
                        listener.attributeAdded(event);
                    }
                    else if (AttributeListenerAction.Removed == listenerAction) {
                        listener.attributeRemoved(event);
                    }
                    else if (AttributeListenerAction.Replaced == listenerAction) {
                        listener.attributeReplaced(event);
                    }
                }
                catch (Throwable thr) {
                    SessionLogger.logFailedToFireAttributeStoreBindingEvent(
                        "attribute" + listenerAction, name, thr);
                }
            }
        } finally {
            ContextUtil.popEnvironment(thread, cl);
            //remove scope injection
            SipApplicationSessionScopeContext.popScopeEnv();
        }
    }
    
    /*
     * Get the AttributeStoreListener for notification
     */
    private List<AttributeStoreListener> getAttributeStoreListeners() {
        // Returns null instead of an empty list when there is no session, the context is not
        // started, or no listeners are registered.
        if(this.getSipApplicationSessionImpl() == null) {
            return null;
        }

        CanaryContext ctx = this.getSipApplicationSessionImpl().getContext();
        if (ctx == null || !ctx.isStarted()) {
            return null;
        }

        AttributeStoreListener[] listeners = ctx.getAttributeStoreListeners();

        if (listeners == null || listeners.length == 0) {
            return null;
        }
        
        // Listeners are filtered on every call by the generic type they were declared with.
        ArrayList<AttributeStoreListener> attrListeners = new ArrayList<AttributeStoreListener>();
        for (AttributeStoreListener listener : listeners) {
            Class<?> listenerCls = listener.getClass();
            if (isImplementedListenerInterface(listenerCls, AttributeStoreListener.class)) {
                //instance of AttributeStoreListener and the generic type is the same as
                //current AttributeStore instance or the interface generic type is AttributeStore
                //which is intereted as any type of AttributeStore
                attrListeners.add(listener);
            }
        }
        
        return attrListeners;
    }
    
    /*
     * Check wether it is implemented of interested AttributeStoreBindingListener type
     * from AttributeStoreBindingEvent 
     * 
     */
    private boolean isImplementedBindingListener(AttributeStoreBindingListener<?> bindingListener) {
        Class<?> listenerCls = bindingListener.getClass();
        return isImplementedListenerInterface(listenerCls, AttributeStoreBindingListener.class);
    }
    
    /**
     * A listener is rejected when no generic type resolves. A raw implementation resolves to
     * AttributeStore.class and is accepted.
     */
    private boolean isImplementedListenerInterface(Class<?> implCls, Class<?> interestedIntfCls) {
        Class<?> genericType = getListenerGenericType(implCls, interestedIntfCls);
        if (genericType != null) { //there is a generic type
            if(AttributeStore.class.getName().equals(genericType.getName())) {
                return true;
            }
            else if (isInterestedAttributeStoreType(genericType.getName())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * get the generic type of the interestedIntfCls, if there is no generic type of interestedIntfCls
     * the generic type is AttributeStore.class
     * 
     * @param implCls The implementation class of a interface
     * @param interestedIntfCls the class of interface or super class
     * 
     * @return the generic type or class of one attribut store owner type, which maybe
     * AttributeStore.class or SipApplicationSession.class or SipSession.class
     */
    public static Class<?> getListenerGenericType(Class<?> implCls, Class<?> interestedIntfCls) {
        //find all directly implemented interfaces
        Type[] superIntfs = implCls.getGenericInterfaces();
        // Only directly declared interfaces are scanned. The first one that is or extends the
        // interested interface decides the result; later ones are not examined. For example,
        // implements AttributeStoreListener<SipSession> gives SipSession.class, and a raw
        // implements AttributeStoreListener gives AttributeStore.class.
        for (Type superInterface : superIntfs) { //check for each super interfaces
            if (superInterface instanceof ParameterizedType) {
                //if it is a generic parameterized type
                ParameterizedType superIntfParamType = (ParameterizedType)superInterface;
                Class<?> superIntfRawType = (Class<?>)superIntfParamType.getRawType();
                String rawTypeName = superIntfRawType.getName();
                if(interestedIntfCls.isAssignableFrom(superIntfRawType)) { //super interfaces
                    if(interestedIntfCls.getName().equals(rawTypeName)) {
                        //super interface is exactly the same type, then we return the generic type
                        Type typeArg = superIntfParamType.getActualTypeArguments()[0];
                        return (typeArg instanceof Class<?>) ? (Class<?>)typeArg : null;
                    }
                    else { //the super interface is other than the exact interface
                        // a type parameter passed on to the interested interface takes the argument given here
                        for (Type subIntf : superIntfRawType.getGenericInterfaces()) {
                            if (subIntf instanceof ParameterizedType
                                    && interestedIntfCls.equals(((ParameterizedType)subIntf).getRawType())) {
                                Type typeArg = ((ParameterizedType)subIntf).getActualTypeArguments()[0];
                                TypeVariable<?>[] vars = superIntfRawType.getTypeParameters();
                                Type[] actualArgs = superIntfParamType.getActualTypeArguments();
                                for (int i = 0; i < vars.length; i++) {
                                    if (vars[i].equals(typeArg) && actualArgs[i] instanceof Class<?>) {
                                        return (Class<?>)actualArgs[i];
                                    }
                                }
                            }
                        }
                        // we should check for the super interfaces of this super interfaces
                        return getListenerGenericType(superIntfRawType, interestedIntfCls);
                    }
                }
            }
            else if (superInterface instanceof Class<?>) { //not a parametemized type
                Class<?> superIntfCls = (Class<?>)superInterface;
                String intfName = superIntfCls.getName();
                if(interestedIntfCls.isAssignableFrom(superIntfCls)) { //super interface
                    if(interestedIntfCls.getName().equals(intfName)) {
                        //super interface is exactly the interested interface, then we return AttributeStore type
                        //since there is no generic type
                        return AttributeStore.class;
                    }
                    else {//the super interface is other than the exact interface
                        // we should check for the super interfaces of this super interfaces
                        return getListenerGenericType(superIntfCls, interestedIntfCls);
                    }
                }
            }
        }
        
        //non of the directly implemented interface is the interestd type or at least one of
        //its super interfaces, so check the super class
        Class<?> superCls = implCls.getSuperclass();
        // The superclass is searched only when it also implements the interested interface. For
        // example, a subclass of a listener inherits the parent's generic type.
        if (superCls != null && interestedIntfCls.isAssignableFrom(superCls)) {
            return getListenerGenericType(superCls, interestedIntfCls);
        }

        return null;
    }
    
    /**
     * The interested attribute store type is of the follwing types:
     * 1. its interested type is AttribueStore.class
     * 2. the type of the sourceStore is assignable from interested type
     * 
     * @param sourceStore The source AttributeStore
     * @param interestedType the interested listener open generic type
     * 
     * @return True if the interestedType is one interested listener open generic type
     */
    public static boolean isInterestedAttributeStoreType(AttributeStore sourceStore,
        Class<?> interestedType) {
        // True when interestedType is AttributeStore or one of its supertypes, or a supertype of
        // the store's runtime class. A null type gives false.
        if (interestedType != null) {
            if (interestedType.isAssignableFrom(AttributeStore.class)) {
                //interested in AttributeStore as listener
                return true;
            }
            
            if (interestedType.isAssignableFrom(sourceStore.getClass())) {
                //the interestType is assignable from AttributeStore superclass of sourceStore
                return true;
            }
        }
        
        return false;
    }

    /*
     * build the corresponding AttributeStoreBindingEvent
     * 
     * @param name
     * @return the AttributeStoreBindingEvent
     */
    protected abstract AttributeStoreBindingEvent<?> buildBindingEvent(String name);
    
    /*
     * the interested attribute store type is of the follwing types:
     * 1. its interested type is AttribueStore.class
     * 2. the type of the sourceStore is assignable from interested type
     * 
     * @param interestedTypeName the name of the interested listener open generic type
     * 
     * @return True if the interestedType is one interested listener open generic type
     */  
    protected abstract boolean isInterestedAttributeStoreType(String interestedTypeName);
    
    /**
     * Return the relative SipApplicationSessionImpl
     * 
     * @return the SipApplicationSessionImpl
     */
    protected abstract SipApplicationSessionImpl getSipApplicationSessionImpl();
    
    /**
     * Valid by default. When a subclass reports invalid, every accessor here throws
     * IllegalStateException.
     */
    public boolean isValid() {
        return true;
    }
    
    protected void notifyAttributeBound(String name, Object attr) {
        //do nothing for AttributeStoreImpl
    }
    
    protected void notifyAttributeUnbound(String name, Object attr) {
        //do nothing for AttributeStoreImpl
    }
    
    protected void fireV11AttributeListener(String name, 
        AttributeListenerAction listenerAction) {
        //do nothing for AttributeStoreImpl
    }

    /**
     * Remove the attribute form the attribute map
     *         
     * @param name - attribute name
     */
    public final void removeAttribute(String name) {
        checkParameter(name);
        checkValid();

        if (attrMap == null) {
            return;
        }
        Object value = attrMap.remove(name);
        // Nothing fires when the name was absent. Otherwise the order is the unbind hook,
        // valueUnbound, the v1.1 listeners, then the store listeners, and the value is already out
        // of the map.
        if (value != null) {
            //fire listeners only when there is old value
            notifyAttributeUnbound(name, value);

            if (value instanceof AttributeStoreBindingListener) {
                AttributeStoreBindingListener bindingListener = (AttributeStoreBindingListener)value;
                if(isImplementedBindingListener(bindingListener)) {
                    bindingListener.valueUnbound(buildBindingEvent(name));
                }

            }
            fireV11AttributeListener(name, AttributeListenerAction.Removed);
            fireAttributeStoreListener(name, AttributeListenerAction.Removed);
        }
    }

    /**
     * Get attribute names collection.
     *
     * @return The Set contains all the qualified attribute names.
     */
    public Set<String> getAttributeNameSet() {
        // A copied, read-only snapshot, so later changes to the store do not affect a caller
        // iterating it.
        checkValid();
        
        if (attrMap == null) {
            return Collections.emptySet();
        }

        //avoid concurrent modification exception
        HashSet<String> copiedKeys = new HashSet<String>(attrMap.keySet());
        return Collections.unmodifiableSet(copiedKeys);
    }

    /** 
     * Clear attribute map
     *
     */
    public final void clearAttributes() {
        checkValid();
        if (attrMap != null) {
            //remove all attributs one by one so all associated events
            //are fired correctly
            ArrayList<String> keys = new ArrayList<String>(attrMap.keySet());
            for (String name : keys) {
                removeAttribute(name);
            }

            attrMap = null;
        }
    }
    
    /**
     * Allows the AppSession to implement the java.io.Externalizable class so
     * they can be serialized for replication. readExternal
     * 
     * @param in
     * @throws java.io.IOException,ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.attrMap = SerializationUtils.readHashMap(this.attrMap, in);
    }

    /**
     * Allows the AppSession to implement the java.io.Externalizable class so
     * they can be serialized for replication. writeExternal
     * 
     * @param out
     * @throws java.io.IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerializationUtils.writeMap(this.attrMap, out);
    }
    
    protected Object clone() {
        try {
            // super.clone is shallow, so the map is copied to keep the two stores from sharing it.
            // The attribute values themselves are still shared.
            AttributeStoreImpl attrStore = (AttributeStoreImpl)super.clone();
            
            //need to clone attribute map also
            if(this.attrMap != null) {
                attrStore.attrMap = (HashMap<String, Object>)this.attrMap.clone();
            }
            else {
                attrStore.attrMap = null;
            }
            return attrStore;            
        } catch (CloneNotSupportedException ex) {
            //should not happen
            throw new RuntimeException("failed to create clone", ex);
        }
    }

    /*
     * The enum type for AttributeStoreListener action name
     */
    protected enum AttributeListenerAction {
        Added, 
        Removed,
        Replaced
    };
}
