/*
 * Hosts deployed SIP applications: it builds and owns the engine's managers (connectors,
 * transactions, servlet mappings, call state, transports, runtime MBeans) and tracks each deployed
 * context. The constructor does the wiring and registers a blank context as the fallback default.
 * start() turns on admission control, logging and app router config listening. A server state
 * change to RUNNING then calls prepareToAcceptClientTraffic, which starts transport, call state
 * and the application router, and shutdown() tears these down. Two maps are kept in step:
 * contextMap keyed by deployed name and appName2DeployedNamesMap keyed by application name, while
 * listeners get event codes 1 (installed), 2 (install failed) and 3 (uninstalled).
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.Container;
import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.SipServerExtensionManager;
import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.connector.ConnectorID;
import com.bea.wcp.sip.engine.connector.ConnectorManager;
import com.bea.wcp.sip.engine.connector.transport.ConnectionManager;
import com.bea.wcp.sip.engine.connector.transport.LocalTransport;
import com.bea.wcp.sip.engine.connector.transport.SidewaysTransport;
import com.bea.wcp.sip.engine.connector.transport.SipMessageParser;
import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.server.ar.AppName2DeployedNamesInfo;
import com.bea.wcp.sip.engine.server.ar.ApplicationRouterDelegate;
import com.bea.wcp.sip.engine.server.ar.ApplicationRouterManager;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigEventListener;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigException;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigManager;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfiguration;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationData;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.engine.tracing.TraceLogConstants;
import com.bea.wcp.sip.engine.tracing.TraceLogLevel;
import com.bea.wcp.sip.engine.tracing.listener.AccessLogger;
import com.bea.wcp.sip.engine.tracing.log.TraceLoggerSingleton;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.TraceTextTextFormatter;
import com.bea.wcp.sip.i18n.TransportLogger;
import com.bea.wcp.sip.management.descriptor.beans.ConnectionReusePoolBean;
import com.bea.wcp.sip.management.descriptor.beans.FilterBean;
import com.bea.wcp.sip.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadBean;
import com.bea.wcp.sip.management.internal.ExternalLoadBalancerRuntime;
import com.bea.wcp.sip.management.internal.SipServerRuntime;
import com.bea.wcp.sip.management.performance.PerformanceManager;
import com.bea.wcp.sip.management.runtime.SipServerRuntimeMBean;
import com.bea.wcp.sip.management.snmp.SNMPAgent;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.StringHolder;
import com.bea.wcp.sip.util.WorkManagerHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouter;

import weblogic.management.ManagementException;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.protocol.ServerChannel;
import weblogic.time.common.Schedulable;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;
import weblogic.time.server.ScheduledTrigger;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Serves as the engine container, hears server state changes through propertyChange, and receives
 * application router configuration events, of which only the default application name change acts
 * here.
 */
public final class CanaryServer implements Container, PropertyChangeListener, AppRouterConfigEventListener {

	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");
	/**
	 * DEPLOYMENT and ADMIN are read once at class load, so enabling those categories later has no
	 * effect on them, unlike DEBUG, which is checked on each use.
	 */
	private static final boolean DEPLOYMENT = Debug.getCategory("wlss.Deployment").isEnabled();
	private static final boolean ADMIN = Debug.getCategory("wlss.Admin").isEnabled();

	/**
	 * A fixed sample INVITE that the constructor parses once so the parser classes are loaded
	 * before real traffic; getBytes uses the platform default charset.
	 */
	private static final byte[] DUMMY_MSG = "INVITE sip:p101a@127.0.0.1;transport=udp SIP/2.0\nCall-ID: 3ef925e172e183609ad996289926c9f1@127.0.0.1\nCSeq: 1 INVITE\nFrom: <sip:tester@127.0.0.1:5080>;tag=from101A\nTo: <sip:p101a@127.0.0.1:5081>\nVia: SIP/2.0/UDP 127.0.0.1:5080;branch=z9hG4bK94291aee616c23fb5cccf494a7e73332\nMax-Forwards: 70\nContact: <sip:tester@127.0.0.1:5080>\nContent-Length: 0\n".getBytes();

	/**
	 * Read once; in propertyChange it lets the server stay running through SUSPENDING when
	 * colocated replication is also enabled.
	 */
	private static final boolean ALLOW_WARM_RESTART = Boolean.getBoolean("wlss.allow.warm.restart");
	
	/**
	 * Keyed by deployed name; the constructor puts the blank context here first, so lookups and
	 * iterations over it include the blank context.
	 */
	private final Map<String, CanaryContext> contextMap = new HashMap<String, CanaryContext>();
	/**
	 * Keyed by application name, the name the app router uses; each entry holds that application's
	 * deployed names and is dropped when its last deployed name is removed.
	 */
	private final Map<String, AppName2DeployedNamesInfo> appName2DeployedNamesMap = new HashMap<String, AppName2DeployedNamesInfo>();
	/**
	 * getApplicationRouter dereferences this, so it must not be called before
	 * prepareToAcceptClientTraffic has run.
	 */
	private ApplicationRouterDelegate arDelegate; // this is initialized in prepareToAcceptClientTraffic()
	private final ConnectorManager connectorMgr;
	private final LocalTransport localTransport;
	private final SidewaysTransport sidewaysTransport;
	private final TransactionManager txnMgr;
	private final ServletMappingManager mappingMgr;
	private final CallStateManager callStateMgr;
	private SipServerRuntime serverRuntime;
	private SipPerformanceRuntime perfRuntime;
	private SipServletSnmpTrapRuntime snmpTrapRuntime;
	private ExternalLoadBalancerRuntime extLoadBalMBean;
	private final MessageHandler msgHandler;
	private final NetworkAccessPointManager napMgr;
	private final MessageListenerManager msgListenerMgr;
	private final SipServerExtensionManager extensionMgr;

