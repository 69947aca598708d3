/*
 * Reports how many Diameter sessions are live on this server, as a long. activate looks up the
 * domain runtime MBean server through JNDI and builds the object name of this server's Diameter
 * runtime bean. getStats then reads two counters from that bean and subtracts them, ignoring its
 * configuration map. activate must run first, because getStats uses the server and name fields
 * that activate sets.
 */
package com.bea.wcp.sip.engine.server.olp.collector;

import com.bea.wcp.sip.engine.server.olp.OlpStatsCollector;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.util.HashMap;
import java.util.HashSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

public class ActiveDiameterSessionCollector implements OlpStatsCollector {

    private MBeanServer server;
    private ObjectName name;

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getStats(java.util.HashMap)
     */
    @Override
    public final <N extends Number> N getStats(
            HashMap<String, String> collectorConfig) throws Exception {
        Long currentStats = new Long(0);
        // The live count is the sessions created minus those destroyed, e.g. 120 created and 20
        // destroyed gives 100; both attributes are cast to Long, so the bean must report them as
        // longs.
        currentStats = currentStats
                + ((Long) server.getAttribute(name, "ServerDiameterSessionCount") - (Long) server
                .getAttribute(name, "DestroyedServerDiameterSessionCount"));

        // The unchecked cast returns a Long whatever N the caller names; Threshold.refresh only
        // reads it as a Number through floatValue.
        return (N) currentStats;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getAttributeNames()
     */
    @Override
    public final HashSet<String> getAttributeNames() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#activate()
     */
    @Override
    public void activate() {
        String serverName = System.getProperty("weblogic.Name");
        try {
            InitialContext ctx = new InitialContext();
            server = (MBeanServer) ctx.lookup("java:comp/jmx/domainRuntime");
            // The weblogic.Name property fills both the ServerRuntime and Name keys, so the name
            // points at this server's own Diameter runtime bean.
            name = new ObjectName("com.bea:ServerRuntime=" + serverName + ",Name=" + serverName
                    + ",Type=DiameterRuntime");
        } catch (Exception e) {
            // On failure the error is only logged, and server and name stay unset.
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
