/*
 * Reports the total number of work items waiting in two work managers that activate finds by name;
 * getStats adds their queue depths and ignores its configuration map, so activate must run before
 * the first poll.
 */
package com.bea.wcp.sip.engine.server.olp.collector;

import com.bea.wcp.sip.engine.server.olp.OlpStatsCollector;

import java.util.HashMap;
import java.util.HashSet;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * A QueueLengthCollector gathers the combined queue length of the transport
 * and timer work managers of the server
 * 
 * 
 */
public class QueueLengthCollector implements OlpStatsCollector {
    private WorkManager workManager;

    private WorkManager timerWorkManager;


    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getStats(java.util.HashMap)
     */
    @Override
    public final <N extends Number> N getStats(
            HashMap<String, String> collectorConfig) {
        // Both depths are added as an Integer, e.g. 12 queued transport items plus 3 queued timer
        // items gives 15, returned through an unchecked cast.
        Integer currentStats = workManager.getQueueDepth()
                + timerWorkManager.getQueueDepth();

        return (N) currentStats;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#getAttributeNames()
     */
    @Override
    public final HashSet<String> getAttributeNames() {
        // No configuration keys are declared for this collector.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#activate()
     */
    @Override
    public void activate() {
        WorkManagerFactory factory = WorkManagerFactory.getInstance();
        // Both work managers are looked up once here and reused by every later getStats call.
        workManager = factory.find("wlss.transport");
        timerWorkManager = factory.find("wlss.timer");

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.wcp.sip.engine.server.olp.OlpStatsCollector#deactivate()
     */
    public void deactivate() {
    }
}
