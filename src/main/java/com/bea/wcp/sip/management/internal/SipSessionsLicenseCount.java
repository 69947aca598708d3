/*
 * Schedules a single-thread task that, once per configured interval, logs the SIP session high
 * watermarks and then resets them. start() begins the schedule and stop() ends it; the first run
 * waits for the next anchor time from getStartTime(). In a cluster the reset writes the current
 * active sub-session count into shared storage; in a standalone server it is handed to the
 * SipServerRuntime.
 */
package com.bea.wcp.sip.management.internal;

import com.bea.wcp.sip.util.Debug;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.sdp.fabric.util.CounterName;

import weblogic.logging.NonCatalogLogger;

/**
 * Schedules periodic logging and reset of the session high water mark.
 * In a cluster the shared watermark is reset; otherwise the local one.
 */
public class SipSessionsLicenseCount extends SessionsLicenseCount {
	 private static final NonCatalogLogger log = new NonCatalogLogger("OCCAS");

	private SipServerRuntime sipRunTimeInstance;
	private final String clusterName;
	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

	private long managerSyncInterval;
	    
	/**
	 * The implicit super() runs first, so in a cluster the fabric is already set up before
	 * getName() is called here.
	 */
	public SipSessionsLicenseCount(SipServerRuntime sipRunTimeInstance) {
		clusterName = getName();
		this.sipRunTimeInstance = sipRunTimeInstance;
	}
	
	public void resetSessionHighWaterMark() {
		long activeSessionCount = getActiveSessionCount(CounterName.SUB_SESSION_COUNT);
	
    if ( DEBUG.isEnabled() ) {
    	Debug.say("Will reset sip session high water mark to: " + activeSessionCount);
    }

		// A negative gauge reading is stored as 0; only the per-interval key is overwritten, and
		// the history key keeps its value.
		SimpleData watermark = new SimpleData( activeSessionCount < 0 ? 0 : activeSessionCount );
 		getStatsStore().put(WATERMARK_SUB_SESSIONS, watermark);
	}
	
	public void start() {
        
		// An interval of 0 disables tracking and schedules nothing.
		if ( LOG_INTERVAL_FOR_SESSION_HIGHMARK != 0 ) {
        managerSyncInterval = getStartTime();
    	/*
    	 *  Once per interval, log the high watermark value
    	 *  and then reset the high watermark.
    	 */
        Runnable syncGauges = new Runnable() {
        	@Override
        	public void run() {
        	
        	    if ( sipRunTimeInstance != null ) {
        	    	    log.warning("Concurrent SipSession Tracking: |" + clusterName + "|High water mark of last interval:" +	sipRunTimeInstance.getActiveSessionCountHighWatermark() + 
                             "|High water mark value of the history:" + sipRunTimeInstance.getActiveSessionCountHistoryHighWatermark() );
        	    }
        	    
	    	    if ( isClusterDeployment() ) {
	    	    	try {
						// Pauses 200 ms between logging and the reset; an interrupt is printed and
						// the reset still runs.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    	    	resetSessionHighWaterMark();
	    	    } else {
        		sipRunTimeInstance.resetLocalHighWatermark();        
        	    }
        	}
        };
        // A zero delay from getStartTime() is replaced by one full interval, so the first run
        // never happens immediately.
        if ( managerSyncInterval != 0 )
           executorService.scheduleAtFixedRate(syncGauges, managerSyncInterval, 1000 * LOG_INTERVAL_FOR_SESSION_HIGHMARK, TimeUnit.MILLISECONDS);
        else 
        	executorService.scheduleAtFixedRate(syncGauges, 1000 * LOG_INTERVAL_FOR_SESSION_HIGHMARK, 1000 * LOG_INTERVAL_FOR_SESSION_HIGHMARK, TimeUnit.MILLISECONDS);
    } else {
    	log.warning("Session License count tracking is not enabled");
    }

	}

	public void stop() {
		// No further periodic runs start after shutdown.
		executorService.shutdown();
	}
}
