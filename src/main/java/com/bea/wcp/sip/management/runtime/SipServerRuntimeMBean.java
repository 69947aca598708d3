package com.bea.wcp.sip.management.runtime;

import weblogic.management.runtime.RuntimeMBean;

/**
 * Interface for the SipServerRuntimeMBean
 * 
 *
 */
public interface SipServerRuntimeMBean extends RuntimeMBean {
	
	long getStartTime();
	long getServerAppSessionCount();
    long getServerSipSessionCount();
    long getActiveServerAppSessionCount();
    long getActiveServerSipSessionCount();
    long getDestroyedServerAppSessionCount();
    long getDestroyedServerSipSessionCount();
    
    /**
     * An event hook, not a getter: callers report each SIP session creation here.
     */
    void sipSessionCreated();

    /* These methods support gathering performance info records */

    /* The number of SIP messages received */
    public long getMessagesReceived();

    /* The number of SIP messages rejected due to overload */
    public long getMessagesRejected();

    /* The number of SIP messages processed */
    public long getMessagesProcessed();

    public SipPerformanceRuntimeMBean getSipPerformanceRuntime();

    /* The cluster forwarder's id */
    public long getClusterId();

    /* Methods used for supporting GeoRedundancy backup */
    public String getClusterIdHexString();
    public SipServletSnmpTrapRuntimeMBean getSipServletSnmpTrapRuntime();
    /**
     * Backups are selected by source geo site id, a byte like
     * WlssSipApplicationSession.getGeoSiteId.
     */
    public void activateBackup(byte sourceGeoSite);
    public void deleteBackup(byte sourceGeoSite);
    
    /**
     * Each transaction outcome has a recorder and a per-period count. Succeeded and failed are
     * counted apart from created, which feeds throughput.
     */
    public void sipTransactionSucceeded();
    public long getPeriodCountSucceededSipTransactions();
    
    public void sipTransactionFailed();
    public long getPeriodCountFailedSipTransactions();
    
    public void sipTransactionCreated();
    public long getPeriodCountSipThroughput();
}