	private String serverName;
	private final StringHolder cparams;
	private final EngineWorkManagerHelper workManagerHelper = new EngineWorkManagerHelper();
	private final PerformanceManager performanceManager;
	/**
	 * Fallback context and servlet, used whenever no default application or default servlet is
	 * configured.
	 */
	private	CanaryContext blankContext  = new CanaryContext(this);
	private	final CanaryServlet blankServlet  = CanaryServlet.getInstance(new BlankServlet(), blankContext);

	//	set it to blank context 
	CanaryServlet defaultServlet= blankServlet;
	/**
	 * Replaced by onDefaultApplicationNameChange and reset to blankContext when that name is
	 * blank.
	 */
	private CanaryContext defaultContext= blankContext;
	/**
	 * Guarded by synchronizing on the set itself, in sendEvent and in the add and remove methods.
	 */
	private final Set<CanaryServerEventListener> listenerSet = new HashSet<CanaryServerEventListener>();
	/**
	 * Built lazily by initOutboundInterfaceList and replaced as a whole, never changed in place.
	 */
	private List<SipURI> outboundList;
	private ServerConfig conf;
	/**
	 * Set by startTransport just before queued requests are flushed.
	 */
	private boolean transportInitialized = false;
	private List<String> deployedContexts = new ArrayList<String>();
	
	/**
	 * Performance logging is on when the wlss.spl.enabled property is true or the wlss.Status
	 * debug category is enabled.
	 */
	private static final boolean SPL_ENABLED = isStatusEnabled();
	private static final String SPL_FILE = System.getProperty("wlss.spl.file");
	/**
	 * -1 means the property is unset, and startSipPerformanceLogger then keeps the logger's own
	 * period.
	 */
	private static final long SPL_PERIOD = Long.getLong("wlss.spl.period", -1);
	private static final String SPL_FORMAT = System.getProperty("wlss.spl.format");
	/**
	 * True once prepareToAcceptClientTraffic has started transport and call state; cleared by
	 * shutdown-type state changes in propertyChange.
	 */
	private boolean sipServerRunning = false;
	  
	public  CanaryContext getDefaultContext() {
		return defaultContext;
	}
  
	private static boolean isStatusEnabled() {
		boolean flag = Boolean.getBoolean("wlss.spl.enabled");
		if(!flag) flag = Debug.getCategory("wlss.Status").isEnabled();
		return flag;
	}

	/**
	 * Order matters here: work managers and runtime MBeans exist before the managers that use this
	 * server are built, and the connector manager is initialized before the local transport.
	 */
	public CanaryServer(ServerConfig conf) {
		this.conf = conf;
		cparams = conf.getContainerParams();
		serverName = conf.getServerName();
		if (serverName == null) serverName = "canary";
		// Registers the blank context under both its deployed and its application name so it
		// resolves like any deployed application.
		contextMap.put(blankContext.getDeployedName(), blankContext);
		
		AppName2DeployedNamesInfo a2d = new AppName2DeployedNamesInfo(blankContext.getApplicationName());
		a2d.putDeployedName(blankContext.getDeployedName());
		appName2DeployedNamesMap.put(blankContext.getApplicationName(),a2d);
		blankContext.setMainServlet(blankServlet);
		workManagerHelper.initialize();
		connectorMgr = new ConnectorManager(this, conf);
		napMgr = new NetworkAccessPointManager();
		napMgr.setConnectorManager(connectorMgr);
		performanceManager = new PerformanceManager();
		// create runtime MBeans early
		createRuntimeMBeans();
		// Chosen by whether replication is enabled; a failure to build a replicated manager starts
		// server shutdown.
		callStateMgr = createCallStateManager();
		msgListenerMgr = new MessageListenerManager();
		mappingMgr = new ServletMappingManager(this);
		// The admission controller is null when no overload bean is configured, and start() then
		// skips activation.
		txnMgr = new TransactionManager(this, getAdmissionController(ServerConfig.getSipServerBean().getOverload()));
		msgHandler = new MessageHandler(this);
		localTransport = new LocalTransport(this);
		connectorMgr.init();
		localTransport.init();
		sidewaysTransport = new SidewaysTransport(this);
		extensionMgr = new SipServerExtensionManager(this);
		String jars = System.getProperty("sipService.SPI.jars");
		if (jars != null) {
			// The delimiter set is comma and space and empty tokens are skipped, so "a.jar, b.jar"
			// yields exactly two entries.
			StringTokenizer token = new StringTokenizer(jars, ", ");
			String[] jarFiles = new String[token.countTokens()];
			int index = 0;
			while (token.hasMoreTokens()) {
				jarFiles[index++] = token.nextToken();
			}			
		}
		// Boolean.valueOf is true only for "true" in any case, so the GC manager starts for any
		// other value, such as "false" or "no", and stays off when the property is unset.
		String noGC = System.getProperty("wlss.noExplictGC","true");
		if (Boolean.valueOf(noGC) == false) {
			if (DEBUG.isEnabled())
				Debug.say("Starting GC Manager");
			new GCManager();
		} else {
			if (DEBUG.isEnabled())
				Debug.say("GC Manager disabled");
		}
		
		//initialize the security library 
		intializeSecurityLibrary();
		
		EngineLogger.logCanaryServerStarted(serverName);

		//--------------------------------------------------------------------
        // Pin Message Parser classes into memory
        //--------------------------------------------------------------------
		try {
			// Parse failures are only logged; the constructor continues either way.
			SipMessageParser.parse(DUMMY_MSG);
        } catch (IOException ioe) {
			Debug.say("Unable to parse SIP message. " + ioe.getMessage());
            if (DEBUG.isEnabled()) {
            	ioe.printStackTrace();
            }
        } catch (SipEngineException sspe) {
            Debug.say("Unable to parse SIP message. " + sspe.getMessage());
            if (DEBUG.isEnabled()) {
                sspe.printStackTrace();
            }
        }
        
        //Initialize TraceLoggerSingleton
        TraceLoggerSingleton.getInstance();
        
        //Read the ConnectionReusePools from the config and instantiate into ConnectionManager 
        ConnectionReusePoolBean cBeans[] = ServerConfig.getSipServerBean().getConnectionReusePools();
        		
        if (DEBUG.isEnabled()) {
        	Debug.say("Number of configured connection pools " + cBeans.length);
        }
        
        // Pools are added in configured order; a pool over MAX_CONNECTIONS_PER_DESTINATION aborts
        // construction with InternalError, after earlier pools have already been added.
        for (int i = 0; i < cBeans.length; i++) {
        	ConnectionReusePoolBean cBean = cBeans[i];
        	
        	if (cBean.getMaximumConnections() > ConnectionManager.MAX_CONNECTIONS_PER_DESTINATION) {
        		throw new InternalError("Unable to start server configured max connections exceeds on pool:" + cBean.getPoolName() + 
        				"excceds max limit: " + cBean.getMaximumConnections());
        	}
        	ConnectionManager.getInstance().addDestination(cBean);
        	
        	if (DEBUG.isEnabled()) {
        		Debug.say(i + " Added connection bean info: " 
        				+  " poolname " + cBean.getPoolName() 
        				+ " dest " + cBean.getDestination() 
        				+ " port "  + cBean.getDestinationPort() 
        				+ " maxc "  + cBean.getMaximumConnections());
        	}
        }// for all connection reuse pools configured
	} 
	
