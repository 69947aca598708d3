/*
 * Static helpers shared by the SIP concurrency code. They read the application-session id, key and
 * create flag from a task property map, check that a call state belongs to this server's cluster,
 * and build composite keys. They also check that an object survives serialization under a given
 * class loader, and log nested session locks when the wlss.concurrent debug category is enabled.
 * The only static state is that debug category and the key delimiter.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

import javax.servlet.sip.SipSessionsUtil;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class ConcurrentUtils
{

    /**
     * Null-safe string comparison.
     * @param a String
     * @param b String
     * @return boolean
     */
    public static boolean isSameString(String a, String b)
    {
        // Covers two nulls and identical references; after this a null a is unequal to a non-null
        // b, and a.equals(b) returns false for a null b.
        if (a == b) return true;
        if (a == null) return false;
        return a.equals(b);
    }

    /**
     * Writes the object to a byte array and reads it back, loading every class in the graph by
     * name through cl. The copy is discarded, so the call either returns or throws, for example
     * ClassNotFoundException when cl cannot load one of the classes. A null object returns at
     * once.
     */
    public static void serializeByClassloader(Object object, ClassLoader cl) throws Exception
    {
        if (object == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(out) {
            @Override
            protected void annotateClass(Class<?> cl) throws IOException {
                super.annotateClass(cl);
            }
        };
        objectOutputStream.writeObject(object);


        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        ObjectInputStream objectInputStream = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();

                return cl.loadClass(name);
            }
        };

        objectInputStream.readObject();
    }

    private static final String DELIMITER = "@";

    public static String genKey(String appId, String moduleId, String compName) {
        StringBuilder builder = new StringBuilder();
        builder.append(appId == null ? "" : appId);
        builder.append(DELIMITER);
        builder.append(moduleId == null ? "" : moduleId);
        builder.append(DELIMITER);
        builder.append(compName == null ? "" : compName);
        builder.append(DELIMITER);
        return builder.toString();
    }

	/**
	 * Check if the current cluster id is what the Call-State should belong to
	 * @param clusterId
	 */
	public static void checkClusterId(String clusterId) {
		// Compares with this server's cluster id as a hex string; a null clusterId never matches
		// and so throws.
		if (!SipService.getService().getSipServer().getSipServerRuntimeMBean().getClusterIdHexString().equals(clusterId))
			throw new IllegalStateException("Trying to retrive Call-State information from a wrong cluster");
	}

	public static String getAppSessionId(Map<String, String> props) {
        return props == null ? null : (String)props.get("javax.servlet.sip.ApplicationSessionId");
    }

    public static String getAppSessionKey(Map<String, String> props) {
        return props == null ? null : (String)props.get("javax.servlet.sip.ApplicationSessionKey");
    }

    public static boolean isAppSessionCreate(Map<String, String> props) {
        // Boolean.valueOf is true only for "true", ignoring case, so a missing entry or a null map
        // gives false.
        return Boolean.valueOf(props == null ? "FALSE" : (String)props.get("javax.servlet.sip.ApplicationSession.create"));
    }
    
    public static <V> boolean isNestedLock(CanaryContext cc, String taskSasId) {
        SipSessionsUtil sipUtil = cc.getSipSessionsUtil();
        // A lock is nested only when some session is already current on this thread and its id
        // differs from the task's session id. No current session, or the same id, gives false.
        if (null == sipUtil.getCurrentApplicationSession())
            return false;
        String currentSasId = sipUtil.getCurrentApplicationSession().getId();
        if (currentSasId.equals(taskSasId)) {
            return false;
        } else {
            return true;
        }
    }
    private static final DebugCategory DEBUG =
            Debug.getCategory("wlss.concurrent");
    public static <V> void checkNestedLock(CanaryContext cc, String taskSasId) {
        // The debug check comes first, so the session lookups run only when the category is
        // enabled.
        if (DEBUG.isEnabled() && isNestedLock(cc, taskSasId)) {
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("Nested lock! ");
            logInfo.append("Current SAS ID: ");
            logInfo.append(cc.getSipSessionsUtil().getCurrentApplicationSession().getId());
            logInfo.append("; Task SAS ID: ");
            logInfo.append(taskSasId+".");
            com.bea.wcp.sip.util.Debug.say(logInfo.toString());
        }
    }
}
