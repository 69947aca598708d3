/*
 * Tracks SIP and Diameter session counts in a cluster-wide statistics set and keeps their highest
 * values in shared fabric storage. In a clustered server the constructor starts the Coherence
 * fabric, builds the system statistics sets from the default gauge config and registers a
 * listener; in a standalone server the fabric fields stay null and systemSets stays empty.
 * increment() adjusts a gauge, the fabric reports new gauge values to the listener, and the
 * listener raises the stored watermarks when a count exceeds them. getStartTime() computes the
 * delay a subclass uses to schedule periodic reporting.
 */
package com.bea.wcp.sip.management.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.AccessController;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sdp.fabric.FabricKey;
import oracle.sdp.fabric.FabricMessage;
import oracle.sdp.fabric.FabricStorageService;
import oracle.sdp.fabric.coherence.CoherenceFabricServiceManager;
import oracle.sdp.fabric.coherence.SimpleKeyImpl;
import oracle.sdp.fabric.ngstats.CoherenceStatisticsManager;
import oracle.sdp.fabric.ngstats.StatisticsOperationBuilder;
import oracle.sdp.fabric.ngstats.StatisticsSet;
import oracle.sdp.fabric.ngstats.StatisticsSetBuilder;
import oracle.sdp.fabric.ngstats.StatisticsSetChangeListener;
import oracle.sdp.fabric.ngstats.StatisticsSetNotification;
import oracle.sdp.fabric.ngstats.StatisticsSnapshot;
import oracle.sdp.fabric.ngstats.gauge.GaugeNotification;
import oracle.sdp.fabric.ngstats.gauge.config.GaugeConfig;
import oracle.sdp.fabric.ngstats.gauge.config.GaugeNotifyConfig;
import oracle.sdp.fabric.util.CounterName;