	/**
	 * Loads the class named by wlss.callstate.manager.classname and calls its constructor that
	 * takes a CanaryServer; if reflection fails, shutdown is started and null is returned.
	 */
	private CallStateManager createCallStateManager() {

		CallStateManager csm = null;
		
		String callStateManagerClass = System.getProperty("wlss.callstate.manager.classname", "com.bea.wcp.sip.replicatedstore.server.ReplicatedCallStateManager");
        
        if (ServerConfig.isReplicationEnabled()
                ) {

        	if (ServerConfig.LOCAL_REPLICATION_ENABLED) 
        		EngineLogger.logLocalReplicationEnabled(); 
        	else
        		EngineLogger.logReplicationEnabled();

        	try {
                csm = (CallStateManager)(Class.forName(callStateManagerClass)).getConstructor(CanaryServer.class).newInstance(this);
            }catch(Exception	e) {
            	CommonService.startShuttingDown(0, false, e);
            }
            assert csm != null;
        } else {
        	EngineLogger.logReplicationDisabled();
        	// Without replication, call state is held by a LocalCallStateManager.
        	csm = new LocalCallStateManager(this);
        }
        return csm;

    }

    
    /**
     * Creating the ID token initializes the security library; timestamps around it are logged when
     * debug or performance logging is enabled.
     */
    private void intializeSecurityLibrary(){
		if (DEBUG.isEnabled() || SPL_ENABLED){
			Debug.timestamp("<WLSS> Started initialization of the security library");
		}
		IDUtils.createToken();
		if (DEBUG.isEnabled() || SPL_ENABLED){
			Debug.timestamp("<WLSS> Completed initialization of the security library");
		}
	}

	/**
	 * A failure creating SipServerRuntime is only logged and leaves serverRuntime null, which is
	 * then passed to the next two constructors; failures for the other three runtimes stop startup
	 * with InternalError.
	 */
	private void createRuntimeMBeans(){
		//create runtime MBeans for Server and Performance MBeans
        try {
			serverRuntime = new SipServerRuntime(this);
		} catch(ManagementException e) {
			EngineLogger.logErrorCreatingRuntimeMBean("SipServerRuntime", e);
		}

	    try {
	        perfRuntime = new SipPerformanceRuntime(this, serverRuntime);
	    } catch (ManagementException e) {
    		EngineLogger.logErrorCreatingRuntimeMBean("SipPerformanceRuntime", e);
    		throw new InternalError("Unable to start server without SipPerformanceRuntime");
	    }

	    try {
			snmpTrapRuntime = new SipServletSnmpTrapRuntime(serverRuntime, CommonService.theOne().getSNMPAgent());
	    } catch (ManagementException e) {
	    	EngineLogger.logErrorCreatingRuntimeMBean("SipServletSnmpTrapRuntime", e);
    		throw new InternalError("Unable to start server without SipServletSnmpTrapRuntime");
	    }
	    
	    try {
			extLoadBalMBean = new ExternalLoadBalancerRuntime();
	    } catch (Exception e) {
	    	EngineLogger.logErrorCreatingRuntimeMBean("ExternalLoadBalancerMBean", e);
    		throw new InternalError("Unable to start server without ExternalLoadBalancerMBean");
	    }
	}
	
