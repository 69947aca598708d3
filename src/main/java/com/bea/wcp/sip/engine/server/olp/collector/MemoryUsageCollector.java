/*
 * Estimates, in megabytes, the memory held by three Coherence call-state caches on this node.
 * activate finds the runtime MBean server and reads this member's node id from the Coherence
 * cluster bean. It takes the cache service name from the WebLogic cluster name when the server is
 * clustered, and builds object names for the call-state, index and meta caches and for their
 * shared service. getStats reads each cache's Units and UnitFactor and the service's BackupCount
 * and folds them into one float, so activate must complete first.
 */
package com.bea.wcp.sip.engine.server.olp.collector;

import com.bea.wcp.sip.engine.server.CoherenceCallStateCacheConstants;
import com.bea.wcp.sip.engine.server.olp.OlpStatsCollector;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.security.AccessController;
import java.util.HashMap;
import java.util.HashSet;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;

import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * the MemoryUsageCollector collects the memory in MB used in Coherence
 */
public class MemoryUsageCollector implements OlpStatsCollector {
    /**
     * The kernel identity is obtained once in a privileged action and lets activate read this
     * server's runtime configuration to find its cluster.
     */
    public static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
            .doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * This is the default prefix for the cache service name; activate replaces it with the cluster
     * name when the server belongs to a cluster.
     */
    private String serviceName = "occas";
    private MBeanServer server;
    private ObjectName callStateName;
    private ObjectName indexName;
    private ObjectName metaName;
    private ObjectName backupCountName;

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getStats(java.util.HashMap)
     */
    @Override
    public final <N extends Number> N getStats(
            HashMap<String, String> collectorConfig)
            throws AttributeNotFoundException, InstanceNotFoundException,
            MBeanException, ReflectionException {
        Float currentStats = new Float(0);
        // units of each cache, counting the primary copy plus its backups
        long calStateUnits = (long) (Integer) server.getAttribute(callStateName,
                "Units")
                * (Integer) server.getAttribute(callStateName, "UnitFactor")
                * (((Integer) server.getAttribute(backupCountName, "BackupCount")).intValue()
                + 1);
        // Each cache's size is Units times UnitFactor times (BackupCount + 1), counting the
        // primary copy and each backup. Casting the first factor to long makes the whole product
        // long. For example, 1000 units, a factor of 1024 and one backup give 2,048,000.
        long indexUnits = (long) ((Integer) server.getAttribute(indexName, "Units"))
                .intValue()
                * ((Integer) server.getAttribute(indexName, "UnitFactor")).intValue()
                * (((Integer) server.getAttribute(backupCountName, "BackupCount")).intValue() + 1);
        // The meta cache uses the same formula; all three caches take BackupCount from the one
        // service bean.
        long metaUnits = (long) (Integer) server
                .getAttribute(metaName, "Units")
                * (Integer) server.getAttribute(metaName, "UnitFactor")
                * (((Integer) server.getAttribute(backupCountName, "BackupCount")).intValue()
                + 1);
        // The sum is divided by 1024 * 1024 = 1,048,576 to give megabytes, e.g. 2,048,000 +
        // 1,048,576 + 0 = 3,096,576, which yields about 2.95.
        currentStats = (float) (calStateUnits + indexUnits + metaUnits)
                / (float) (1024 * 1024);

        // A Float is returned through an unchecked cast; callers read it as a Number.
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
        try {
            InitialContext ctx = new InitialContext();
            server = (MBeanServer) ctx.lookup("java:comp/jmx/runtime");
            //get NodeId
            String nodeId = "";

            // LocalMemberId of the cluster bean identifies this JVM's Coherence member; it becomes
            // the nodeId key, so every object name below addresses this node's own beans.
            ObjectName clusterName = new ObjectName("Coherence:type=Cluster");
            nodeId = server.getAttribute(clusterName, "LocalMemberId").toString();
            if (ManagementService.getRuntimeAccess(KERNEL_ID).getServer()
                    .getCluster() != null) {
                // On a clustered server the service becomes "<cluster name>:callstate"; otherwise
                // the default prefix is kept.
                serviceName = ManagementService.getRuntimeAccess(KERNEL_ID)
                        .getServer().getCluster().getName();
            }
            String cacheServiceName = serviceName
                    + ":callstate";
            // object name to query for call state cache metrics
            callStateName = new ObjectName(
                    "Coherence:type=Cache,service=\""
                            + cacheServiceName
                            + "\""
                            + ",name="
                            + CoherenceCallStateCacheConstants.CALLSTATE_CACHE_NAME
                            + ",nodeId=" + nodeId + ",tier=back");
            // object name to query for index cache metrics
            indexName = new ObjectName(
                    "Coherence:type=Cache,service=\""
                            + cacheServiceName
                            + "\""
                            + ",name="
                            + CoherenceCallStateCacheConstants.INDEX_CACHE_NAME
                            + ",nodeId=" + nodeId + ",tier=back");
            // object name to query for meta cache metrics
            metaName = new ObjectName(
                    "Coherence:type=Cache,service=\""
                            + cacheServiceName
                            + "\""
                            + ",name="
                            + CoherenceCallStateCacheConstants.META_CACHE_NAME
                            + ",nodeId=" + nodeId + ",tier=back");
            // This is the service bean whose BackupCount getStats applies to all three caches.
            backupCountName = new ObjectName("Coherence:type=Service,name=\""
                    + cacheServiceName + "\"" + ",nodeId=" + nodeId);
        } catch (Throwable t) {
            // Any Throwable during the lookups is logged as Coherence not being deployed, and
            // activate returns normally with the remaining names unset.
            EngineLogger.logNoCoherenceDeployed();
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