import weblogic.logging.NonCatalogLogger;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class SessionsLicenseCount {

    /**
     * Time of day, as HH:mm:ss, that anchors the periodic watermark reporting; getStartTime()
     * joins it with today's date.
     */
    public static final String LOG_START_FOR_SESSION_HIGHMARK = System.getProperty("wlss.sip.session.count.start_time", "00:00:00");
    /**
     * Reporting period in seconds, 86400 (one day) by default; getStartTime() and the subclass
     * multiply it by 1000 to get milliseconds.
     */
    public static final int LOG_INTERVAL_FOR_SESSION_HIGHMARK= Integer.getInteger("wlss.sip.session.count.log_interval", 86400);
    /*
     * Debug area
     */
    static final  DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");
    public static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
    .doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static final NonCatalogLogger log = new NonCatalogLogger("OCCAS");
    private static final int DEFAULT_SYNC_INTERVAL = 2000;

    final static String DEFAULT_SUB_ID = "";

    /**
     * Storage keys for two watermarks per session type: the plain keys are overwritten by the
     * subclass's periodic reset, while the history keys are only ever raised by the listener.
     */
    static final FabricKey WATERMARK_SUB_SESSIONS = SimpleKeyImpl
            .fromUUID("sw#ss");
    static final FabricKey WATERMARK_HISTORY_SUB_SESSIONS = SimpleKeyImpl
            .fromUUID("sw#hss");
    static final FabricKey WATERMARK_DIAM_SESSIONS = SimpleKeyImpl
            .fromUUID("sw#dss");
    static final FabricKey WATERMARK_HISTORY_DIAM_SESSIONS = SimpleKeyImpl
            .fromUUID("sw#hdss");

    private final CoherenceStatisticsManager statsManager;
    private final FabricStorageService<FabricKey, SimpleData> statsStore;
    private final Map<CounterName, CountersConfig.Gauge> gaugeConfigs;
    /**
     * Starts as an empty map, so a standalone server's lookups return null instead of
     * dereferencing a null map.
     */
    private Map<StatsSetName, StatisticsSet> systemSets = Collections.emptyMap();

    public SessionsLicenseCount() {

	if ( isClusterDeployment() ) {
	    // The fabric must be initialised and given the logging bridge before the statistics and
	    // storage services are fetched from the singleton.
	    CoherenceFabricServiceManager.init(false);
	    CoherenceFabricServiceManager.getInstance().setLogManager(LogManager4Fabric.getInstance());
	    statsManager = CoherenceFabricServiceManager.getInstance()
		    .getNgStatisticsService().getStatisticsManager();
	    statsStore = CoherenceFabricServiceManager.getInstance().getStorage(
		    "occas-stats", FabricKey.class, SimpleData.class, true);
	    gaugeConfigs = new EnumMap<CounterName, CountersConfig.Gauge>(
		    CounterName.class);
	    // Indexes the default gauges by counter name; increment() ignores any counter absent from
	    // this map.
	    for (CountersConfig.Gauge cfg : CountersConfig.DEFAULT.getGauges()) {
		gaugeConfigs.put(cfg.getName(), cfg);
	    }
	    systemSets = configureSystemStatsSets();
	} else {
	    statsManager = null;
	    statsStore = null;
	    gaugeConfigs = null;
	}
    }

    private Map<StatsSetName, StatisticsSet> configureSystemStatsSets() {
	Map<StatsSetName, StatisticsSet> result = new EnumMap<StatsSetName, StatisticsSet>(
		StatsSetName.class);

	// Only SYSTEM-scoped names get a set; with the current enum that is exactly one set, SYSTEM.
	for (StatsSetName statsSetName : StatsSetName.values()) {
	    if (statsSetName.getScope() == StatsSetName.Scope.SYSTEM) {
		StatisticsSetBuilder builder = statsManager.newSetBuilder(
			statsSetName.name(), statsSetName.getType());
		if (statsSetName.getType() == StatisticsSet.Type.WRITE_BEHIND) {
		    builder.withSyncInterval(DEFAULT_SYNC_INTERVAL);
		}
		for (CountersConfig.Gauge gauge : this.gaugeConfigs.values()) {
		    if (gauge.getStatsSets().contains(statsSetName)) {
			// This local set shadows the gaugeConfigs field; it holds the per-gauge options and
			// stays empty unless notifications are wanted.
			Set<GaugeConfig> gaugeConfigs = new HashSet<GaugeConfig>();
			// Only these three gauges get a notify config, so only their changes reach the
			// listener; SESSION_COUNT notifications then land in the listener's default case.
			if ( gauge.getName() == CounterName.SESSION_COUNT ||  
					gauge.getName() == CounterName.SUB_SESSION_COUNT ||
					gauge.getName() == CounterName.DIAMETER_SESSION_COUNT ) {
			    gaugeConfigs.add(new GaugeNotifyConfig() );
			}
			builder.withGauge(gauge.getName().getId(), gaugeConfigs);
		    }
		}
		if (statsSetName == StatsSetName.SYSTEM) {
		    // The listener is what keeps the stored watermarks in step with the live gauges.
		    builder.withListener(new SystemStatisticsSetChangeListener());
		}
		result.put(statsSetName, builder.build());
	    }
	}
	return result;
    }

    StatisticsSet getSystemStatisticsSet(StatsSetName name) {
	return systemSets.get(name);
    }

    long getActiveSessionCount(CounterName counterName) {
	StatisticsSnapshot snapshot = getSystemStatisticsSet(
		StatsSetName.SYSTEM).getSnapshot(DEFAULT_SUB_ID);
	Long activeSessionCount = snapshot.getGauge(counterName.getId());
	return activeSessionCount;
    }

    /**
     * Adds delta to the counter's gauge in the SYSTEM set under the default sub id and processes
     * the operation at once; a counter without a gauge config, or a missing set, is skipped
     * silently.
     */
    public void increment(long delta, CounterName counter) {

	List<StatisticsOperationBuilder> processed = new LinkedList<StatisticsOperationBuilder>();
	CountersConfig.Gauge gaugeConfig = gaugeConfigs.get(counter);
	if (gaugeConfig != null) {
	    StatsSetName statsSetName = StatsSetName.SYSTEM;
	    StatisticsSet set = getSystemStatisticsSet(statsSetName);
	    if (set != null) {
		String subId = DEFAULT_SUB_ID;
		StatisticsOperationBuilder builder = set
			.createOperation(subId).incrementGaugeBy(
				counter.getId(), delta);
		builder.process();
		processed.add(builder);
	    }
	}
    }

    /**
     * Single long value kept in fabric storage, serialised as one 8-byte long.
     */
    public static final class SimpleData implements FabricMessage {

	private static final long serialVersionUID = 1L;

	private long value;

	/**
	 * Leaves value at 0 until readExternal sets it.
	 */
	public SimpleData() {
	}

	public SimpleData(long value) {
	    this.value = value;
	}

	public long getValue() {
	    return value;
	}

	public void readExternal(DataInput dataIn) throws IOException {
	    value = dataIn.readLong();
	}

	public void writeExternal(DataOutput dataOut) throws IOException {
	    dataOut.writeLong(value);
	}

	@Override
	public String toString() {
	    return "SimpleData(value=" + value + ")";
	}
    }

    /**
     * A stored watermark is only ever replaced here by a larger count, never lowered.
     */
    private class SystemStatisticsSetChangeListener implements
    StatisticsSetChangeListener {

	@SuppressWarnings("synthetic-access")
	public void onNotification(String setName, String subId,
		List<StatisticsSetNotification> notifications) {
	    for (StatisticsSetNotification notif : notifications) {

		if (notif instanceof GaugeNotification) {
		    GaugeNotification gaugeNotif = (GaugeNotification) notif;
		    long newCount = gaugeNotif.getNewValue();
		    // Example: with a stored interval mark of 40, a history mark of 55 and a new count of
		    // 50, the interval key becomes 50 and the history key stays 55.
		    switch (CounterName.fromId(gaugeNotif.getGaugeName())) {
		    case SUB_SESSION_COUNT:
		    	if ( DEBUG.isEnabled() ) {
		    		com.bea.wcp.sip.util.Debug.say("onNotification is triggered for SIP SESSION COUNT, the new value is: " + newCount);
		    	}
			if (SessionsLicenseCount.this.getStoredCount(WATERMARK_SUB_SESSIONS) < newCount) {
			    SessionsLicenseCount.this.statsStore.put(
				    WATERMARK_SUB_SESSIONS, new SimpleData(
					    newCount));
			}
			if (SessionsLicenseCount.this.getStoredCount(WATERMARK_HISTORY_SUB_SESSIONS) < newCount) {
			    SessionsLicenseCount.this.statsStore.put(
				    WATERMARK_HISTORY_SUB_SESSIONS, new SimpleData(
					    newCount));
			}
			break;
		    case DIAMETER_SESSION_COUNT:
		    	if ( DEBUG.isEnabled() ) {
		    		com.bea.wcp.sip.util.Debug.say("onNotification is triggered for Diameter COUNT, the new value is: " + newCount);
		    	}
			if (SessionsLicenseCount.this.getStoredCount(WATERMARK_DIAM_SESSIONS) < newCount) {
			    SessionsLicenseCount.this.statsStore.put(
				    WATERMARK_DIAM_SESSIONS, new SimpleData(
					    newCount));
			}
			if (SessionsLicenseCount.this.getStoredCount(WATERMARK_HISTORY_DIAM_SESSIONS) < newCount) {
			    SessionsLicenseCount.this.statsStore.put(
				    WATERMARK_HISTORY_DIAM_SESSIONS, new SimpleData(
					    newCount));
			}
			break;
		    default:
			break;
		    }
		}
	    }
	}
    }
    
    /**
     * True when the running server belongs to a WebLogic cluster; the constructor uses it to
     * decide whether any fabric state is set up.
     */
    public boolean isClusterDeployment() {

	ServerMBean server = ManagementService.getRuntimeAccess(
		SessionsLicenseCount.KERNEL_ID).getServer();
	ClusterMBean cluster = server.getCluster();
	return ( cluster != null );
    }
    
    /**
     * A missing key reads as 0, so the first notified count above 0 is always stored.
     */
    public long getStoredCount(FabricKey key) {

        SimpleData data = statsStore.get(key);    
        return data == null ? 0 : data.getValue();
    }
    
    public FabricStorageService<FabricKey, SimpleData> getStatsStore() {
        return statsStore;
    }
    
    /**
     * Returns the cluster name when clustered, otherwise the server name; the subclass uses it as
     * the label in its log line.
     */
    public String getName() {
	ServerMBean server = ManagementService.getRuntimeAccess(
		SessionsLicenseCount.KERNEL_ID).getServer();
	ClusterMBean cluster = server.getCluster();
	if (cluster != null) {
	    return cluster.getName();
	}
	return server.getName();
    }
    
    /**
     * Returns a delay in milliseconds, not a timestamp: the time until the next anchor point,
     * where anchor points are today's LOG_START time plus whole multiples of the interval.
     */
    public long getStartTime() {
    	long result = 0;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		String str = null;
		
		date = new Date();
		str = format.format(date);
		str = str + " "+ LOG_START_FOR_SESSION_HIGHMARK;
		
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = df1.parse(str);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		long currentTime = System.currentTimeMillis();
		
		long startTime = date.getTime();
		
		// Example with start 00:00:00 and interval 86400: at 10:00 the elapsed 36,000,000 ms mod
		// 86,400,000 leaves 50,400,000 ms, the time to next midnight; with start 23:00:00 at 10:00
		// this branch returns 46,800,000 ms (13 h).
		if ( startTime >= currentTime ) {
			result = startTime - currentTime;
		} else {
			// Exactly on an anchor point the modulo is 0, so this branch returns a full interval,
			// never 0.
			result = LOG_INTERVAL_FOR_SESSION_HIGHMARK * 1000 - ((currentTime - startTime) % (LOG_INTERVAL_FOR_SESSION_HIGHMARK * 1000 ));
		}
	
		return result;
}
}