	/**
	 * Each runtime is unregistered on its own, so a failure in one does not skip the rest, and
	 * each field is nulled even when unregistering fails.
	 */
	private void unregisterRuntimeMBeans() {
        try {
        	if (serverRuntime != null) {
        		serverRuntime.unregister();
        	}
         } catch (ManagementException e) {
     		EngineLogger.logErrorUnregisteringRuntimeMBean("SipServerRuntime", e);
         }
         serverRuntime = null;
         
         try {
         	if (perfRuntime != null) {
         		perfRuntime.unregister();
         	}
         } catch (ManagementException e) {
     		EngineLogger.logErrorUnregisteringRuntimeMBean("SipPerformanceRuntime", e);
         }
         perfRuntime = null;

         try {
          	if (snmpTrapRuntime != null) {
          		snmpTrapRuntime.unregister();
          	}
          } catch (ManagementException e) {
      		EngineLogger.logErrorUnregisteringRuntimeMBean("SipServletSnmpTrapRuntime", e);
          }
         snmpTrapRuntime = null;
	}

	/**
	 * Returns null for no overload config; the "queue-length" policy gives a queue-based
	 * controller, and any other policy gives a session-rate controller whose threshold and release
	 * values are narrowed to int.
	 */
	private AdmissionController getAdmissionController(OverloadBean overload) {
        if (overload == null) return null;
		if (overload.getThresholdPolicy().equals("queue-length")) {	
			return new QueueLengthAdmissionController(overload, "wlss.transport");
		} else {
			return new SessionRateAdmissionController((int)overload.getThresholdValue(),(int)overload.getReleaseValue(), this);
		}
	}

	public Transport getTcpTransport(NetworkAccessPointMBean mbean) {
	    return conf.getTcpTransport(mbean);
	}

	public ServerChannel getNetworkChannel(Transport transport) {
		return conf.getNetworkChannel(transport);
	}

	/**
	 * Activates admission control before attaching the SNMP listener, starts performance logging
	 * when enabled, configures access logging (which can throw at runtime), and finally registers
	 * for app router configuration events.
	 */
	public final void start() {
		AdmissionController controller = txnMgr.getAdmissionController();
		if (controller != null) {
			controller.activate();
            controller.addListener(new SnmpAdmissionListener());
		}
		//------------------------------------------------------------------
		// Log select system performance numbers
		//------------------------------------------------------------------
		if (SPL_ENABLED) startSipPerformanceLogger();			
		// initialize the AccessLogger.  This may throw various runtime exceptions
		// if there's a problem.
		initAccessLogger();
		// listen for app router configuration changes
		AppRouterConfigManager.getInstance().addEventListener(this);
	}
	
	/**
	 * Initializes the AccessLogger according to the config parameters.
	 */
	private void initAccessLogger() {
		// read in the message debug config, and then enable the stuff
		MessageDebugBean msgDebug = ServerConfig.getSipServerBean().getMessageDebug();
	 	initAccessLogger(msgDebug);
	}
	
	/**
	 * Initializes the AccessLogger according to the passed in parameters.
	 * This may throw various runtime exceptions if there's a problem.
	 * @param msgDebug the message debug configuration, or null to disable tracing
	 */
	public void initAccessLogger(MessageDebugBean msgDebug) {
		// A null bean turns tracing off; otherwise the level must be valid or
		// IllegalArgumentException is thrown. Missing format parts are then filled in per level
		// and handed to the traffic info manager.
		TrafficInfoManager tim = txnMgr.getTrafficInfoManager();
		if(msgDebug != null) {	// message tracing is enabled
			if(ADMIN)
				Debug.say("SIPSERVER initAccessLogger() starting... level=" + msgDebug.getLevel() + ", pattern=" + ((msgDebug.getFormat() == null) ? "null" : msgDebug.getFormat().getPattern()) + ", tokens=" + ((msgDebug.getFormat() == null) ? "null" : ((msgDebug.getFormat().getTokens() != null) ? Arrays.toString(msgDebug.getFormat().getTokens()) : "null")));
			String levelStr = msgDebug.getLevel();
			TraceLogLevel level = TraceLogLevel.getInstance(levelStr);
			if (level == null) {
				TraceTextTextFormatter textFormatter = new TraceTextTextFormatter();
				throw new IllegalArgumentException(textFormatter.getInvalidLogLevelValue(levelStr, TraceLogLevel.VALID_VALUES.toString()));
			}
			// configured string-rep content types, always including application/sdp
			String[] strRepConTypes = (msgDebug.getStringRep() != null) ? msgDebug.getStringRep().getContentTypes() : null;
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// the add of application/sdp below would fail on it.
			List<String> strRepContentTypes = (strRepConTypes != null) ? (new ArrayList<String>(Arrays.asList(strRepConTypes))) : new ArrayList<String>();
			if(!strRepContentTypes.contains("application/sdp")) strRepContentTypes.add("application/sdp");			
			// get the LogFormat parameters from the config bean
			String pattern = null;
			String[] tokens = null;
			if (msgDebug.getFormat() != null) {
				pattern = msgDebug.getFormat().getPattern();
				tokens  = msgDebug.getFormat().getTokens();
			}
			// change tokens or pattern based on TraceLogLevel, if necessary
			if(level == TraceLogLevel.FULL) {
				if(tokens == null || tokens.length == 0) { tokens = TraceLogConstants.FULL_MSG_FORMAT_TOKENS; }
			} else if (level == TraceLogLevel.BASIC) {
				if(pattern == null || pattern.trim().length() == 0) { pattern = "{0}, {1}, {2}, {3}, {4}, {5}"; }
				if(tokens == null || tokens.length == 0) { tokens = TraceLogConstants.DEFAULT_BASIC_TOKENS; }
			} else {
				if(pattern == null || pattern.trim().length() == 0) { pattern = "{0}"; }
				if(tokens == null || tokens.length == 0) { tokens = TraceLogConstants.DEFAULT_TERSE_TOKENS; }
			}
			List tokList = Arrays.asList(tokens);
			if(ADMIN) Debug.say("SIPSERVER initAccessLogger() setting LogFormat: pattern=[" + pattern + "], tokList=" + tokList);
			tim.setLogFormat(level, pattern, tokList, strRepContentTypes);
		} else {
			if(ADMIN) Debug.say("SIPSERVER initAccessLogger() DISABLING MessageDebug Tracing");
			tim.setLogEnabled(false); 
		}
	}
	
