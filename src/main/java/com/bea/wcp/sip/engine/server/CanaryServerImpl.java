/*
 * Builds and wires the SIP servlet engine and tracks the applications deployed on it. The
 * constructor creates the work managers, connectors, runtime MBeans, call state store,
 * transaction, transport and flow managers in a fixed order, then checks the connection reuse
 * pools. start() turns on overload protection, message tracing and the flow manager. A later
 * "State" change to RUNNING calls prepareToAcceptClientTraffic, which starts the router, transport
 * and call state, binds the DNS resolver and activates started applications. Contexts are held in
 * contextMap by deployed name, with appName2DeployedNamesMap linking each application name to its
 * deployed names; the default context and servlet fall back to a blank pair.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.DnsResolverAdapter;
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
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.ar.AppName2DeployedNamesInfo;
import com.bea.wcp.sip.engine.server.ar.ApplicationRouterDelegate;
import com.bea.wcp.sip.engine.server.ar.ApplicationRouterManager;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigException;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigManager;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfiguration;
import com.bea.wcp.sip.engine.server.olp.OverloadProtection;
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
import com.bea.wcp.sip.management.internal.ExternalLoadBalancerRuntime;
import com.bea.wcp.sip.management.internal.SipServerRuntime;
import com.bea.wcp.sip.management.performance.PerformanceManager;
import com.bea.wcp.sip.management.runtime.SipServerRuntimeMBean;
import com.bea.wcp.sip.management.snmp.SNMPAgent;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.StringHolder;
import com.bea.wcp.sip.util.WorkManagerHelper;

import java.beans.PropertyChangeEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouter;

import weblogic.jndi.Environment;
import weblogic.management.ManagementException;
import weblogic.protocol.ServerChannel;
import weblogic.time.common.Schedulable;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;
import weblogic.time.server.ScheduledTrigger;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * A Servlet Container: manages servlet applications
 */
public final class CanaryServerImpl implements CanaryServer {

	/**
	 * DEBUG is checked at each use, while DEPLOYMENT and ADMIN are read once when the class loads,
	 * so enabling those two categories later has no effect here.
	 */
	private static final DebugCategory DEBUG 	= Debug.getCategory("wlss.SipEngine");		
	private static final boolean DEPLOYMENT 	= Debug.getCategory("wlss.Deployment").isEnabled();		
	private static final boolean ADMIN 			= Debug.getCategory("wlss.Admin").isEnabled();
	

	/**
	 * Keyed by deployed name and seeded with the blank context by the constructor; only
	 * sendPendingRequests locks it.
	 */
	private final Map<String,CanaryContext> contextMap 				= new HashMap<String,CanaryContext>();
	/**
	 * Maps an application name to the deployed names it has; lookups by application name resolve
	 * through the most recently deployed one, and uninstallContext drops the entry once its last
	 * deployed name is gone.
	 */
	private final Map<String,AppName2DeployedNamesInfo> appName2DeployedNamesMap = new HashMap<String,AppName2DeployedNamesInfo>();
	/**
	 * Assigned only in prepareToAcceptClientTraffic, so getApplicationRouter may be called only
	 * after that has run.
	 */
	private ApplicationRouterDelegate arDelegate;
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
	private final FlowManager flowMgr;  
	private String serverName;
	private String configuredServerName;
	
	private final StringHolder cparams;
	private final EngineWorkManagerHelper workManagerHelper = new EngineWorkManagerHelper();
	
	private final PerformanceManager performanceManager;
	
	/**
	 * Fallback application used when no default application is configured; registered in both maps
	 * by the constructor.
	 */
	private CanaryContext blankContext = new CanaryContextImpl(this);
	
	private final CanaryServlet blankServlet = CanaryServlet.getInstance(new BlankServlet(),blankContext);
	
	/**
	 * Package-private so other engine classes can read it; setDefaultServlet swaps it and a null
	 * argument restores blankServlet.
	 */
	CanaryServlet defaultServlet = blankServlet;
	private CanaryContext defaultContext = blankContext;
	
	private final Set<CanaryServerEventListener> listenerSet = new HashSet<CanaryServerEventListener>();
	private List<SipURI> outboundList;
	private ServerConfig conf;
	/**
	 * Becomes true in startTransport just before the queued requests are sent.
	 */
	private boolean transportInitialized = false;
	
	/**
	 * A list of active deployed Contexts
	 */
	private List<String> deployedContexts = new ArrayList<String>();
	

	/**
	 * The SPL settings are read once at class load; SPL_PERIOD keeps -1 when the property is
	 * absent, which startSipPerformanceLogger treats as "leave the logger's own period".
	 */
	private static final boolean SPL_ENABLED  = isStatusEnabled();
	private static final String SPL_FILE 	  = System.getProperty("wlss.spl.file");
	private static final long SPL_PERIOD 	  = Long.getLong("wlss.spl.period", -1);
	private static final String SPL_FORMAT    = System.getProperty("wlss.spl.format");
	
	/**
	 * Set true only after transport and call state have started; the "State" listener clears it on
	 * suspend or shutdown and uses it to avoid running prepareToAcceptClientTraffic twice.
	 */
	private boolean sipServerRunning=false;
	
