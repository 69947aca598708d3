/*
 * Reads one numeric attribute from an MBean chosen by configuration. activate registers the two
 * configuration keys it accepts and looks up the runtime MBean server through JNDI. Each getStats
 * call builds the object name from the object-name entry, putting this server's name in place of
 * the ${server_name} placeholder, and then reads the attribute named by the attribute-name entry.
 * The name is rebuilt on every poll, so the name and attribute fields hold only the values from
 * the latest call.
 */
package com.bea.wcp.sip.engine.server.olp.collector;

import com.bea.wcp.sip.engine.server.olp.OlpStatsCollector;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.util.HashMap;
import java.util.HashSet;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;

/**
 * the MBeanCollector extracts the attribute of a Mbean server instance based on
 * the passed in object name and attribute name
 * 
 */
public final class MBeanCollector implements OlpStatsCollector {
    /**
     * These are the keys expected in the map passed to getStats; activate adds them to the set
     * that getAttributeNames returns, which StatsCollectorRuntime hands to parseAttributes.
     */
    private static final String ATTRIBUTE_NAME = "attribute-name";
    private static final String OBJECT_NAME = "object-name";
    private MBeanServer server;
    private ObjectName name;
    private String mbeanAttribute;
    private HashSet<String> attributes = new HashSet<String>();

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getStats(java.util.HashMap)
     */
    @Override
    public <N extends Number> N getStats(HashMap<String, String> config)
            throws AttributeNotFoundException, InstanceNotFoundException,
            MBeanException, ReflectionException, MalformedObjectNameException {
        String objNameStr = replaceServerName(config.get(OBJECT_NAME));
        name = new ObjectName(objNameStr);
        mbeanAttribute = config.get(ATTRIBUTE_NAME);
        Long currentStats = new Long(0);
        // The attribute value is cast to Long, so the chosen MBean attribute must be a long; the
        // Long(0) set just before is always overwritten.
        currentStats = (Long) server.getAttribute(name, mbeanAttribute);
        return (N) currentStats;
    }

    private String replaceServerName(String objName) {
        // Replaces every literal ${server_name}, with the dollar sign and braces escaped for the
        // regex; for example "Type=X,Name=${server_name}" on a server named srv1 becomes
        // "Type=X,Name=srv1".
        return objName.replaceAll("\\$\\{server_name\\}", System
                .getProperty("weblogic.Name"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getAttributeNames()
     */
    @Override
    public HashSet<String> getAttributeNames() {
        return attributes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#activate()
     */
    @Override
    public void activate() {
        // prepare the possible attribute names
        attributes.add(ATTRIBUTE_NAME);
        // The keys go into a set, so calling activate again still leaves exactly two entries.
        attributes.add(OBJECT_NAME);
        try {
            InitialContext ctx = new InitialContext();
            server = (MBeanServer) ctx.lookup("java:comp/jmx/runtime");
        } catch (Exception e) {
            EngineLogger.logOverloadLoadError(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#deactivate()
     */
    public void deactivate() {
    }

}
