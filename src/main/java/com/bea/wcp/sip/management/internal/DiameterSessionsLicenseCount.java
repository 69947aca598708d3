/*
 * Periodic reporter for Diameter session high-water marks. It builds on SessionsLicenseCount,
 * which provides the stats store, cluster detection, log interval, start time and name. start
 * schedules a single-thread task at a fixed rate. Each run logs the runtime's interval and history
 * marks, then resets the interval mark: in the shared store when clustered, otherwise through the
 * runtime's local reset. stop shuts the scheduler down.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.util.Debug;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.sdp.fabric.util.CounterName;

import weblogic.logging.NonCatalogLogger;

/**
 * For calculating the diameter session high water mark in a cluster.
 *
 */
public class DiameterSessionsLicenseCount extends SessionsLicenseCount {

    /**
     * Messages are logged under the name "OCCAS".
     */
    private static final NonCatalogLogger log = new NonCatalogLogger("OCCAS");

    private DiameterRuntime diamRunTimeInstance;

    private final String clusterName;
    /**
     * One thread, created in the constructor, so it exists even when start schedules nothing.
     */
    private final ScheduledExecutorService executorService;
    private long managerSyncInterval;

    public DiameterSessionsLicenseCount(DiameterRuntime diamRunTimeInstance) {
        super();
        this.executorService = Executors.newScheduledThreadPool(1);
        // Taken from the inherited getName() and used only as a label in the logged line.
        this.clusterName = getName();
        this.diamRunTimeInstance = diamRunTimeInstance;
    }

    /**
     * Resets the stored diameter session high water mark to the current active
     * session count (never below 0).
     */
    public void resetSessionHighWaterMark() {
        // Example: an active count of -2 is stored as a mark of 0. Only the interval key is
        // overwritten; the history key is not.
        long activeSessionCount = getActiveSessionCount(CounterName.DIAMETER_SESSION_COUNT);
        if(DEBUG.isEnabled()) {
            Debug.say("Will reset diameter session high water mark to: " + activeSessionCount);
        }
        SimpleData watermark = new SimpleData(activeSessionCount < 0? 0 : activeSessionCount);
        getStatsStore().put(WATERMARK_DIAM_SESSIONS, watermark);
    }

    /**
     * Starts periodic logging and resetting of the session high water mark. Only performed
     * if {@linkplain #LOG_INTERVAL_FOR_SESSION_HIGHMARK} is not 0.
     */
    public void start() {
        if( LOG_INTERVAL_FOR_SESSION_HIGHMARK != 0 ) {
            // The inherited start time becomes the initial delay in milliseconds; the interval,
            // given in seconds, is multiplied by 1000. An interval of 3600 gives a period of
            // 3,600,000 ms.
            this.managerSyncInterval = getStartTime();
            Runnable syncGauges = new Runnable() {
                @Override
                public void run() {
                    log.warning("Concurrent Diameter Session Tracking: |" + clusterName +
                    "|High water mark of last interval:"+
                    diamRunTimeInstance.getActiveSessionCountHighWatermark()+"|High water mark value of the history:"+
                    diamRunTimeInstance.getActiveSessionCountHistoryHighWatermark());
                    // short pause before resetting the cluster-wide high water mark
                    if(isClusterDeployment()){
                      try {
                          // If the sleep is interrupted, the trace is printed and the reset still
                          // runs.
                          Thread.sleep(200);
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }
                      resetSessionHighWaterMark();
                    }
                    else{
                      diamRunTimeInstance.resetLocalHighWatermark();
                    }
                }
            };
            // A start time of 0 delays the first run by one full interval.
            if(managerSyncInterval != 0) {
                executorService.scheduleAtFixedRate(syncGauges, managerSyncInterval ,
                        LOG_INTERVAL_FOR_SESSION_HIGHMARK * 1000,TimeUnit.MILLISECONDS);
            }else{
                executorService.scheduleAtFixedRate(syncGauges, LOG_INTERVAL_FOR_SESSION_HIGHMARK * 1000 ,
                        LOG_INTERVAL_FOR_SESSION_HIGHMARK * 1000,TimeUnit.MILLISECONDS);
            }

        }else{
            log.warning("Session License count tracking is not enabled");
        }
    }

    /**
     * Stops the syncing.
     */
    public void stop() {
        // Once the executor is shut down, no new runs start; with its default policy, the periodic
        // task is cancelled.
        executorService.shutdown();
    }
}