	/**
	 * Boolean.parseBoolean returns false for a missing property, so the wlss.Status debug category
	 * then decides.
	 */
	private static boolean isStatusEnabled() {
		boolean flag = Boolean.parseBoolean(System.getProperty("wlss.spl.enabled"));
		if (!flag) { flag = Debug.getCategory("wlss.Status").isEnabled(); }
		return flag;
	}

	/*
	 * Dummy message used to prime the SIP parser.
	 */
	private static final byte[] DUMMY_MSG = initDummyMsg();
	/**
	 * Every Java platform must support UTF-8, so the catch branch is not expected to run; if it
	 * did, the method would return null.
	 */
	private static byte[]  initDummyMsg() {
		byte[] dummyMsg = null;
		try {
			dummyMsg =  ("INVITE sip:p101a@127.0.0.1;transport=udp SIP/2.0\n" +
					"Call-ID: 3ef925e172e183609ad996289926c9f1@127.0.0.1\n" +
					"CSeq: 1 INVITE\n" +
					"From: <sip:tester@127.0.0.1:5080>;tag=from101A\n" +
					"To: <sip:p101a@127.0.0.1:5081>\n" +
					"Via: SIP/2.0/UDP 127.0.0.1:5080;branch=z9hG4bK94291aee616c23fb5cccf494a7e73332\n" +
					"Max-Forwards: 70\n" +
					"Contact: <sip:tester@127.0.0.1:5080>\n" +
					"Content-Length: 0\n").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("Fail: Unsupport 'UTF-8' encoding.");}
		}
		return dummyMsg;
	}
	
	/**
	 * A missing property parses to false, so warm restart stays off unless set to "true" in any
	 * case.
	 */
	private static final boolean ALLOW_WARM_RESTART = Boolean.parseBoolean(System.getProperty("wlss.allow.warm.restart"));
	
	public CallStateManager getCallStateManager() {
		return callStateMgr;
	}
	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}

	public TransactionManager getTransactionManager() {
		return txnMgr;
	}
	public SipPerformanceRuntime getSipPerformanceRuntime() {
		return perfRuntime;
	}
	public SipServerRuntime getSipServerRuntime() {
		return serverRuntime;
	}
	public SipServletSnmpTrapRuntime getSipServletSnmpTrapRuntime() {
		return snmpTrapRuntime;
	}
	public ExternalLoadBalancerRuntime getExternalLoadBalancerMBean() {
		return extLoadBalMBean;
	}
	public MessageHandler getMessageHandler() {
		return msgHandler;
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
	public SipServerExtensionManager getExtensionManager() {
		return extensionMgr;
	}

	public FlowManager getFlowManager() {
		return flowMgr;
	}
	public ServletMappingManager getMappingManager() {
		return mappingMgr;
	}
	public MessageListenerManager  getMessageListenerManager() {
		return msgListenerMgr;
	}
	/**
	 * The access logger belongs to the transaction manager; this is a pass-through.
	 */
	public AccessLogger getAccessLogger() {
		return txnMgr.getAccessLogger();
	}
	/**
	 * Return the SIP application router held by the delegate
	 * @return SipApplicationRouter the current application router
	 */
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
	 * Only puts the context into contextMap: no application-name entry, listener event or SNMP
	 * trap is produced.
	 */
	public void installTestContext(CanaryContext ctx) {
		contextMap.put(ctx.getDeployedName(), ctx);
	}


	/**
	 * Order matters: the blank context is registered first, work managers exist before any
	 * manager, runtime MBeans exist before flowMgr.init reads the cluster id, and callStateMgr is
	 * assigned before createFlowManager inspects its class.
	 */
	public CanaryServerImpl(ServerConfig conf) {
		this.conf = conf;
		cparams = conf.getContainerParams();
		configuredServerName = conf.getConfiguredServerName();
		serverName = conf.getServerName();
		// A configuration without a server name gets "canary".
		if (serverName == null) {
			serverName = "canary";
		}
		contextMap.put(blankContext.getDeployedName(),blankContext);
		AppName2DeployedNamesInfo a2d = new AppName2DeployedNamesInfo(blankContext.getApplicationName());
		a2d.putDeployedName(blankContext.getDeployedName());
		appName2DeployedNamesMap.put(blankContext.getApplicationName(), a2d);

	 	blankContext.setMainServlet(blankServlet);

		workManagerHelper.initialize();
		connectorMgr = new ConnectorManager(this,conf);
		napMgr = new NetworkAccessPointManager();
		napMgr.setConnectorManager(connectorMgr);	
		
		performanceManager = new PerformanceManager();

		// Assigns serverRuntime, perfRuntime, snmpTrapRuntime and extLoadBalMBean; flowMgr.init
		// below reads the cluster id from serverRuntime.
		createRuntimeMBeans();
		
		callStateMgr  = createCallStateManager();
		
		msgListenerMgr =  new MessageListenerManager();
		mappingMgr = new ServletMappingManager(this);
		txnMgr = new TransactionManager(this);
		msgHandler = new MessageHandler(this);
		localTransport = new LocalTransport(this);

		// Called after the transaction manager, message handler and local transport exist, and
		// before localTransport.init and the sideways transport are set up.
		connectorMgr.init();
		localTransport.init();
		sidewaysTransport = new SidewaysTransport(this);
		extensionMgr = new SipServerExtensionManager(this);
		flowMgr = createFlowManager();
		flowMgr.init(getSipServerRuntime().getClusterId());

		// Tokenized on commas and spaces, with runs of delimiters skipped; "a.jar, b.jar" yields
		// two entries.
		String jars = System.getProperty("sipService.SPI.jars");
		if(jars != null) {
			StringTokenizer token = new StringTokenizer(jars,", ");
			String[] jarFiles = new String[token.countTokens()];
			int index = 0;
	        while(token.hasMoreTokens()) {
	        	jarFiles[index++] = token.nextToken();
	        }
		}

		// The default "true" keeps the GC manager off; Boolean.valueOf returns false for anything
		// but "true" ignoring case, so "false" or even "yes" starts it.
		String noGC = System.getProperty("wlss.noExplictGC","true");
		if (!Boolean.valueOf(noGC)) {
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("Starting GC Manager");}
	  	    new GCManager();
		} else {
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("GC Manager disabled");}
		}
                // The security library is initialized before the server-started message is logged.
                intializeSecurityLibrary();
		EngineLogger.logCanaryServerStarted(configuredServerName);
		// Parsing the primer message once at startup; parse failures are only logged and
		// construction continues.
		try{SipMessageParser.parse(DUMMY_MSG);}
		catch(IOException ioe){com.bea.wcp.sip.util.Debug.say("Unable to parse SIP message. " + ioe.getMessage()); if(DEBUG.isEnabled()){ioe.printStackTrace();} }
		catch(SipEngineException sspe){ com.bea.wcp.sip.util.Debug.say("Unable to parse SIP message. " + sspe.getMessage()); if(DEBUG.isEnabled()){sspe.printStackTrace();} }

		/* Init logger */
		TraceLoggerSingleton.getInstance();

		// Each reuse pool is checked against ConnectionManager.MAX_CONNECTIONS_PER_DESTINATION in
		// order; a pool over the limit aborts construction with InternalError, after earlier pools
		// have already been added to ConnectionManager.
		ConnectionReusePoolBean [] cBeans = ServerConfig.getSipServerBean().getConnectionReusePools();
		if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("Number of configured connection pools " + cBeans.length);}
		for(int i=0; i<cBeans.length; i++) {
			ConnectionReusePoolBean cBean = cBeans[i];
			if(cBean.getMaximumConnections() > ConnectionManager.MAX_CONNECTIONS_PER_DESTINATION) {
				throw new InternalError("Unable to start server configured max connections exceeds on pool:" +
						cBean.getPoolName() + "excceds max limit: " + cBean.getMaximumConnections());
			}
			ConnectionManager.getInstance().addDestination(cBean);
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say(i + " Added connection bean info: " +
					" poolname " + cBean.getPoolName() + " dest " + cBean.getDestination() +" port "+ cBean.getDestinationPort() + " maxc " + cBean.getMaximumConnections());
			}
		}
	}

	/**
	 * With replication enabled, the class named by wlss.callstate.manager.classname (defaulting to
	 * the cache-backed store) is loaded and built through its CanaryServer constructor; a load
	 * failure begins shutdown and leaves csm null, which the assert catches only when assertions
	 * are enabled. Without replication a LocalCallStateManager is used.
	 */
	private CallStateManager createCallStateManager() {
		CallStateManager csm = null;
		String callStateManagerClass = System.getProperty("wlss.callstate.manager.classname","com.bea.wcp.sip.replicatedstore.server.CoherenceCallStateManager");
		if (ServerConfig.isReplicationEnabled()) {
			if (ServerConfig.LOCAL_REPLICATION_ENABLED) {
				EngineLogger.logLocalReplicationEnabled();
			} else {
				EngineLogger.logReplicationEnabled();
			}
			try {
				csm = (CallStateManager) Class.forName(callStateManagerClass).getConstructor(CanaryServer.class).newInstance(this);				
			} catch (Exception e) {
				CommonService.startShuttingDown(0, false, e);
			}
			assert(csm!=null);
		} else {
			EngineLogger.logReplicationDisabled();
			csm = new LocalCallStateManager(this);
		}
		return csm;
	}
	
	
	/**
	 * Chooses by substring of the call state manager's class name, so a subclass whose name
	 * contains "CoherenceCallStateManager" also gets the cluster flow manager; a failed reflective
	 * load begins shutdown and returns null.
	 */
	private FlowManager createFlowManager() {
		FlowManager fm = null;

		if(getCallStateManager().getClass().getName().contains("CoherenceCallStateManager")) {
			// Loaded by name, like that call state manager: the cluster flow manager is built only
			// with the cache-backed store.
			try {
				fm = (FlowManager) Class.forName("com.bea.wcp.sip.engine.connector.transport.flow.cluster.ClusterFlowManager")
					.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				CommonService.startShuttingDown(0, false, e);
			}
		} else {
			fm = new FlowManager();
		}
		return fm;
	}
	
	/**
	 * Timestamps bracket IDUtils.createToken when debugging or performance logging is on, to show
	 * how long startup spends there.
	 */
	private void intializeSecurityLibrary() {
        if ( DEBUG.isEnabled() || SPL_ENABLED) {
            com.bea.wcp.sip.util.Debug.timestamp("<WLSS> Started initialization of the security library");
        }
        IDUtils.createToken();
        if ( DEBUG.isEnabled() || SPL_ENABLED ) {
            com.bea.wcp.sip.util.Debug.timestamp("<WLSS> Completed initialization of the security library");
        }
	}

	/**
	 * A failure to create SipServerRuntime is only logged, leaving serverRuntime null for the
	 * runtimes built after it; failures of the other three throw InternalError and abort
	 * construction.
	 */
	private void createRuntimeMBeans() {
		
		try {
			serverRuntime = new SipServerRuntime(this);
		} catch (ManagementException e) {
			EngineLogger.logErrorCreatingRuntimeMBean("SipServerRuntime", e);
		}

		try {
			perfRuntime = new SipPerformanceRuntime(this,serverRuntime);
		} catch (ManagementException e) {
			EngineLogger.logErrorCreatingRuntimeMBean("SipPerformanceRuntime", e);
			throw new InternalError("Unable to start server without SipPerformanceRuntime");
		}

		try {
			snmpTrapRuntime = new SipServletSnmpTrapRuntime(serverRuntime,CommonService.theOne().getSNMPAgent());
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
	 * Each runtime is unregistered on its own, so one failure does not stop the others, and each
	 * field is nulled even after a failure so a repeated call skips it.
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

	public Transport getTcpTransport(ServerChannel channel) {
		return conf.getTcpTransport(channel);
	}
	public ServerChannel getNetworkChannel(Transport transport) {
		return conf.getNetworkChannel(transport);
	}

	/**
	 * Prepares monitoring and tracing only; transport, router and call state start later in
	 * prepareToAcceptClientTraffic. Registering as an AppRouterConfigManager listener lets the
	 * on... callbacks below receive router configuration events.
	 */
	public final void start() {
		// start OLP monitor thread
		OverloadProtection.getInstance().activate();

		if(SPL_ENABLED) { startSipPerformanceLogger(); }
		
		initAccessLogger();
		AppRouterConfigManager.getInstance().addEventListener(this);
		flowMgr.start();
	}
	

	private void initAccessLogger() {
		
		MessageDebugBean msgDebug = ServerConfig.getSipServerBean().getMessageDebug();
		
		initAccessLogger(msgDebug);
	}
	
	/**
	 * Translates the message debug settings into a traffic log format. A null bean disables
	 * tracing, and an unknown level throws IllegalArgumentException listing the valid values.
	 * Otherwise pattern and tokens fall back to defaults chosen by level: for BASIC with no
	 * format, the pattern becomes "{0}, {1}, {2}, {3}, {4}, {5}" with the default basic tokens.
	 */
	public void initAccessLogger(MessageDebugBean msgDebug) {
		/*
		 * Set LogFormat
		 */
		TrafficInfoManager tim = txnMgr.getTrafficInfoManager();
		
		if (msgDebug != null) {
			
			if (ADMIN) {
			com.bea.wcp.sip.util.Debug.say("SIPSERVER initAccessLogger() starting... level=" + msgDebug.getLevel() 
					+ ", pattern=" + ((msgDebug.getFormat()==null)? "null" : msgDebug.getFormat().getPattern())
					+ ", tokens=" + ((msgDebug.getFormat()==null)? "null" : Arrays.toString(msgDebug.getFormat().getTokens())));
			}
			
			// GET LOG LEVEL
			String levelStr = msgDebug.getLevel();
			
			TraceLogLevel level = TraceLogLevel.getInstance(levelStr);
			if (level == null) {
				TraceTextTextFormatter textFormatter = new TraceTextTextFormatter();
				throw new IllegalArgumentException(textFormatter.getInvalidLogLevelValue(levelStr,TraceLogLevel.VALID_VALUES.toString()));
			}
	
			// GET CONTENT-TYPES
			String[] strRepConTypes = (msgDebug.getStringRep() != null)? msgDebug.getStringRep().getContentTypes(): null;
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
			// add below would throw UnsupportedOperationException; application/sdp is then always
			// treated as a string-rendered type.
			List<String> strRepContentTypes = (strRepConTypes != null)? new ArrayList<String>(Arrays.asList(strRepConTypes)) : new ArrayList<String>();
			if (!strRepContentTypes.contains("application/sdp")) {
				strRepContentTypes.add("application/sdp");
			}

			// GET PATTERN & TOKENS
			String pattern = null;
			String[] tokens = null;
			if (msgDebug.getFormat()!=null) {
				pattern = msgDebug.getFormat().getPattern();
				tokens = msgDebug.getFormat().getTokens();
			}

			// FULL fills in only missing tokens; the configured pattern, possibly null, is passed
			// on unchanged.
			if (level == TraceLogLevel.FULL) {
				if (tokens == null || tokens.length == 0) {
					tokens = TraceLogConstants.FULL_MSG_FORMAT_TOKENS;
				}
			}
			else if (level == TraceLogLevel.BASIC) {
				if (pattern == null || pattern.trim().length() == 0) {
					pattern = "{0}, {1}, {2}, {3}, {4}, {5}";
				}
				if (tokens == null || tokens.length == 0) {
					tokens = TraceLogConstants.DEFAULT_BASIC_TOKENS;
				}
			} 
			else if (level == TraceLogLevel.RAW) {
				// RAW ignores any configured pattern and tokens.
				tokens = TraceLogConstants.RAW_MSG_FORMAT_TOKENS;
				pattern = "{0}";
			} 
			else {
				if (pattern == null || pattern.trim().length() == 0) {
					pattern = "{0}";
				}
				if (tokens == null || tokens.length == 0) {
					tokens = TraceLogConstants.DEFAULT_TERSE_TOKENS;
				}
			}
						
			List tokList = Arrays.asList(tokens);
			
			if (ADMIN) {
				com.bea.wcp.sip.util.Debug.say("SIPSERVER initAccessLogger() setting LogFormat: pattern=[" + pattern + "], tokList=" + tokList);
			}
			tim.setLogFormat(level, pattern, tokList, strRepContentTypes);
		} 
		else {
			if (ADMIN) {
			com.bea.wcp.sip.util.Debug.say("SIPSERVER initAccessLogger() DISABLING MessageDebug Tracing");
			}
			tim.setLogEnabled(false); // disable message tracing
		}

	}

	
	
	/**
	 * UDP threads and the sideways transport start even when sideways is disabled, in which case
	 * that is only logged; the flag is set before the queued requests go out.
	 */
	public void startTransport() {
		conf.startUdpThreads();
		
		sidewaysTransport.start();
		
		if (!ServerConfig.isSidewaysEnabled()) {
			TransportLogger.logSidewaysDisabled();
		}
        transportInitialized = true;

		// Send any messages collected prior to the startup of the connectors.
		sendPendingRequests();
	}
	
	/**
	 * Start the SipPerformanceLogger if enabled
	 */
	private void startSipPerformanceLogger() {
		System.out.println("XXX System Performance Logging Enabled XXX");
		SipPerformanceLogger logger = new SipPerformanceLogger(perfRuntime);
		if(SPL_PERIOD!=-1) { logger.setPeriod(SPL_PERIOD); }
		if(SPL_FORMAT!=null) { logger.setFormat(SPL_FORMAT); }
		try {
			if (SPL_FILE!=null) {
				logger.setOutput(new PrintWriter(SPL_FILE,"UTF-8"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("Fail: Unsupport 'UTF-8' encoding.");}
			return;
		}
		logger.startReporting();
	}

	/**
	 * Connectors and UDP threads stop first, then the router and call state, then the runtimes,
	 * flows and overload protection thresholds.
	 */
	public void shutdown() {
		connectorMgr.terminate();
		
		conf.stopUdpThreads();

		ApplicationRouterManager.getInstance().shutdown();
		callStateMgr.stop();
		unregisterRuntimeMBeans();
		flowMgr.stop();
		OverloadProtection.getInstance().stop();


	}

	/**
	 * Iterates the live key set of an unsynchronized map; installs or uninstalls during iteration
	 * can break it.
	 */
	public Iterator<String> getDeployedNames() {
		return contextMap.keySet().iterator();
	}
	
	public Collection<CanaryContext> getAllContext() {		
		return contextMap.values();
	}
	
	/**
	 * Returns the live key view, which changes as applications are added or removed.
	 */
	public Set<String> getApplicationNames() {		
		return appName2DeployedNamesMap.keySet();
	}
	
	/*
	 * return the parameter from the server configuration
	 */
	public String getParameter(String name) {
		return cparams.getString(name);
	}
	

	public void removeConnector(Connector connector) {
		connectorMgr.removeConnector(connector);
	}

	public String getContainerName() {
		return serverName;
	}
	
	/**
	 * Callers pass 1 for installed, 2 for failed deployment and 3 for uninstalled. Listeners run
	 * while the set is locked, so a listener must not add or remove listeners from notify, since
	 * that would modify the set being iterated.
	 */
	private void sendEvent(int eventType, String appName) {
		synchronized(listenerSet) {
			if (listenerSet.size()==0) { return; }
			CanaryServerEvent event = new CanaryServerEvent(this, eventType, appName);
			for (CanaryServerEventListener listener : listenerSet) {
				listener.notify(event);
			}
		}
	}
	
	/**
	 * Built lazily and rebuilt whenever it is empty, so with no connectors every call recomputes
	 * it.
	 */
	public List<SipURI> getOutboundList() {
		if (outboundList==null ||outboundList.isEmpty()) { initOutboundInterfaceList(); }
		return outboundList;
	}
	
	/**
	 * Rebuilds the list from the current connectors, then has every non-default context refresh
	 * its own copy.
	 */
	public void updateOutboundInfterfaceList() {
		initOutboundInterfaceList();
		for (CanaryContext context : contextMap.values()) {
			if (context.isDefaultApp()) {
				continue;
			}
			context.setOutboundInterfaceList();
		}
	}
	
	/**
	 * The set removes public URIs shared by several connectors; the resulting list order follows
	 * HashSet iteration and is unspecified.
	 */
	private void initOutboundInterfaceList() {
		Set<SipURI> set = new HashSet<SipURI>();
		Iterator connectors = connectorMgr.getConnectors();
		while (connectors.hasNext()) {
			Connector connector = (Connector) connectors.next();
			if (connector != null)
			{	
				set.add(connector.getPublicURI());
			}
		}
		
		List<SipURI> list = new ArrayList<SipURI>(set.size());
		list.addAll(set);
		outboundList = list;
	}
	
	public void addEventListener(CanaryServerEventListener listener) {
		synchronized(listenerSet) {
			listenerSet.add(listener);
		}
	}
	
	public boolean removeEventListener(CanaryServerEventListener listener) {
		synchronized(listenerSet) {
			return listenerSet.remove(listener);
		}
	}
	
	public ServletContext getContextByDeployedName(String deployedName) {		
		return contextMap.get(deployedName);
	}
	
	/**
	 * Returns null for a null or unknown application name; otherwise looks up the context of the
	 * application's most recently deployed name.
	 */
	public ServletContext getContextByApplicationName(String appName) {
		if (appName == null) {
			return null;
		}
		String deployedName = getDeployedNameByApplicationName(appName);
		if (deployedName == null) {
			return null;
		}
		return contextMap.get(deployedName);
	}
	
	private String getDeployedNameByApplicationName(String appName) {
		AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
		if (a2d == null) {
			return null;
		}
		return a2d.getMostRecentlyDeployedName();
	}

	public CanaryContext getCanaryContextByDeployedName(String deployedName) {		
		return (CanaryContext) getContextByDeployedName(deployedName);
	}
	public CanaryContext getCanaryContextByApplicationName(String appName) {		
		return (CanaryContext) getContextByApplicationName(appName);
	}
	
	/**
	 * Every name passed must already have an entry in appName2DeployedNamesMap, as the lookup
	 * result is dereferenced directly.
	 */
	public void notifyDeploymentToAR(List<String> appNames) {
		for (String appName: appNames) {
			AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
			a2d.notifyDeploymentToAR();
		}
	}
	
	public void notifyUndeploymentToAR(List<String> appNames) {
		for (String appName: appNames) {
			AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(appName);
			a2d.notifyUndeploymentToAR();
		}
	}
	
	
	/**
	 * Returns null when nothing is installed under the name. The application entry is dropped, and
	 * the router told of the undeployment, only when its last deployed name goes; e.g. with
	 * versions v1 and v2 deployed, removing v1 keeps the entry. Mapping cleanup, event 3 and the
	 * SNMP trap follow either way.
	 */
	public CanaryContext uninstallContext(String deployedName) {
		if(DEPLOYMENT){com.bea.wcp.sip.util.Debug.say("uninstall context: " + deployedName);}
		CanaryContext context = contextMap.remove(deployedName);
		if(context==null) { return null; }
		
		
		AppName2DeployedNamesInfo a2d =	appName2DeployedNamesMap.get(context.getApplicationName());
		if (a2d != null && a2d.removeDeployedName(deployedName)) {
			if (a2d.isDeployedNameEmpty()) { 
				if(DEPLOYMENT){ com.bea.wcp.sip.util.Debug.say("remove application and notify AR : " + context.getApplicationName()); }
				context.notifyUndeployedToAR();
				appName2DeployedNamesMap.remove(context.getApplicationName());
			}
		} else {
			if(DEPLOYMENT){com.bea.wcp.sip.util.Debug.say("unable to uninstall context: " + deployedName);}
		}
		
		deployedContexts.remove(deployedName);
		mappingMgr.unregisterMappings(context);
		sendEvent(3,deployedName);
		
		SNMPAgent agent = CommonService.theOne().getSNMPAgent();
		if (agent != null) { agent.sendAppUndeployedTrap(deployedName); }
		return context;
	}



	/**
	 * Registers the new context under its deployed name, logs it and sends event 1 plus a deploy
	 * trap. Any Throwable is logged, reported as event 2 and a failure trap, then rethrown wrapped
	 * in RuntimeException; an empty deployed name is reported as "DefaultWebApp".
	 */
	public CanaryContext installContext(String deployedName, ServletContext  httpContext, ClassLoader loader, SipAnnotationData anndata) {
		if(DEPLOYMENT){com.bea.wcp.sip.util.Debug.say("Installing context: deployedName[" + deployedName + "]" );} 
		
		SNMPAgent agent = CommonService.theOne().getSNMPAgent();
		
		try {
			CanaryContext ctx = new CanaryContextImpl(deployedName, httpContext, this, anndata, loader);
			if(DEPLOYMENT){com.bea.wcp.sip.util.Debug.say("Installing context: contextMap put deployedName[" + deployedName + "] appName[" + ctx.getApplicationName() +"]" );}
			contextMap.put(deployedName, ctx);
			deployedContexts.add(deployedName);
			
			EngineLogger.logSipApplicationDeployed(deployedName);
			if(ctx.getApplicationVersion()!=null) { 
				EngineLogger.logSipAppVersionFound(ctx.getDeployedBaseName(),ctx.getApplicationVersion());
			}

			sendEvent(1,deployedName);
			if (agent != null) { agent.sendAppDeployedTrap(deployedName); }
			return ctx;
		} catch (Throwable e) {
			String appName = (deployedName.length()==0)? "DefaultWebApp" : deployedName;
			EngineLogger.logSipApplicationFailedToDeploy(appName, e);
			sendEvent(2,appName);
			if (agent != null) { agent.sendAppFailedDuringDeployTrap(appName, e.getMessage()); }
			throw new RuntimeException(e);
		} 
	}


	public boolean isTransportInitialized() {
		return transportInitialized;
	}


	/**
	 * Holds the contextMap lock while draining each context's queued requests; a failed send is
	 * logged only when debugging and the loop moves on to the next request.
	 */
	private void sendPendingRequests() {
		synchronized (contextMap) {
			for (CanaryContext context : contextMap.values()) {
				List requests = context.getPendingRequests();
				Iterator iter = requests.iterator();
				if (DEBUG.isEnabled() && iter.hasNext()) { com.bea.wcp.sip.util.Debug.say("sending queued requests"); }
				while (iter.hasNext()) {
					SipServletRequestImpl req = (SipServletRequestImpl) iter.next();
					try {
						req.send();
						
					} catch (Exception e) {
						if (DEBUG.isEnabled()) {
							com.bea.wcp.sip.util.Debug.say("Failed to send queued request =[" + req + "]");
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public boolean isRunning() {
		return sipServerRunning;
	}

	public SipServerRuntimeMBean getSipServerRuntimeMBean() {
		return serverRuntime;
	}

	/**
	 * Runs once the server reaches RUNNING. Filters and the router are set up before transport, so
	 * queued requests go out with both in place. A failure inside the inner block begins shutdown
	 * yet the method continues to load router info and invoke listeners. An unknown default
	 * application name is only logged.
	 */
	public void prepareToAcceptClientTraffic(){
		try{
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.here();}
			
			// init engine
			initFilterManager();
			try{
				if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.here();}
				ApplicationRouterManager.getInstance().init();
				try {
					// An empty or blank name selects the blank context; a name matching no
					// installed application throws and leaves the previous default.
					onDefaultApplicationNameChange(ApplicationRouterManager.getInstance().getDefaultApplicationName());
				} catch (AppRouterConfigException e) {
					EngineLogger.logAppRouterException(e);
				}
				startTransport();
				callStateMgr.start();
				sipServerRunning = true;
				
				// The load balancer is notified and the resolver bound only after the running flag
				// is set.
				SipServer.theOne().notifyLoadBalancer();
				bindDnsResolver();
			}catch(Throwable e){
				EngineLogger.logAppRouterException(e);
				CommonService.startShuttingDown(0, false, e);
			}
			
			
			// update AppRouter info
			arDelegate = ApplicationRouterDelegate.getInstance();
			EngineLogger.logAppRouterLoaded(arDelegate.getSipApplicationRouter().getClass().getName());
			if (getApplicationRouter()!= null) {
				List<String> deployedAppNames = new ArrayList<String>();
				for (CanaryContext context : contextMap.values()) {
					
					// Only started, non-default applications are activated with the router; each
					// must have an entry in appName2DeployedNamesMap.
					if (!context.isStarted() || context.isDefaultApp()) {
						continue;
					}
					
					AppName2DeployedNamesInfo a2d = appName2DeployedNamesMap.get(context.getApplicationName());
					a2d.activate();

					deployedAppNames.add(context.getApplicationName());
				}

			}

			// Servlet listeners run for every started context, the default application included,
			// after router activation.
			for (CanaryContext context : contextMap.values()) {
				if (!context.isStarted()) {
					continue;
				}
				
		    	context.invokeServletListeners();
			}
			
		}catch(RuntimeException re){CommonService.startShuttingDown(0, false, re);}
	}

	/**
	 * Binds a DnsResolverAdapter as "DnsResolver" under java:global/sip. If "sip" already exists,
	 * createSubcontext throws a NamingException, which is logged and leaves nothing bound.
	 * Contexts are closed innermost first, and closeContext skips those never obtained.
	 */
	private void bindDnsResolver() {
		Environment wlsEnv = new Environment();
		Context globalNamingRootCtx = null;
		Context javaGlobalCtx = null;
		Context sipGlobalCtx = null;

		try {
			wlsEnv.setCreateIntermediateContexts(true);
			globalNamingRootCtx = wlsEnv.getInitialContext();

			javaGlobalCtx = (Context) globalNamingRootCtx.lookup("java:global");
			// Switches off replicateBindings only while the resolver is bound. The finally block
			// restores the earlier value, or removes the key if none was set, so the
			// java:global context environment is left as it was found.
			Object previous = javaGlobalCtx.addToEnvironment("weblogic.jndi.replicateBindings", "false");
			try {
				sipGlobalCtx = javaGlobalCtx.createSubcontext("sip");
				sipGlobalCtx.bind("DnsResolver", new DnsResolverAdapter(new DnsResolverImpl()));
			} finally {
				if (previous == null) {
					javaGlobalCtx.removeFromEnvironment("weblogic.jndi.replicateBindings");
				} else {
					javaGlobalCtx.addToEnvironment("weblogic.jndi.replicateBindings", previous);
				}
			}
		} catch (NamingException e) {
			EngineLogger.logBindDnsResolverFail(e);
		} finally {
			closeContext(sipGlobalCtx);
			closeContext(javaGlobalCtx);
			closeContext(globalNamingRootCtx);
		}
	}

	/**
	 * Close failures are logged only when debugging, so cleanup of the remaining contexts
	 * continues.
	 */
	private static void closeContext(Context ctx) {
		if (ctx == null) { return; }
		try {
			ctx.close();
		} catch (NamingException e) {
			if(DEBUG.isEnabled()){com.bea.wcp.sip.util.Debug.say("Unable to close naming context: " + e.getMessage());}
		}
	}

	/**
	 * Built from the configured filter beans and installed on the transaction manager before the
	 * router starts.
	 */
	private void initFilterManager() {
		FilterBean[] fmbs = ServerConfig.getSipServerBean().getFilters();
		txnMgr.setFilterManager(new FilterManager(this, fmbs));
	}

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
	 * Reacts only to the "State" property, its name matched ignoring case but its value matched
	 * exactly. RUNNING triggers startup once. SUSPENDING, SHUTDOWN and SHUTTING_DOWN clear the
	 * running flag and send a shutdown trap, unless warm restart and colocated replication are
	 * both on and the state is SUSPENDING; then the flag stays true and a later RUNNING does not
	 * rerun startup. Other values are ignored.
	 */
	public final void propertyChange ( final PropertyChangeEvent evt )
    {
		final String VALUE_RUNNING = "RUNNING";
		final String VALUE_SUSPENDING = "SUSPENDING";
		final String VALUE_SHUTDOWN = "SHUTDOWN"; 
		final String VALUE_SHUTTING_DOWN ="SHUTTING_DOWN";
		
        if ( "State".equalsIgnoreCase( evt.getPropertyName() ) ) {
            final String value = (String)evt.getNewValue();
            if ( value.equals( VALUE_RUNNING ) && !sipServerRunning ) {
            	prepareToAcceptClientTraffic();
            }
            else if (value.equals( VALUE_SUSPENDING ) || value.equals( VALUE_SHUTDOWN)  || 
            		value.equals( VALUE_SHUTTING_DOWN)) {
                // with colocated replication a suspend may be a warm restart; otherwise the server goes down.
                if(!(ALLOW_WARM_RESTART && ServerConfig.COLOCATED_REPLICATION_ENABLED &&
                		value.equals( VALUE_SUSPENDING ))) {
                sipServerRunning = false; 
            	SNMPAgent agent = CommonService.theOne().getSNMPAgent();
            	if(agent != null) {
            		agent.sendServerShutdown(configuredServerName);
            	}
                }
            }
        }
    }

	public WorkManagerHelper getWorkManagerHelper() {
		return workManagerHelper;
	}
	
	/**
	 * Router configuration events other than a default application change are accepted and have no
	 * effect here.
	 */
	public void onConfigurationChange(AppRouterConfiguration config)  throws AppRouterConfigException {
		
	}
	public void onDefaultAppRouterActivate(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
		
	}
	public void onDefaultAppRouterConfigurationChange(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException {
		
	}
	public void onCustomAppRouterActivate(String jarLocation, Properties configProperties) throws AppRouterConfigException {
		
	}
	public void onCustomAppRouterJarChange(String location) throws AppRouterConfigException {
		
	}
	/**
	 * The name must be non-null. Matching scans contextMap in HashMap order and takes the first
	 * context with that application name, so with several deployed names for one application the
	 * choice is unspecified.
	 */
	public void onDefaultApplicationNameChange(String appName) throws AppRouterConfigException {
		if(appName.trim().length() == 0) {
			defaultContext = blankContext;
			return;
		}
		for (CanaryContext context : contextMap.values()) {
			if (context.getApplicationName().equals(appName)) {
				defaultContext = context;
				return;
			}
		}
		throw new AppRouterConfigException("default application [" + appName + "] is not found.");
	}

	public CanaryContext getDefaultContext() {
		return defaultContext;
	}


	/**
	 * Schedules explicit collections with an interval that grows with their cost: a collection
	 * under 150 ms waits 30000 ms, while one taking 200 ms waits 200 × 200 = 40000 ms. trigger
	 * measures each run and schedule computes the next time from it.
	 */
	static class GCManager implements Schedulable, Triggerable {
		private final boolean debug = DEBUG.isEnabled() || 
			Boolean.parseBoolean(System.getProperty("wlss.spl.enabled")) || 
			Debug.getCategory("wlss.Status").isEnabled();
		/**
		 * Starts at 0, so the first interval is 30000 ms.
		 */
		private long lastGcDuration = 0;
		
		GCManager() {
			try {
				new ScheduledTrigger(this, this).schedule();
			} catch (TimeTriggerException e) {
				e.printStackTrace();
			}
			
		}
		public long schedule(long time) {
			return time + (lastGcDuration < 150 ? 30000 : 200 * lastGcDuration);
		}
		public void trigger(Schedulable scheduler) {
			long start = System.currentTimeMillis();
			System.gc();
			lastGcDuration = System.currentTimeMillis() - start;
			if (debug) {
				System.out.println(
					"GC took " + lastGcDuration + ", next GC after " + new Date(schedule(start)));
			}
		}
	}


	/**
	 * Registers five named work managers; the constructor calls this before creating any engine
	 * component.
	 */
	private static final class EngineWorkManagerHelper extends WorkManagerHelper {
		void initialize() {
	        // work manager for the transport layer
	        initialize("wlss.transport", 50 ,-1, -1); 
	        
	        // Add workmanager for Timer to run all callbacks.
	        initialize("wlss.timer", 100 ,-1, 16);

	        // Async connection establishment thread.
	        initialize("wlss.connect", 1000, 1, -1);
	        
	        // work managers for local and domain tracing
	        initialize("wlss.tracing.local", 50 ,1, 1);
	        initialize("wlss.tracing.domain", 50 ,1, 1);
	    }
	}

}