	/**
	 * Start the transport
	 */
	public void startTransport() {
		// UDP threads and the sideways transport start first, then the flag is set, and only then
		// are the requests queued in contexts sent.
		conf.startUdpThreads();	
		sidewaysTransport.start();
		if(!ServerConfig.isSidewaysEnabled()) TransportLogger.logSidewaysDisabled();
		transportInitialized = true;
		sendPendingRequests();
	}
	
	/**
	 * A file that cannot be opened prints a stack trace and skips reporting altogether; otherwise
	 * reporting starts with any overridden period and format.
	 */
	private void startSipPerformanceLogger() {
		//------------------------------------------------------------
		// Start up the SipPerformanceLogger.
		// Its settings can be controlled by setting any of the
		// following properties:
		//
		//     wlss.spl.period       - period (long)
		//     wlss.spl.format       - format string (String)
		//     wlss.spl.file      - output file (String)
		//------------------------------------------------------------
		System.out.println("XXX System Performance Logging Enabled XXX");
		SipPerformanceLogger logger = new SipPerformanceLogger(perfRuntime);
		if (SPL_PERIOD != -1) logger.setPeriod(SPL_PERIOD);
		if (SPL_FORMAT != null) logger.setFormat(SPL_FORMAT);
		
		try {
			if (SPL_FILE != null) logger.setOutput(new PrintWriter(SPL_FILE));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		logger.startReporting();
	}

	public void shutdown() {
		// Stops connectors and UDP threads before the router, the runtime MBeans and finally call
		// state.
		connectorMgr.terminate();
		conf.stopUdpThreads();
        ApplicationRouterManager.getInstance().shutdown();
        unregisterRuntimeMBeans();
        callStateMgr.stop();
	}

	public Iterator<String> getDeployedNames() {
		// Iterates the live key set, which includes the blank context's deployed name.
		return contextMap.keySet().iterator();
	}


	public Collection<CanaryContext> getAllContext()
	{
		return contextMap.values() ;
		
	}
	
	
	/**
	 * @return the set of application names, which are names used by app router
	 */
	public Set<String> getApplicationNames() {
		// Returns the live key set of the map, not a copy.
		return appName2DeployedNamesMap.keySet();
	}

	/**
	 * Returns the CallStateManager used by this container
	 * @return CallStateManager
	 **/
	public CallStateManager getCallStateManager() {
		return this.callStateMgr;
	}
	
	public PerformanceManager getPerformanceManager() {
		return this.performanceManager;
	}
	
	/**
	 * Returns the TransactionManager used by this container
	 * @return TransactionManager
	 **/
	public TransactionManager getTransactionManager() { 
		return this.txnMgr;
	}  
	
	public SipPerformanceRuntime getSipPerformanceRuntime() {
		return this.perfRuntime;
	}
	
	public SipServerRuntime getSipServerRuntime() {
		return this.serverRuntime;	
	}
	
	public SipServletSnmpTrapRuntime getSipServletSnmpTrapRuntime() {
		return this.snmpTrapRuntime;	
	}
	
	public ExternalLoadBalancerRuntime getExternalLoadBalancerMBean() {
		return extLoadBalMBean;
	}
	
	public MessageHandler getMessageHandler() { 
		return this.msgHandler;
	}
	
	public LocalTransport getLocalTransport() {
		return localTransport;
	}
	
	public SidewaysTransport getSidewaysTransport() {
		return sidewaysTransport;
	}
	
	public ConnectorManager getConnectorManager() {
		return connectorMgr;
	}
	/**
	 * Returns the ExtensionManager used by this container
	 * @return ExtensionManager
	 **/
	public SipServerExtensionManager getExtensionManager() {
		return this.extensionMgr;
	}

	public ServletMappingManager getMappingManager() {
		return mappingMgr;
	}
	
	public MessageListenerManager getMessageListenerManager() {
		return msgListenerMgr;
	}
	
	public AccessLogger getAccessLogger() {
		return txnMgr.getAccessLogger();
	}
	
	public SipApplicationRouter getApplicationRouter() {
		return arDelegate.getSipApplicationRouter();
	}
	
	public String getListenHost(ConnectorID cID) {
		return napMgr.getListenHost(cID);
	}
	
	public InetAddress getListenAddress(ConnectorID cID) {
		return napMgr.getListenAddress(cID);
	}

	/**
	 * Adds only to contextMap, so the context is not found by application name, fires no event and
	 * is not in deployedContexts.
	 */
	public void installTestContext(CanaryContext ctx) {
		contextMap.put(ctx.getDeployedName(), ctx);
	}
	
	public String getParameter(String name) {
		return cparams.getString(name);
	}

	public void removeConnector(Connector connector) {
		connectorMgr.removeConnector(connector);
	}

	/**
	 * Returns the container name. Should be unique for each 
	 * JVM instance. 
	 * @return container name
	 **/
	public String getContainerName() {
		return serverName;
	}

	/* *** *** *** *** *** *** *** *** *** *** *** *** *** ***
	 * Canary server as a event generator 
	 * *** *** *** *** *** *** *** *** *** *** *** *** *** ***/
	private void sendEvent(int eventType, String appName) {
		synchronized (listenerSet) {
			if (listenerSet.size() == 0) return;
			CanaryServerEvent event = new CanaryServerEvent(this, eventType, appName);
			Iterator<CanaryServerEventListener> iter = listenerSet.iterator();
			while (iter.hasNext()) {
				CanaryServerEventListener listener = iter.next();
				listener.notify(event);
			}
		}
	}

	/**
	 * An empty list is rebuilt on each call, so with no connectors every call scans the connectors
	 * again.
	 */
	public List<SipURI> getOutboundList() {
		// List is never modified; other threads can use it safely,
		// even if it is requested after an update
		if (outboundList == null || outboundList.isEmpty())
			initOutboundInterfaceList();
        return outboundList;
	}

	/**
	 * Rebuilds the shared list, then has each non-default context refresh its own copy.
	 */
	public void updateOutboundInfterfaceList() {
		initOutboundInterfaceList();
        // now update all the contexts
		for (CanaryContext context : contextMap.values()) {
			// make sure the default context is not involved here
			if (!context.isDefaultApp()) {
				context.setOutboundInterfaceList();
			}
		}
	}
	
	/**
	 * The set drops duplicate public URIs and skips null connectors; the resulting order follows
	 * the HashSet, not connector order, and the new list is published with a single field write.
	 */
	private void initOutboundInterfaceList() {
		Set<SipURI> set = new HashSet<SipURI>();
		Iterator connectors = connectorMgr.getConnectors();
        
        while (connectors.hasNext()) {
        	Connector connector = (Connector)connectors.next();
        	if (connector != null)
        		set.add(connector.getPublicURI());
        }
        List<SipURI> list = new ArrayList<SipURI>(set.size());
        list.addAll(set);
        outboundList = list;
	}

	
	public void addEventListener(CanaryServerEventListener listener) {
		synchronized (listenerSet) {
			// Set semantics: adding the same listener twice has no effect, and removal reports
			// whether it was present.
			listenerSet.add(listener);
		}
	}
		
	public boolean removeEventListener(CanaryServerEventListener listener) {
		synchronized (listenerSet) {
			return listenerSet.remove(listener);
		}
	}


	public ServletContext getContextByDeployedName(String deployedName) {
		return contextMap.get(deployedName);
	}
	

	/**
	 * Resolves through the application's most recently deployed name, so with two deployed
	 * versions of one application the newer one's context is returned; an unknown name gives null.
	 */
	public ServletContext getContextByApplicationName(String appName) {
		if (appName == null)
			return null;
		String deployedName = getDeployedNameByApplicationName(appName);
		if (deployedName == null)
			return null;
		return contextMap.get(deployedName);
	}

	private String getDeployedNameByApplicationName(String appName) {
		AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
		if (a2d == null)
			return null;
		return a2d.getMostRecentlyDeployedName();
	}
	
	public CanaryContext getCanaryContextByDeployedName(String deployedName) {
		return (CanaryContext)getContextByDeployedName(deployedName);
	}
	
	public CanaryContext getCanaryContextByApplicationName(String appName) {
		return (CanaryContext)getContextByApplicationName(appName);
	}
	
	/**
	 * Each name must already have an entry in appName2DeployedNamesMap, since the entry is
	 * dereferenced without a check.
	 */
	public void notifyDeploymentToAR(List<String> appNames) {
		for (String appName : appNames) {
			AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
			a2d.notifyDeploymentToAR();
		}
	}
	
	public void notifyUndeploymentToAR(List<String> appNames) {
		for (String appName : appNames) {
			AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
			a2d.notifyUndeploymentToAR();
		}
	}

	/**
	 * Returns null and does nothing more for an unknown deployed name. When the application's last
	 * deployed name goes, the app router is notified and the application entry is removed; with
	 * deployed names A and B under one application, removing A keeps the entry and removing B then
	 * drops it.
	 */
	public CanaryContext uninstallContext(String deployedName) {
		if (DEPLOYMENT) Debug.say("uninstall context: " + deployedName);
		CanaryContext context = contextMap.remove(deployedName);
		if (context == null) {
			return null;
		}
		
		// remove deployed name 
		AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(context.getApplicationName());
		// Even when the name was not recorded under its application, the rest of the cleanup below
		// still runs.
		if (a2d == null || a2d.removeDeployedName(deployedName) == false) {
			if (DEPLOYMENT)
				Debug.say("unable to uninstall context: " + deployedName);
		}
		else {
			// if no deployed name under one application name, remove application name
			if (a2d.isDeployedNameEmpty()) {
				// remove application and notify app router
				if (DEPLOYMENT)
					Debug.say("remove application and notify AR : " + context.getApplicationName());
				context.notifyUndeployedToAR();
				appName2DeployedNamesMap.remove(context.getApplicationName());
			}
		}
		// Mappings, event 3 and the SNMP trap follow for every context that was in contextMap.
		deployedContexts.remove(deployedName);
		mappingMgr.unregisterMappings(context);
		// event type 3: application uninstalled
		sendEvent(3, deployedName);
        SNMPAgent agent = CommonService.theOne().getSNMPAgent();
        if (agent != null) {
        	agent.sendAppUndeployedTrap(deployedName);
        }
        return context;
	} 

	/**
	 * Records the new context by deployed name and reports event 1; updateAppName2DeployedNameMap
	 * is what adds the application name entry. Any Throwable is reported as event 2 with an SNMP
	 * trap and rethrown wrapped in RuntimeException.
	 */
	public CanaryContext installContext(String deployedName, ServletContext httpContext, ClassLoader loader, SipAnnotationData anndata) {
		if (DEPLOYMENT)
			Debug.say("Installing context: deployedName[" + deployedName + "]");
		SNMPAgent agent = CommonService.theOne().getSNMPAgent();
		try {
			CanaryContext ctx = new CanaryContext(deployedName, httpContext, this, anndata, loader);
			if (DEPLOYMENT)
				Debug.say("Installing context: contextMap put deployedName[" + deployedName + "] appName[" + ctx.getApplicationName() + "]");

			contextMap.put(deployedName, ctx);
			deployedContexts.add(deployedName);
			EngineLogger.logSipApplicationDeployed(deployedName);
			if (ctx.getApplicationVersion() != null)
				EngineLogger.logSipAppVersionFound(ctx.getDeployedBaseName(), ctx.getApplicationVersion());
			// event type 1: application installed
			sendEvent(1, deployedName);
			if (agent != null) {
				agent.sendAppDeployedTrap(deployedName);
			}
			return ctx;
		}
		catch (Throwable e) {
			// An empty deployed name is reported as "DefaultWebApp".
			String appName = (deployedName.length() != 0) ? deployedName : "DefaultWebApp";
			EngineLogger.logSipApplicationFailedToDeploy(appName, e);
			// event type 2: application install failed
			sendEvent(2, appName);
			if (agent != null) {
				agent.sendAppFailedDuringDeployTrap(appName, e.getMessage());
			}
			throw new RuntimeException(e);
		}
	}

	public boolean isTransportInitialized() {
		return transportInitialized;
	}
	
	/**
	 * Holds the contextMap monitor while sending each context's queued requests; a failed send is
	 * logged only under debug and the loop moves on to the next request.
	 */
	private void sendPendingRequests() {

		synchronized(contextMap) {

			Iterator iter;
			List requests;

			for (CanaryContext context : contextMap.values())
			{
				requests = context.getPendingRequests();
				iter = requests.iterator();

				if (DEBUG.isEnabled()) {
					if (iter.hasNext()) {
						Debug.say("sending queued requests");
					}
				}

				while (iter.hasNext()) {
					SipServletRequestImpl req = (SipServletRequestImpl)iter.next();
					try {
						req.send();
					}
					catch (Exception e) {
						if (DEBUG.isEnabled()) {
							Debug.say("Failed to send queued request =[" + req + "]");
							e.printStackTrace(); 
						}
					}
				}
			}

		}
	}


	// Tells whether the server accepts client traffic
	public boolean isRunning() {
		return sipServerRunning;
	}

	public SipServerRuntimeMBean getSipServerRuntimeMBean() {
		return serverRuntime;
	}

	/**
	 * Order matters: filters, then transport, then call state, then the running flag and load
	 * balancer notice, then the app router. Any RuntimeException starts server shutdown.
	 */
	public void prepareToAcceptClientTraffic()
	{
		try
		{
			if (DEBUG.isEnabled()) Debug.here();
			initFilterManager();
            startTransport();
            //Start the CallStateManager after Transport is up
            getCallStateManager().start();
            sipServerRunning = true;
            SipServer.theOne().notifyLoadBalancer();

            try{
            	// A router init failure starts shutdown, yet the steps below still run.
            	ApplicationRouterManager.getInstance().init();
            }catch(Throwable e){
            	EngineLogger.logAppRouterException(e);
            	CommonService.startShuttingDown(0, false, e);
            }
            arDelegate = ApplicationRouterDelegate.getInstance();
            EngineLogger.logAppRouterLoaded(arDelegate.getSipApplicationRouter().getClass().getName());
            
            // activate the records of the started applications
            if (getApplicationRouter() != null) {
            	List<String> deployedAppNames = new ArrayList<String>();
            	for (CanaryContext context : contextMap.values()) {
                    if (context.isStarted() && !context.isDefaultApp()) {
                        // activate the corresponding record in appName2DeployedNamesMap
                        AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(context.getApplicationName());
                        a2d.activate();
                        deployedAppNames.add(context.getApplicationName());
                    }
                }
            }
            
			// invoke the servlet listeners of the started contexts
			for (CanaryContext context : contextMap.values()) {
				if(context.isStarted()) {
					context.invokeServletListeners();
				}
			}
			
		}
		catch (RuntimeException re)
		{
			CommonService.startShuttingDown(0, false, re);
		}
	}

	/**
	 * Builds a new FilterManager from the configured filters each time and replaces the one in the
	 * transaction manager.
	 */
	private void initFilterManager()
	{
		FilterBean[] fmbs = ServerConfig.getSipServerBean().getFilters();
		txnMgr.setFilterManager(new FilterManager(this, fmbs));
	}

	// null resets the default servlet to the blank servlet
	public void setDefaultServlet(CanaryServlet cservlet) {
		if (cservlet != null) {
			defaultServlet = cservlet;
		} else {
			defaultServlet = blankServlet;
		}
	}

	public CanaryServlet getDefaultServlet() {
		return defaultServlet;
	}

	/**
	 * Creates the application's entry on first use, then records the deployed name under it.
	 */
	public void updateAppName2DeployedNameMap(String appName, String deployedName) {
		AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
		if (a2d == null) {
			a2d = new AppName2DeployedNamesInfo(appName);
			appName2DeployedNamesMap.put(appName, a2d);
		}
		a2d.putDeployedName(deployedName);
	}

	/**
	 * Schedules itself through ScheduledTrigger and forces a GC on each trigger; schedule() sets
	 * the next run from the last GC's duration.
	 */
	static class GCManager implements Schedulable, Triggerable {
	
		private final boolean debug = DEBUG.isEnabled()
										|| Boolean.getBoolean("wlss.spl.enabled")
										|| Debug.getCategory("wlss.Status").isEnabled();
		private long lastGcDuration;
	
		GCManager() {
			try {
				new ScheduledTrigger(this, this).schedule();
			} catch (TimeTriggerException e) {
				e.printStackTrace();
			}
		}
	
		public long schedule(long time) {
			// Under 150 ms the next GC is 30 s later; otherwise it is 200 times the duration,
			// keeping GC near 0.5% of the time. A 500 ms GC gives 100000 ms, and at exactly 150 ms
			// both rules give 30000. The first run comes 30 s after start.
			return time + (lastGcDuration < 150
							? 30000			// never GC more often than 30 seconds
							: 200 * lastGcDuration);	// or spend more than 0.5% of the time in GC
		}
	
		public void trigger(Schedulable scheduler) {
			// Measures wall-clock time around System.gc(), which feeds the next schedule() call.
			long start = System.currentTimeMillis();
			System.gc();
			lastGcDuration = System.currentTimeMillis()-start;
			if (debug)
				System.out.println("GC took "+lastGcDuration+", next GC after "+new Date(schedule(start)));
		}
	}
	
	/**
	 * Registers the transport, timer, connect and two tracing work managers; the constructor calls
	 * it before building the connector manager.
	 */
	private static final class EngineWorkManagerHelper extends WorkManagerHelper
	{
	    void initialize() {
			initialize("wlss.transport", 50, -1, -1);   
		    initialize("wlss.timer", 100, -1, 16);
		    initialize("wlss.connect", 1000, 1, -1);    
		    initialize("wlss.tracing.local", 50, 1, 1);   
		    initialize("wlss.tracing.domain", 50, 1, 1);  
		}
	}
 
	/**
	 * Only the "State" property, matched case-insensitively, is handled. RUNNING starts client
	 * traffic once, since repeated RUNNING events see sipServerRunning already true.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("State".equalsIgnoreCase(evt.getPropertyName())) {
			String value = (String) evt.getNewValue();
			if(value.equals("RUNNING") && sipServerRunning == false) {
				prepareToAcceptClientTraffic();
				} else if(value.equals("SUSPENDING") || value.equals("SHUTDOWN") || value.equals("SHUTTING_DOWN")) {
						// Stops accepting traffic and sends a shutdown trap, except when warm
						// restart and colocated replication are both enabled and the state is
						// SUSPENDING, which keeps the server running.
						if (!ALLOW_WARM_RESTART || 
								!ServerConfig.COLOCATED_REPLICATION_ENABLED || 
									!value.equals("SUSPENDING")) { 
							sipServerRunning = false;
							SNMPAgent agent = CommonService.theOne().getSNMPAgent();
							if (agent != null) agent.sendServerShutdown(this.serverName);
			         }
			}
		}
	}

	public WorkManagerHelper getWorkManagerHelper() {
		return workManagerHelper;
	}
	
	/**
	 * This and the next four callbacks take no action; of the router configuration events, only
	 * the default application name change alters this server's state.
	 */
	@Override
	public void onConfigurationChange(AppRouterConfiguration config) throws AppRouterConfigException {
	}

	@Override
	public void onDefaultAppRouterActivate(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
	}

	@Override
	public void onDefaultAppRouterConfigurationChange(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
	}
	
	@Override
	public void onCustomAppRouterActivate(String jarLocation, Properties configProperties) throws AppRouterConfigException {
	}
	
	@Override
	public void onCustomAppRouterJarChange(String location) throws AppRouterConfigException {
	}

	/**
	 * A blank or whitespace name resets the default to the blank context. Otherwise the first
	 * context found with that application name becomes default, in HashMap order when several
	 * deployed names share it; an unknown name throws and leaves the default unchanged.
	 */
	@Override
	public void onDefaultApplicationNameChange(String appName) throws AppRouterConfigException {
		if (appName.trim().length() == 0) {
			defaultContext = blankContext;
			return;
		}
		for (CanaryContext context : contextMap.values())	{
			if (context.getApplicationName().equals(appName)) {
				defaultContext = context;
				return;
			}
		}
		throw new AppRouterConfigException("default application [" + appName + "] is not found.");
	}
}
