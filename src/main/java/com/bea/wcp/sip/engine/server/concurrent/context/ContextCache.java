package com.bea.wcp.sip.engine.server.concurrent.context;

import com.bea.wcp.sip.engine.server.concurrent.utils.ConcurrentUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wlss.repackaged.weblogic.invocation.ComponentInvocationContext;
import wlss.repackaged.weblogic.invocation.ComponentInvocationContextManager;

/**
 * Contexts (class loader, JNDI, subject, work area) that context handles name by key instead of
 * holding, so a handle can be serialized and find its context again. Keys start with the
 * "app@module@partition@" prefix of the component running when they are made.
 */
public class ContextCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private static String getKeyPrefix() {
        ComponentInvocationContext cic =
            ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext();
        return ConcurrentUtils.genKey(cic.getApplicationId(), cic.getModuleName(), cic.getPartitionName());
    }

    /**
     * Caches a context under a key made from the current component and the object's identity
     * (the same object gives the same key); null gives null.
     */
    public static String putContext(Object context) {
        if (context == null) {
            return null;
        }
        String key = getKeyPrefix() + context.getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(context));
        CACHE.put(key, context);
        return key;
    }

    /**
     * Caches a module's default context under the current component's prefix and the name.
     */
    public static void putContext(Object context, String name) {
        String key = getKeyPrefix() + name;
        if (context == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, context);
        }
    }

    public static Object getContext(String key) {
        return key == null ? null : CACHE.get(key);
    }

    /**
     * Drops everything cached for the module of that application.
     */
    public static void removeData(String appId, String moduleName) {
        String prefix = ConcurrentUtils.genKey(appId, moduleName, null);
        prefix = prefix.substring(0, prefix.length() - 1);
        for (String key : CACHE.keySet()) {
            if (key.startsWith(prefix)) {
                CACHE.remove(key);
            }
        }
    }
}
