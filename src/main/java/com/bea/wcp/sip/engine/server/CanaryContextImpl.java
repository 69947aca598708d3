/*
 * Serves as the SIP servlet context of one converged application on a WebLogic web module, and,
 * through a separate constructor, as a default context with no web module. The deploying
 * constructor parses sip.xml, publishes the factory, sessions-util, timer and DNS objects as
 * web-context attributes, opens the listenerMap lists and runs the selected
 * ServletContainerInitializers. activate() then installs the converged HTTP listener and filter,
 * loads listeners and servlets, copies each listener list into a runtime array and sets state to
 * ACTIVATED. Dynamic add and create calls need callbackPoint to be ON_STARTUP or CONTEXT_INIT, and
 * add calls also need activation unfinished. destroy() undoes activation, and most ServletContext
 * queries go to the wrapped web context.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.sip.descriptor.SipAppBean;
import com.bea.wcp.sip.engine.Container;
import com.bea.wcp.sip.engine.ConvergedHttpSessionFilter;
import com.bea.wcp.sip.engine.ConvergedHttpSessionListener;
import com.bea.wcp.sip.engine.DnsResolverAdapter;
import com.bea.wcp.sip.engine.ServletContextAdapter;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.SipContainerServletContextListener;
import com.bea.wcp.sip.engine.SipFactoryAdapter;
import com.bea.wcp.sip.engine.SipServerExtensionManager;
import com.bea.wcp.sip.engine.SipServletRequestAdapter;
import com.bea.wcp.sip.engine.SipServletResponseAdapter;
import com.bea.wcp.sip.engine.SipSessionsUtilAdapter;
import com.bea.wcp.sip.engine.SipSessionsUtilImpl;
import com.bea.wcp.sip.engine.TimerServiceAdapter;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.ar.ApplicationRouterManager;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.ServletInit;
import com.bea.wcp.sip.engine.server.setup.ServletPojoBeanDescriptor;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationData;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;
import com.bea.wcp.sip.engine.server.setup.TagLoginConfig;
import com.bea.wcp.sip.engine.server.setup.TagRunAs;
import com.bea.wcp.sip.engine.server.setup.TagSecurityRoleRef;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionObserver;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.EngineTextTextFormatter;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.internal.SipApplicationRuntime;
import com.bea.wcp.sip.naming.ContextUtil;
import com.bea.wcp.sip.naming.WLSJavaURLContextFactory;
import com.bea.wcp.sip.security.internal.SipContextHandler;
import com.bea.wcp.sip.security.internal.SipSecurityManager;
import com.bea.wcp.sip.util.DeploymentUtil;
import com.bea.wcp.sip.util.EmptyCollection;
import com.bea.wcp.sip.util.StringHolder;
import com.bea.wcp.util.SessionsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;

import javax.enterprise.inject.spi.BeanManager;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;
import javax.servlet.sip.AttributeStoreListener;
import javax.servlet.sip.ConcurrencyMode;
import javax.servlet.sip.Flow;
import javax.servlet.sip.FlowFailedEvent;
import javax.servlet.sip.FlowListener;
import javax.servlet.sip.SipApplicationConfiguration;
import javax.servlet.sip.SipApplicationSessionActivationListener;
import javax.servlet.sip.SipApplicationSessionAttributeListener;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipErrorListener;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletContextEvent;
import javax.servlet.sip.SipServletListener;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSessionActivationListener;
import javax.servlet.sip.SipSessionAttributeListener;
import javax.servlet.sip.SipSessionListener;
import javax.servlet.sip.SipSessionsUtil;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.SipWebSocketContext;
import javax.servlet.sip.TimerListener;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.naming.EnvironmentException;
import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.injection.PitchforkContext;
import weblogic.javax.sip.ProxyBranchListener;
import weblogic.logging.Loggable;
import weblogic.management.DeploymentException;
import weblogic.management.ManagementException;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;
import weblogic.security.SubjectUtils;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.servlet.internal.War;
import weblogic.servlet.internal.WebAppModuleExtensionContext;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Two contexts are equal when their deployed names are equal, and hashCode uses the same name, so
 * hash-based collections treat contexts with one deployed name as one entry.
 */
public final class CanaryContextImpl implements CanaryContext {
	/**
	 * Used for runAs calls: the kernel identity creates and unregisters the application runtime,
	 * and the anonymous subject preloads listeners and servlets in activate().
	 */
	private static final WebLogicRuntime runtime = WebLogicRuntime
			.getWebLogicRuntime();
	/**
	 * Read once when the class loads; every debug message in this class is guarded by it, except
	 * the fallback in log(String, Throwable).
	 */
	private static final boolean DEPLOYMENT = Debug.getCategory(
			"wlss.Deployment").isEnabled();
	
	/**
	 * Read once when the class loads. The value "all" runs every initializer that ServiceLoader
	 * finds; any other value is split on commas and compared exactly with initializer class names,
	 * so "a.B,c.D" selects two classes, while in "a.B, c.D" the second entry keeps its leading
	 * space. When the property is unset, no initializer runs.
	 */
	private static final String initClasses = System.getProperty("wlss.initializer.classes");

	private static final EngineTextTextFormatter textFormatter = new EngineTextTextFormatter();

	/**
	 * The constructor looks this resource up in the web module; when it exists, its path becomes
	 * resourceName, and otherwise activate() falls back to the deployed name.
	 */
	private static final String SIPXML_URL = "/WEB-INF/sip.xml";

	/**
	 * Interfaces under which a dynamically added SIP listener is filed. ServletContextListener is
	 * deliberately absent and handled on its own, because it may only be added while an
	 * initializer's onStartup is running.
	 */
	private static final Class<?>[] DYNAMIC_SIP_LISTENER_TYPES = {
			SipApplicationSessionListener.class,
			SipApplicationSessionAttributeListener.class,
			SipApplicationSessionActivationListener.class,
			SipSessionListener.class, SipSessionActivationListener.class,
			SipErrorListener.class, TimerListener.class,
			SipServletListener.class,
			ServletContextAttributeListener.class,
			AttributeStoreListener.class };
	/**
	 * Interfaces that make addListener forward a class or instance to the web context as well.
	 * ServletContextAttributeListener is in both arrays, so such a listener is registered with
	 * both the SIP and the HTTP side.
	 */
	private static final Class<?>[] DYNAMIC_HTTP_LISTENER_TYPES = {
			ServletContextAttributeListener.class,
			ServletRequestListener.class,
			ServletRequestAttributeListener.class,
			HttpSessionListener.class, HttpSessionAttributeListener.class };

	private final Container server;

	/**
	 * The default context keeps this value, and isDefaultApp() compares the deployed name with it
	 * ignoring case.
	 */
	private String deployedName = "wlss_default_sip_app";

	/**
	 * Set by initContext(): the deployed base name for a 1.0 descriptor, or the descriptor's
	 * app-name unless it is the placeholder "SIP-APP-NAME". In any other case the deploying
	 * constructor leaves it null; the default context copies deployedName.
	 */
	private String applicationName = null;

	private String resourceName;

	/**
	 * Null only in the default context; the delegating methods below then return null, or throw
	 * UnsupportedOperationException, AssertionError or IllegalStateException, depending on the
	 * method.
	 */
	private WebAppServletContext httpContext;

	private SipFactoryImpl sipFactory;
	private TimerServiceImpl timerService;
	private SipSessionsUtilImpl sessionsUtil;
	private DnsResolverImpl dnsResolver;

	/**
	 * Deployed contexts move INITIAL, then INITIAL_ACTIVATED during activate(), then ACTIVATED,
	 * and DESTROYED in destroy(); the default context starts ACTIVATED. It is volatile so readers
	 * on other threads see the latest value without locking.
	 */
	private volatile State state = State.INITIAL;
	private String displayName;

	/**
	 * Keyed by servlet name and filled by loadServlet(); a second servlet with the same name
	 * replaces the first. destroyServlets() terminates every entry and empties the map.
	 */
	private final HashMap<String, CanaryServlet> servletMap = new HashMap<String, CanaryServlet>();
	/**
	 * The first servlet loaded, or a BlankServlet wrapper when the descriptor declares none.
	 */
	private CanaryServlet defaultServlet = null;
	/**
	 * Chosen in activate() from the descriptor, or set from outside through setMainServlet; it
	 * stays null when no rule in activate() picks one.
	 */
	private CanaryServlet mainServlet = null;

	/**
	 * Context parameters from the descriptor; setInitParameter can add a name but never replaces
	 * one already present.
	 */
	private StringHolder cparams = new StringHolder();

	private final ClassLoader classLoader;

	// listeners for use at runtime
	private ServletContextListener[] servletContextListeners;
	private ServletContextAttributeListener[] servletContextAttributeListeners;

	/**
	 * These runtime arrays are null until activate() copies them from listenerMap and are nulled
	 * again by destroy(); the getters return the arrays themselves, so callers see null in those
	 * phases.
	 */
	private SipApplicationSessionListener[] appSessionListeners;
	private SipApplicationSessionAttributeListener[] sipApplicationSessionAttributeListeners;
	private SipSessionListener[] sipSessionListeners;
	private SipSessionAttributeListener[] sipSessionAttributeListeners;
	private AttributeStoreListener[] attributeStoreListeners;
	private SipErrorListener[] sipErrorListeners;
	private TimerListener[] timerListeners;
	private SipServletListener[] sipServletListeners;
	private MessageListener[] messageListeners;
	private ProfileListener profileListener;
	private ProxyBranchListener[] proxyBranchListeners;

	/**
	 * The default constructor installs an unnamed runtime, activate() replaces it with one named
	 * after the web module's runtime MBean, and destroy() unregisters it and sets this field to
	 * null.
	 */
	private SipApplicationRuntime appRuntime;
	private FlowListener[] flowListeners;

	// listeners collected during deployment; cleared at the end of activate()
	// once the runtime listener arrays are set
	private final Map<Class<?>, List<EventListener>> listenerMap = new HashMap<Class<?>, List<EventListener>>();

	private int currentAppSessionCount = 0;
	/**
	 * Guarded by its own monitor in every method that touches it; readers receive a copy made
	 * under that lock.
	 */
	private final ArrayList<SipServletRequestImpl> pendingRequests = new ArrayList<SipServletRequestImpl>();

	/**
	 * A set, so adding the same listener twice stores it once, and removeEventListener reports
	 * whether the listener was present.
	 */
	private final HashSet<CanaryContextEventListener> listeners = new HashSet<CanaryContextEventListener>();

	/**
	 * Replaced by the parsed descriptor in initContext(); the default context keeps this empty
	 * instance, which parseEffectiveVersion() then reads.
	 */
	private SipDeploymentDescriptor dd = new SipDeploymentDescriptor();

	private SipSecurityManager securityMgr;

	/**
	 * Created in activate() before listeners and servlets are preloaded, since the preload step
	 * and createServletPOJO republish its environment entries; destroy() releases it.
	 */
	private WLSJavaURLContextFactory compEnv = null;

	private boolean isServletInitFail = false;

	/**
	 * Built in the deploying constructor before initContext(), because prepare() calls
	 * initialize() on it; the default context leaves it null.
	 */
	private SipComponentCreator servletFactory = null;

	private final String appVersion;
	/**
	 * True for deployed contexts and false for the default context; setAdminMode can change it
	 * later.
	 */
	private boolean admin = true;

	private final boolean defaultContext;

	private boolean isJsr116Application = false;

	/**
	 * Parsed from the descriptor version by parseEffectiveVersion(); for example "1.1" yields 1
	 * and 1.
	 */
	private int effectiveMajorVersion = 0;
	private int effectiveMinorVersion = 0;

	/**
	 * NONE rejects the dynamic add and create methods, ON_STARTUP is set around each initializer's
	 * onStartup, and CONTEXT_INIT around each contextInitialized call.
	 */
	enum CallbackTriggerPoint {
		NONE, ON_STARTUP, CONTEXT_INIT
	}

	private CallbackTriggerPoint callbackPoint = CallbackTriggerPoint.NONE;

	/**
	 * Creates the default, already activated context that holds no deployed
	 * sip application.
	 * 
	 * @param server
	 *            the container this context belongs to
	 */
	public CanaryContextImpl(Container server) {
		this.defaultContext = true;
		this.server = server;
		this.appVersion = null;
		// A null name selects the no-argument SipApplicationRuntime constructor, so the default
		// context gets a runtime without a deployed name or version.
		this.appRuntime = createSipApplicationRuntime(null);
		this.securityMgr = new SipSecurityManager(this);
		this.state = State.ACTIVATED;
		this.classLoader = CanaryContext.class.getClassLoader();
		this.admin = false;
		// The default context reports its deployed name, "wlss_default_sip_app", as its
		// application name.
		this.applicationName = deployedName;
		parseEffectiveVersion();
	}

	/**
	 * Order matters: the class loader is checked first, the component creator exists before
	 * initContext() calls prepare(), and appVersion is set before initContext() because
	 * getDeployedBaseName() uses it. Initializers run last, so they see the published attributes
	 * and the listenerMap lists; an exception there is only printed and does not stop deployment.
	 */
	CanaryContextImpl(String contextName, ServletContext httpCtx,
			Container server, SipAnnotationData anndata, ClassLoader loader)
			throws IOException, DeploymentException, SAXException,
			XMLStreamException {
		if (DEPLOYMENT) {
			EngineLogger.logLoadingDeploymentDescriptor(contextName);
		}
		if (loader == null) {
			throw new NullPointerException("Class loader is not defined");
		}
		defaultContext = false;
		this.deployedName = contextName;
		this.server = server;
		this.httpContext = (WebAppServletContext) httpCtx;
		this.classLoader = loader;
		URL sseresource = this.httpContext.getResource(SIPXML_URL);
		
		// The component factory class is read from weblogic.xml or the application descriptor; see
		// createPitchforkContext().
		final PitchforkContext pitchforkContext = createPitchforkContext();
		this.servletFactory = new SipCDIComponentContributer(this, pitchforkContext);
		
		if (sseresource != null) {
			this.resourceName = sseresource.getPath();
			if (DEPLOYMENT)
				com.bea.wcp.sip.util.Debug.say("CanaryContext() this=" + this + " resource"
						+ "Name:" + this.resourceName);
		}
		// Set before initContext(), which derives the base name from deployed name plus version
		// for the duplicate-name check.
		this.appVersion = getApplicationVersion(this.httpContext);
		initContext(this.httpContext, anndata);
		// Needs the descriptor parsed by initContext(), so it cannot move above that call.
		parseEffectiveVersion();
		
		try {
			initContainerInitializers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each selected initializer receives the set of application classes that implement or extend
	 * the types in its HandlesTypes annotation, plus this context, so it can add listeners and
	 * servlets while callbackPoint is ON_STARTUP.
	 */
	private void initContainerInitializers() throws Exception {
		List<String> initializerList = null;
		boolean handleAllInitializers = false;
		if(initClasses != null) {
			if("all".equalsIgnoreCase(initClasses)) {
				handleAllInitializers = true;
			} else {
				initializerList = Arrays.asList(initClasses.split(","));
			}
		} else {
			initializerList = Collections.EMPTY_LIST;
		}
		War war = httpContext.getWarInstance();
		httpContext.getWebAppModule();
		ClassLoader cl = getClassLoader();
		ServiceLoader<ServletContainerInitializer> sloader = ServiceLoader.load(ServletContainerInitializer.class, cl);
		// A separate loader over the war's class finder, with the application loader's parent,
		// used only to scan for HandlesTypes implementations; matching classes are then loaded
		// through cl, so the initializer receives the application's own Class objects.
		GenericClassLoader temp = new GenericClassLoader(war.getClassFinder(), cl.getParent());
		for (ServletContainerInitializer initializer : sloader) {
			if(!handleAllInitializers) {
				String className = initializer.getClass().getName();
				if(!initializerList.contains(className)) {
					continue;
				}
			}
			HandlesTypes handlesTypesAnnotation = initializer.getClass().getAnnotation(HandlesTypes.class);
            Class<?>[] handlesTypesClasses = null;
            Set<Class<?>> handlesImplsClasses = null;
            if (handlesTypesAnnotation != null) {
            	handlesTypesClasses = handlesTypesAnnotation.value();
            }
            // With no annotation, an empty value or no matching classes, handlesImplsClasses stays
            // null and onStartup receives null rather than an empty set. For example,
            // HandlesTypes({Foo.class}) with implementations A and B yields the set {A, B}.
            if(handlesTypesClasses != null && handlesTypesClasses.length > 0) {
                int len = handlesTypesClasses.length;
                String[] handlesTypes = new String[len];
                for (int i = 0; i < len; i++) {      
                    handlesTypes[i] = handlesTypesClasses[i].getName();
                }
                Set<String> handlesImpls = war.getHandlesImpls(temp, handlesTypes);
                for(String handlesImpl:handlesImpls) {
                	// A ClassNotFoundException here leaves the loop and the method, so the
                	// remaining initializers do not run; the constructor only prints that
                	// exception.
                	Class<?> handlesImplClass = cl.loadClass(handlesImpl);
                	if(handlesImplsClasses == null) {
                		handlesImplsClasses = new HashSet<>();
                	}
                	handlesImplsClasses.add(handlesImplClass);
                }
            }
            try {
            	// ON_STARTUP enables the dynamic add and create methods for the length of this
            	// call. An exception from one initializer is printed, and the remaining
            	// initializers still run. The state is reset to NONE whether or not the call
            	// fails.
            	setCallBackState(CallbackTriggerPoint.ON_STARTUP);
                initializer.onStartup(handlesImplsClasses, this);                
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                resetCallBackState();
            }
		}
	}

	/**
	 * Runs under the kernel identity. A ManagementException is logged, rethrown from the action,
	 * and surfaces as a RuntimeException whose cause is the original exception.
	 */
	private SipApplicationRuntime createSipApplicationRuntime(final String name) {
		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("createSipApplicationRuntime: this=" + this + " name= "
					+ name + " appName=" + getDeployedName() + " app version="
					+ (appVersion == null ? "*not assigned*" : appVersion));
		}

		try {
			return (SipApplicationRuntime) runtime.runAs(runtime.getKernelId(),
					new PrivilegedExceptionAction() {
						public Object run() throws ManagementException {
							try {
								return (name != null ? new SipApplicationRuntime(
										name, getDeployedName(), appVersion,
										server.getMappingManager()) : new SipApplicationRuntime());
							} catch (ManagementException e) {
								EngineLogger.logErrorCreatingRuntimeMBean(
										"SipApplicationRuntime", e
										);
								throw e;
							}
						}
					});
		} catch (PrivilegedActionException pea) {
			throw new RuntimeException("Exception while creating runtime",
					pea.getCause());
		}
	}

	/**
	 * To set the right classloader and JNDI context.
	 */
	public final ClassLoader pushEnvironment(Thread thr) {
		// Returns the thread's previous class loader, which the caller must pass to
		// ContextUtil.popEnvironment in a finally block. getEnvironment() raises AssertionError in
		// the default context, so this method cannot be used there.
		return ContextUtil.pushEnvironment(thr, this.classLoader,
				getEnvironment());
	}

	// parses and validates the deployment descriptor, then prepares the context
	private void initContext(final WebAppServletContext httpContext,
			SipAnnotationData anndata) throws IOException, SAXException,
			XMLStreamException, DeploymentException {
		// The virtual jar is closed in the finally block even when parsing throws, and a failure
		// while closing is ignored so it cannot hide a parse error.
		final VirtualJarFile vjf = DeploymentUtil
				.createVirtualJarFile(httpContext);

		try {
			dd = SipDeploymentDescriptor.parse(vjf, httpContext
					.getApplicationContext().findDeploymentPlan(), httpContext
					.getWebAppModule().getId(), anndata);
		} finally {
			try {
				if (vjf != null)
					vjf.close();
			} catch (IOException e) {
				// ignore close exception.
			}
		}
		// Only the exact version string "1.0" marks a 1.0 application; it disables dependency
		// injection in useDI() and the single-servlet main-servlet rule in activate().
		isJsr116Application = dd.getVersion().equals("1.0") ? true : false;

		// For example, a 1.0 descriptor takes the deployed base name, while a newer descriptor
		// with app-name "conf" gives applicationName "conf".
		if (isJsr116Application) {
			applicationName = getDeployedBaseName();
		} else if (dd.getAppName() != null
				&& !dd.getAppName().equals("SIP-APP-NAME")) {
			applicationName = dd.getAppName();
		}

		// check if appName matches that in other deployed applications
		CanaryContext associatedContext = ((CanaryServer) server)
				.getCanaryContextByApplicationName(getApplicationName());
		// Another context may already use the same application name only when its deployed base
		// name matches this one's, as with another version of the same deployment; any other clash
		// fails deployment.
		if (associatedContext != null
				&& !associatedContext.getDeployedBaseName().equals(
						getDeployedBaseName())) {
			throw new DeploymentException(EngineLogger
					.logApplicationHasWrongDeployNameLoggable(
							getApplicationName(), getDeployedName(),
							associatedContext.getDeployedBaseName())
					.getMessageText());
		}

		// sip.xml may update the value of applicationName
		this.setAttribute("sip.application.name", applicationName);
		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("CanaryContext put appname[" + getApplicationName()
					+ "] deployedName [" + getDeployedName()
					+ "] into canary server");
		}

		// register the map from application name to deployed name
		((CanaryServer) server).updateAppName2DeployedNameMap(
				getApplicationName(), getDeployedName());

		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("initContext get application name : " + applicationName);
		}
		// A non-distributable application cannot deploy while replication is on; an empty deployed
		// name is reported as "DefaultWebApp".
		if (!dd.isDistributable() && ServerConfig.isReplicationEnabled()) {
			String appName = (this.deployedName.length() != 0 ? deployedName
					: "DefaultWebApp");
			EngineLogger.logApplicationNotDistributable(appName);
			throw new DeploymentException(EngineLogger
					.logApplicationNotDistributableLoggable(appName)
					.getMessageText());
		}

		// A maximum of -1 skips the checks. For example, with a maximum of 60 minutes, a
		// descriptor timeout of 0 or less is rejected as unlimited, 90 is rejected as too long,
		// and 30 is accepted.
		int maxSessionMinutes = ServerConfig.getSipServerBean()
				.getMaxApplicationSessionLifetime();
		if (maxSessionMinutes != -1) {
			// no need to verify things on unlimited servers
			int defaultSessionMinutes = dd.getSessionTimeout();
			if (defaultSessionMinutes <= 0) {
				// sessions on limited servers cannot be unlimited
				EngineLogger
						.logUnlimitedSessionLengthNotPermitted(maxSessionMinutes);
				throw new DeploymentException(
						EngineLogger
								.logUnlimitedSessionLengthNotPermittedLoggable(
										maxSessionMinutes).getMessageText());
			}
			if (defaultSessionMinutes > maxSessionMinutes) {
				// default sessions cannot be too long, though they can be
				// shorter
				EngineLogger.logDefaultSessionLengthTooLong(maxSessionMinutes,
						defaultSessionMinutes);
				throw new DeploymentException(
						EngineLogger
								.logDefaultSessionLengthTooLongLoggable(
										maxSessionMinutes,
										defaultSessionMinutes).getMessageText());
			}
		}
		// end session length verification

		this.prepare();
	}

	/**
	 * The intermediate INITIAL_ACTIVATED state keeps the dynamic add methods usable while context
	 * listeners run during preload; activate() must run only once, and ACTIVATED is set only after
	 * listeners, servlets, mappings and security are in place. A failure in any step surfaces as a
	 * RuntimeException.
	 */
	public void activate() {
		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("activate: this=" + this);
		}
		if (this.state == State.ACTIVATED) {
			throw new AssertionError("Allready activated");
		}
		// Set before the listeners run so that checkState4DynamicOperations(true) still accepts
		// their dynamic add calls.
		this.state = State.INITIAL_ACTIVATED;

		try {
			WebAppModuleExtensionContext.getInstance(
					this.httpContext.getWebAppModule()).registerServletListener(
					new SipContainerServletContextListener());
			this.httpContext
					.registerListener(ConvergedHttpSessionListener.class
							.getName());
			String filterClassName = ConvergedHttpSessionFilter.class.getName();
			Map<String, String> initParams = new HashMap<String, String>();
			initParams.put("weblogic.servlet.Filter.Head", "true");
			this.httpContext.registerFilter(filterClassName, filterClassName,
					ConvergedHttpSessionFilter.urlPatterns, null, initParams,
					ConvergedHttpSessionFilter.dispatch);
		} catch (Exception e) {
			throw new RuntimeException("Failed to activate sip application.", e);
		}

		// The web module's runtime MBean must already be an attribute of the web context; its name
		// labels the new SIP application runtime.
		WebAppComponentRuntimeMBean mbean = (WebAppComponentRuntimeMBean) this
				.getAttribute("weblogic.servlet.WebAppComponentRuntimeMBean");
		appRuntime = createSipApplicationRuntime(mbean.getName());

		// The component environment must exist before preloading, since the preload action
		// republishes its environment entries.
		if (this.dd != null && this.httpContext != null) {
			try {
				// set for webapp
				setupEnvironment();
			} catch (NamingException e) {
				throw new RuntimeException(e);
			} catch (EnvironmentException e) {
				throw new RuntimeException(e);
			}
		}

		// Listener and servlet classes are created with the application's class loader and JNDI
		// environment pushed on this thread; the previous loader is restored in the finally block
		// even when preloading fails.
		final Thread thread = Thread.currentThread();
		ClassLoader cl = pushEnvironment(thread);

		try {

			// preload listeners and servlets under the anonymous subject
			runtime.runAs(SubjectUtils.getAnonymousSubject(),
					new PreloadResourcesPrivilegedAction());

		} catch (PrivilegedActionException pe) {
			Exception e = pe.getException();
			throw new RuntimeException(e);
		} finally {
			ContextUtil.popEnvironment(thread, cl);
		}

		try {
			dd.checkMainServlet();
		} catch (DeploymentException e2) {
			throw new RuntimeException(e2);
		}

		// For example, with no main-servlet entry, a descriptor newer than 1.0, no mappings and
		// exactly one servlet "s1", mainServlet becomes s1; with two servlets it stays null. A
		// named main servlet is looked up in servletMap and is null if no servlet of that name was
		// loaded.
		if (dd.getMainServlet() == null || dd.getMainServlet().trim().equals("")) {
			final List<ServletInit> list = dd.getServlets();
			if (!isJsr116Application && dd.getMappings().isEmpty() && list != null &&  list.size() == 1) {
				ServletInit servletInit = (ServletInit) list.get(0);
				mainServlet = getCanaryServlet(servletInit.getServletName());
			}
		} else {
			mainServlet = getCanaryServlet(dd.getMainServlet());
		}

		// Mappings are registered after servlets are loaded, so the mapping manager can resolve
		// them to entries of servletMap.
		this.loadMappings(dd.getMappings());

		// move listeners
		// ServletContextListener
		List<EventListener> listenerList = listenerMap
				.get(ServletContextListener.class);
		this.servletContextListeners = listenerList
				.toArray(new ServletContextListener[0]);

		listenerList = listenerMap.get(ServletContextAttributeListener.class);
		this.servletContextAttributeListeners = listenerList
				.toArray(new ServletContextAttributeListener[0]);

		listenerList = listenerMap.get(SipApplicationSessionListener.class);
		this.appSessionListeners = listenerList
				.toArray(new SipApplicationSessionListener[0]);

		listenerList = listenerMap
				.get(SipApplicationSessionAttributeListener.class);
		this.sipApplicationSessionAttributeListeners = listenerList
				.toArray(new SipApplicationSessionAttributeListener[0]);

		listenerList = listenerMap.get(SipSessionListener.class);
		this.sipSessionListeners = listenerList
				.toArray(new SipSessionListener[0]);

		listenerList = listenerMap.get(SipSessionAttributeListener.class);
		this.sipSessionAttributeListeners = listenerList
				.toArray(new SipSessionAttributeListener[0]);

		listenerList = listenerMap.get(SipErrorListener.class);
		this.sipErrorListeners = listenerList.toArray(new SipErrorListener[0]);

		listenerList = listenerMap.get(TimerListener.class);
		this.timerListeners = listenerList.toArray(new TimerListener[0]);

		listenerList = listenerMap.get(MessageListener.class);
		this.messageListeners = listenerList.toArray(new MessageListener[0]);

		listenerList = listenerMap.get(SipServletListener.class);
		this.sipServletListeners = listenerList
				.toArray(new SipServletListener[0]);

		listenerList = listenerMap.get(ProxyBranchListener.class);
		this.proxyBranchListeners = listenerList
				.toArray(new ProxyBranchListener[0]);

		listenerList = listenerMap.get(AttributeStoreListener.class);
		this.attributeStoreListeners = listenerList
				.toArray(new AttributeStoreListener[0]);

		listenerList = listenerMap.get(FlowListener.class);
		this.flowListeners = listenerList.toArray(new FlowListener[0]);

		// After this, listenerMap holds no lists; only the runtime arrays carry listeners from
		// here on.
		listenerMap.clear();

		// Fallback when the web module has no sip.xml resource.
		if (this.resourceName == null) {
			this.resourceName = this.deployedName;
		}

		// Starts the security manager that the preload action built with the web context, not the
		// one built in the constructor.
		try {
			securityMgr.start();
		} catch (DeploymentException e) {
			throw new RuntimeException(e);
		}
		state = State.ACTIVATED;

		// When the server is not yet running, neither the application router nor the
		// SipServletListeners are notified here.
		if (server.isRunning()) {
			this.notifyApplicationRouter();
			this.invokeServletListeners();
		}
	}

	public void invokeServletListeners() {

		for (CanaryServlet cservlet : servletMap.values()) {
			invokeServletListeners(cservlet);
		}
	}

	/**
	 * Servlets not yet loaded are skipped; each listener receives its own event carrying this
	 * context and the servlet instance.
	 */
	public void invokeServletListeners(CanaryServlet cservlet) {
		if (cservlet.isServletLoaded()) {
			SipServletListener[] sipServletListeners = getSipServletListeners();
			for (SipServletListener listener : sipServletListeners) {
				listener.servletInitialized(new SipServletContextEvent(this,
						(SipServlet) cservlet.getServlet()));
			}
		}
	}

	/**
	 * Does nothing before activate() or after destroy(), when the array is null.
	 */
	public void invokeFlowListeners(FlowFailedEvent event) {
		if (this.flowListeners != null) {
			for (FlowListener listener : this.flowListeners) {
				listener.flowFailed(event);
			}
		}
	}

	/**
	 * Only runs when an application router is configured; the router receives a one-element list
	 * with this application's name.
	 */
	private void notifyApplicationRouter() {
		if (server.getApplicationRouter() != null) {
			List<String> deployedAppNames = new ArrayList<String>();
			deployedAppNames.add(getApplicationName());
			((CanaryServer) server).notifyDeploymentToAR(deployedAppNames);
		}
	}

	/**
	 * Creates one SipFactory, sessions-util, timer service and DNS resolver per context and
	 * publishes adapter wrappers as context attributes. It then opens the listener lists and
	 * processes annotations before servletFactory.initialize(); checked exceptions from those two
	 * steps become RuntimeExceptions.
	 */
	private void prepare() {
		// one SipFactory instance is created per context
		TransactionManager txnMgr = server.getTransactionManager();
		this.sipFactory = new SipFactoryImpl(this, txnMgr);
		this.setAttribute("javax.servlet.sip.SipFactory", new SipFactoryAdapter(this.sipFactory));
		this.sessionsUtil = new SipSessionsUtilImpl(this);
		this.setAttribute("javax.servlet.sip.SipSessionsUtil", new SipSessionsUtilAdapter(
				this.sessionsUtil));
		this.setAttribute("com.bea.wcp.util.Sessions", new SessionsImpl(this));
		this.setAttribute("javax.servlet.sip.supported",
				Collections.unmodifiableList(Arrays.asList(SUPPORTED_EXTNS)));
		this.setAttribute("javax.servlet.sip.supportedRfcs",
				Collections.unmodifiableList(Arrays.asList(SUPPORTED_RFCS)));
		this.setAttribute("javax.servlet.sip.100rel", Boolean.TRUE);
		this.setAttribute("javax.servlet.sip.path", Boolean.TRUE);
		timerService = new TimerServiceImpl();
		this.setAttribute("javax.servlet.sip.TimerService",
				new TimerServiceAdapter(this.timerService));
		this.dnsResolver = new DnsResolverImpl();
		this.setAttribute("javax.servlet.sip.DnsResolver",
				new DnsResolverAdapter(this.dnsResolver));

		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("context.setAttribute:done");
		}

		// init listeners
		listenerMap.put(ServletContextListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(ServletContextAttributeListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipApplicationSessionListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipApplicationSessionAttributeListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipSessionListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipSessionAttributeListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipErrorListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(TimerListener.class, new ArrayList<EventListener>(1));
		listenerMap.put(SipServletListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(MessageListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(ProxyBranchListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(AttributeStoreListener.class,
				new ArrayList<EventListener>(1));
		listenerMap
				.put(FlowListener.class, new ArrayList<EventListener>(1));
		listenerMap.put(SipApplicationSessionActivationListener.class,
				new ArrayList<EventListener>(1));
		listenerMap.put(SipSessionActivationListener.class,
				new ArrayList<EventListener>(1));
		profileListener = null;

		this.displayName = dd.getDisplayName();

		// The descriptor's holder is used directly, so setInitParameter adds to the same
		// StringHolder the descriptor returns.
		this.cparams = dd.getContextParams();

		try {
			processAnnotations();
			servletFactory.initialize();
		} catch (DeploymentException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		setOutboundInterfaceList();
	}

	/**
	 * Only runs when useDI() is true; it processes J2EE annotations on the descriptor's bean with
	 * the application class loader.
	 */
	private void processAnnotations() throws ClassNotFoundException {
		if (useDI()) {
			if (DEPLOYMENT) {
				com.bea.wcp.sip.util.Debug.here();
			}
			SipAppBean bean = dd.getSipAppBean();
			SipAnnotationProcessor ap = new SipAnnotationProcessor();
			ap.processJ2eeAnnotations(bean, getClassLoader());
		}

	}

	/**
	 * False for the default context and for 1.0 descriptors, true for every other deployed
	 * context.
	 */
	public boolean useDI() {
		if (defaultContext) {
			return false; // the default context has no sip.xml content to inject
		} else {
			return !isJsr116Application;
		}
	}

	/**
	 * A name that is also a valid servlet class is only logged here; loadServlet() later registers
	 * its CanaryServlet wrapper as the listener. Any failure, including an instance that is not an
	 * EventListener, becomes a SetupException that aborts activation.
	 */
	private void loadListeners(List<String> listeners) throws SetupException {
		for (String listenerClass : listeners) {
			try {
				if (dd.isServletClassValid(listenerClass)) {
					EngineLogger
							.logRegisterSipServletAsEventListener(listenerClass);
				} else {
					Object listener = servletFactory
							.createSipListenerInstance(listenerClass);
					registerListener((EventListener) listener);
				}
			} catch (Throwable t) {
				throw new SetupException("Failed to load listener: \""
						+ listenerClass, t);
			}
		}
	}

	/**
	 * Types a statically declared listener or servlet is filed under; a class implementing several
	 * is added to each matching list. Unlike DYNAMIC_SIP_LISTENER_TYPES, this array has no
	 * activation listeners and adds ServletContextListener, SipSessionAttributeListener,
	 * MessageListener, ProxyBranchListener and FlowListener.
	 */
	final Class<?>[] listenerTypes = new Class[] {
			SipApplicationSessionListener.class,
			SipApplicationSessionAttributeListener.class,
			SipSessionListener.class, SipSessionAttributeListener.class,
			SipErrorListener.class, TimerListener.class,
			SipServletListener.class, ServletContextListener.class,
			ServletContextAttributeListener.class, MessageListener.class,
			ProxyBranchListener.class, AttributeStoreListener.class ,
			FlowListener.class };

	private void registerListener(EventListener listener) {
		Class<?> listenerClass = listener.getClass();
		this._registerListener(listenerClass, listener);
	}

	/**
	 * For example, a class implementing SipSessionListener and TimerListener lands in both lists.
	 * For ProfileListener the last one registered replaces any earlier one, and a MessageListener
	 * is also registered with the server's message listener manager at once.
	 */
	private void _registerListener(Class<?> listenerClass,
			EventListener listener) {
		for (Class<?> listenerType : listenerTypes) {
			if (listenerType.isAssignableFrom(listenerClass)) {
				listenerMap.get(listenerType).add(listener);
			}
		}

		if (ProfileListener.class.isAssignableFrom(listenerClass)) {
			this.profileListener = (ProfileListener) listener;
		}

		if (MessageListener.class.isAssignableFrom(listenerClass)) {
			this.registerMessageListener((MessageListener) listener);
		}
	}

	/**
	 * The servlet class is loaded only to test which listener interfaces it implements; the
	 * CanaryServlet wrapper, not a new instance, is registered. Any Throwable becomes a
	 * SetupException with the logged failure message.
	 */
	private void registerListener(CanaryServlet canaryServlet)
			throws SetupException {
		String servletClass = canaryServlet.getServletClass();
		String servletName = canaryServlet.getServletName();
		try {

			Class<?> clazz = getClassLoader().loadClass(servletClass);
			_registerListener(clazz, canaryServlet);
		} catch (Throwable t) {
			Loggable l = EngineLogger.logFailedToLoadServletLoggable(
					servletName, servletClass);
			throw new SetupException(l.getMessage(), t);
		}

	}

	private void loadMappings(List mappings) {
		ServletMappingManager mappingMgr = server.getMappingManager();
		mappingMgr.registerMappings(this, mappings);
	}

	public ServletMappingManager getMappingManager() {
		return server.getMappingManager();
	}

	/**
	 * @return This name is used to look up context in deploymentMap.
	 */
	public String getDeployedName() {
		return deployedName;
	}

	/**
	 * @return application name, which may differ from the deployedName.
	 * 
	 * @return This name is always unique in
	 *         CanaryServer.app2DeployedNameMap.
	 */
	public String getApplicationName() {
		return applicationName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public CanaryServlet getDefaultServlet() {
		return defaultServlet;
	}

	public CanaryServlet getMainServlet() {
		return mainServlet;
	}

	public void setMainServlet(CanaryServlet mainServlet) {
		this.mainServlet = mainServlet;
	}

	/**
	 * A null name throws IllegalArgumentException; an unknown name returns null.
	 */
	public CanaryServlet getCanaryServlet(String name) {
		if (name == null) {
			String msg = "servlet name must not be null";
			throw new IllegalArgumentException(msg);
		}
		return servletMap.get(name);
	}

	public SipApplicationSessionListener[] getSipApplicationSessionListeners() {
		return appSessionListeners;
	}

	public SipApplicationSessionAttributeListener[] getSipApplicationSessionAttributeListeners() {
		return sipApplicationSessionAttributeListeners;
	}

	public SipSessionAttributeListener[] getSipSessionAttributeListeners() {
		return sipSessionAttributeListeners;
	}

	public AttributeStoreListener[] getAttributeStoreListeners() {
		return attributeStoreListeners;
	}

	public SipErrorListener[] getSipErrorListeners() {
		return sipErrorListeners;
	}

	public TimerListener[] getTimerListeners() {
		return timerListeners;
	}

	public SipServletListener[] getSipServletListeners() {
		return sipServletListeners;
	}

	public SipSessionListener[] getSipSessionListeners() {
		return sipSessionListeners;
	}

	public ProfileListener getProfileListener() {
		return profileListener;
	}

	public ProxyBranchListener[] getProxyBranchListeners() {
		return proxyBranchListeners;
	}

	public FlowListener[] getFlowListeners() {
		return this.flowListeners;
	}

	/**
	 * The event is rebuilt with the request and response wrapped as API adapters. For each
	 * listener the application environment and the application session scope are pushed and popped
	 * in finally, and an Exception from one listener is logged so the rest still run.
	 */
	public void fireNoAckError(SipErrorEvent ev) {
		if (this.sipErrorListeners == null
				|| this.sipErrorListeners.length == 0) {
			return;
		}

		SipErrorEvent fev = new SipErrorEvent(SipServletRequestAdapter
				.wrapImpl(ev.getRequest()), SipServletResponseAdapter
				.wrapImpl(ev.getResponse()));

		for (SipErrorListener sipErrorListener : this.sipErrorListeners) {
			Thread thread = Thread.currentThread();
			ClassLoader cl = pushEnvironment(thread);
			SipApplicationSessionImpl sas = this.getApplicationSessionImpl(ev);
			SipApplicationSessionScopeContext.pushScopeEnv(sas);
			try {
				sipErrorListener.noAckReceived(fev);
			} catch (Exception e) {
				EngineLogger.logFailedToNotifyNoAckRecvEvent(e);
			} finally {
				ContextUtil.popEnvironment(thread, cl);
				SipApplicationSessionScopeContext.popScopeEnv();
			}
		}

	}

	/**
	 * Same pattern as fireNoAckError, calling noPrackReceived.
	 */
	public void fireNoPrackError(SipErrorEvent ev) {
		if (sipErrorListeners == null || sipErrorListeners.length == 0) {
			return;
		}
		SipErrorEvent fev = new SipErrorEvent(SipServletRequestAdapter
				.wrapImpl(ev.getRequest()), SipServletResponseAdapter
				.wrapImpl(ev.getResponse()));
		for (SipErrorListener listener : sipErrorListeners) {
			Thread thread = Thread.currentThread();
			ClassLoader cl = pushEnvironment(thread);
			SipApplicationSessionImpl sas = this.getApplicationSessionImpl(ev);
			SipApplicationSessionScopeContext.pushScopeEnv(sas);
			try {
				listener.noPrackReceived(fev);
			} catch (Exception e) {
				EngineLogger.logFailedToNotifyNoPrackRecvEvent(e);
			} finally {
				ContextUtil.popEnvironment(thread, cl);
				SipApplicationSessionScopeContext.popScopeEnv();
			}
		}
	}

	/**
	 * Reads the application session through the response and expects it to be a
	 * SipApplicationSessionAdapter.
	 */
	private SipApplicationSessionImpl getApplicationSessionImpl(SipErrorEvent ev) {
		SipApplicationSessionAdapter sasApt = (SipApplicationSessionAdapter) ev
				.getResponse().getApplicationSession();
		return sasApt.getImpl();
	}

	public boolean isDistributable() {
		return dd.isDistributable();
	}

	public int getSeqSearchTimeout() {
		return dd.getSeqSearchTimeout();
	}

	public int getSessionTimeout() {
		return dd.getSessionTimeout();
	}

	/**
	 * Counts up and down through the two methods below; destroy() does not reset it.
	 */
	public int getApplicationSessionCount() {
		return currentAppSessionCount;
	}

	protected void incrementApplicationSessionCount() {
		currentAppSessionCount++;
	}

	protected void decrementApplicationSessionCount() {
		currentAppSessionCount--;
	}

	/**
	 * This context places no limit on session creation.
	 */
	public boolean canCreateSession() {
		return true;
	}

	public ServletContext getContext(String uripath) {
		if (this.httpContext != null) {
			return this.httpContext.getContext(uripath);
		}
		return null;
	}

	public String getContextPath() {
		if (this.httpContext != null) {
			return this.httpContext.getContextPath();
		}
		return null;
	}

	/**
	 * Fixed values; the descriptor-dependent versions come from getEffectiveMajorVersion and
	 * getEffectiveMinorVersion.
	 */
	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 3;
	}

	public String getMimeType(String file) {
		if (httpContext != null) {
			return this.httpContext.getMimeType(file);
		}
		return null;
	}

	public Set getResourcePaths(String path) {
		if (this.httpContext != null) {
			return this.httpContext.getResourcePaths(path);
		}
		return null;
	}

	/**
	 * Unlike the getters above, the default context throws here instead of returning null.
	 */
	public URL getResource(String path) throws MalformedURLException {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getResource is not supported for standalone mode.");
		}

		return this.httpContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getResourceAsStream is not supported for standalone mode.");
		}
		return this.httpContext.getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		if (this.httpContext != null) {
			return this.httpContext.getRequestDispatcher(path);
		}
		return null;
	}

	/**
	 * A SIP servlet wrapper takes precedence over a web servlet of the same name; the web context
	 * is asked only when no SIP servlet matches.
	 */
	public RequestDispatcher getNamedDispatcher(String name) {
		RequestDispatcher dispatcher = getCanaryServlet(name);
		if (dispatcher == null && this.httpContext != null) {
			dispatcher = this.httpContext.getNamedDispatcher(name);
		}
		return dispatcher;
	}

	/**
	 * Returns the servlet held by the wrapper, or null for an unknown name.
	 */
	public javax.servlet.Servlet getServlet(String name) {
		if (name == null) {
			throw new IllegalArgumentException(
					"dispatcher name must not be null");
		}
		CanaryServlet cservlet = servletMap.get(name);
		if (cservlet == null) {
			return null;
		}

		return cservlet.getServlet();

	}

	/** Deprecated servlet API method; always empty. */
	public Enumeration getServlets() {
		return EmptyCollection.EMPTY_ENUMERATION;
	}

	/** Deprecated servlet API method; always empty. */
	public Enumeration getServletNames() {
		return EmptyCollection.EMPTY_ENUMERATION;
	}

	/**
	 * Without a web context the message is printed only when deployment debugging is enabled.
	 */
	public void log(String msg) {
		if (this.httpContext != null) {
			this.httpContext.log(msg);
		} else if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say(msg);
		}
	}

	public void log(Exception exception, String msg) {
		if (this.httpContext != null) {
			this.httpContext.log(msg, exception);
		} else if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say(msg);
		}
	}

	/**
	 * Without a web context the message is printed even when debugging is off, and the throwable
	 * is not included.
	 */
	public void log(String msg, Throwable throwable) {
		if (this.httpContext != null) {
			this.httpContext.log(msg, throwable);
		} else {
			com.bea.wcp.sip.util.Debug.say(msg);
		}
	}

	public String getRealPath(String path) {
		if (this.httpContext != null) {
			return this.httpContext.getRealPath(path);
		}
		return null;
	}

	public String getServerInfo() {
		return this.httpContext.getServerInfo();
	}

	/**
	 * A null name throws IllegalArgumentException; other names are looked up in the context
	 * parameters.
	 */
	public String getInitParameter(String name) {
		if (name == null) {
			throw new IllegalArgumentException("parameter name must not be null");
		}

		return cparams.getString(name);
	}

	public Enumeration getInitParameterNames() {
		return cparams.getNameEnumerations();
	}

	/**
	 * The attribute methods need the web context and raise AssertionError in the default context,
	 * which is why initContext() and prepare() run only for deployed contexts.
	 */
	public Object getAttribute(String name) {
		if (this.httpContext == null) {
			throw new AssertionError("webapp context not found");
		}
		return this.httpContext.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		if (this.httpContext == null) {
			throw new AssertionError("webapp context not found");
		}
		return this.httpContext.getAttributeNames();
	}

	public void setAttribute(String name, Object object) {
		if (this.httpContext == null) {
			throw new AssertionError("webapp context not found");
		}
		this.httpContext.setAttribute(name, object);
	}

	public void removeAttribute(String name) {
		if (this.httpContext == null) {
			throw new AssertionError("webapp context not found");
		}
		this.httpContext.removeAttribute(name);
	}

	public String getServletContextName() {
		return displayName;
	}

	/**
	 * Includes state and the servlet-init failure flag, as used in the debug messages.
	 */
	public String toString() {
		return "ServletContext" + "[" + deployedName + "]" + "[state=" + state
				+ "]" + "[isServletInitFail=" + isServletInitFail + "]";
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Builds the component environment from the descriptor and this context.
	 */
	private void setupEnvironment() throws NamingException, EnvironmentException {
		compEnv = WLSJavaURLContextFactory.newInstance(dd, this);
	}

	/**
	 * Checks to see if the servlet implements any listener interface and logs a
	 * warning if it does but does not implement the listener element.
	 * 
	 * @param cservlet
	 *            the CanaryServlet to check.
	 */
	private void warnIfAnyListenerFunctionality(CanaryServlet cservlet) {
		// Only called for servlets that neither appear in the listener list nor back a listener
		// instance, so each implemented listener interface is logged as undeclared.
		String clazz = cservlet.getServletClass();

		if (cservlet.isSipApplicationSessionListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Application Session");
		}

		if (cservlet.isSipApplicationSessionAttributeListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Application Session Attribute");
		}

		if (cservlet.isSipSessionListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Session");
		}

		if (cservlet.isSipSessionAttributeListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Session Attribute");
		}
		
		if (cservlet.isAttributeStoreListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "AttributeStore");
		}

		if (cservlet.isSipErrorListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Error");
		}

		if (cservlet.isTimerListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Timer");
		}

		if (cservlet.isSipServletListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "SipServlet");
		}

		if (cservlet.isServletContextListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Servlet Context");
		}

		if (cservlet.isServletContextAttributeListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Servlet Context Attribute");
		}
		
		if (cservlet.isMessageListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Message");
		}

		if (cservlet.isProxyBranchListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Proxy Branch");
		}

		if (cservlet.isFlowListener()) {
			EngineLogger.logUndeclaredListenerInterface(clazz, "Flow Sip Outbound");
		}

	}

	/**
	 * The manager is taken from the SipService's server rather than from this.server.
	 */
	private void registerMessageListener(MessageListener listener) {
		CanaryServer server = SipService.getService().getSipServer();
		MessageListenerManager msgListenerMgr = server
				.getMessageListenerManager();

		msgListenerMgr.registerListener(listener, this);
		EngineLogger.logInstalledMessageListener(listener.toString());
	}

	/**
	 * Counterpart of registerMessageListener, called for each message listener in destroy().
	 */
	private void deregisterMessageListener(MessageListener listener) {
		CanaryServer server = SipService.getService().getSipServer();
		MessageListenerManager msgListenerMgr = server
				.getMessageListenerManager();

		msgListenerMgr.deregisterListener(listener);
		EngineLogger.logUninstalledMessageListener(listener.toString());
	}

	/**
	 * Skipped while the application router manager is shutting down; otherwise the router gets a
	 * one-element list with this application's name.
	 */
	public void notifyUndeployedToAR() {
		if (ApplicationRouterManager.getInstance().isShutingDown()) {
			return;
		}
		List<String> updeployedName = Collections
				.singletonList(getApplicationName());
		((CanaryServer) server).notifyUndeploymentToAR(updeployedName);
	}

	/**
	 * Called when the application is undeployed or the server shuts down.
	 */
	public void destroy() {
		// Setting DESTROYED first makes isStarted() false for the rest of the teardown. Servlets
		// are terminated before contextDestroyed reaches the application listeners and then the
		// extension manager; queued requests are dropped before the call state manager, security
		// manager and component environment are released.
		state = State.DESTROYED;
		this.notifyUndeployedToAR();

		destroyServlets();

		fireServletContextEvent(false);

		SipServerExtensionManager eMgr = server.getExtensionManager();
		_fireServletContextEvent(eMgr, false);

		clearPendingRequest();

		SipService.getService().getSipServer().getCallStateManager()
				.contextDestroyed(this);

		securityMgr.destroy();

		if (compEnv != null) {
			compEnv.destroy();
		}

		WLSSObjectInputStream.clearClassLoaderCache();

		this.servletContextListeners = null;
		this.servletContextAttributeListeners = null;
		this.appSessionListeners = null;
		this.sipApplicationSessionAttributeListeners = null;
		this.sipSessionListeners = null;
		this.sipErrorListeners = null;
		this.timerListeners = null;
		this.sipServletListeners = null;

		// Message listeners are deregistered from the server manager before the array is dropped,
		// so no registration outlives the context.
		if (this.messageListeners != null) {
			for (MessageListener listener : this.messageListeners) {
				deregisterMessageListener(listener);
			}
			this.messageListeners = null;
		}

		this.profileListener = null;

		this.flowListeners = null;
		this.proxyBranchListeners = null;
		unregisterSipAppRuntimeMBean();
	}

	/**
	 * Gets SipApplicationRuntime associated with this context
	 * 
	 * @return SipApplicationRuntime associated with this context
	 */
	public SipApplicationRuntime getSipApplicationRuntime() {
		return this.appRuntime;
	}

	/**
	 * Runs under the kernel identity; a failure is logged and the field is still set to null.
	 */
	private void unregisterSipAppRuntimeMBean() {
		if (appRuntime != null) {
			runtime.runAs(runtime.getKernelId(), new PrivilegedAction() {
				public Object run() {
					try {
						appRuntime.unregister();
					} catch (ManagementException e) {
						EngineLogger.logErrorUnregisteringRuntimeMBean(
								"SipApplicationRuntime", e);
					}
					return null;
				}
			});

			appRuntime = null;
		}
	}

	/**
	 * Servlets are sorted with the ServletInit comparator before loading. A ServletContextListener
	 * instance created earlier for the same class becomes the servlet instance, so one object
	 * serves both roles; a non-Servlet instance must be a valid POJO and is wrapped in an adapter.
	 * A BlankServlet wrapper is installed as default servlet when nothing was loaded.
	 */
	private void loadServlets(List<ServletInit> servletList,
			List<String> listenerList,
			Map<String, EventListener> listenerInstanceMap)
			throws SetupException {
		// create the corresponding CanaryServlet for each declared servlet
		Collections.sort(servletList, ServletInit.getComparator());
		for (ServletInit servletInit : servletList) {
			try {
				EventListener lsnr = listenerInstanceMap.get(servletInit
						.getServletClass());
				Servlet servletInstance = null;
				if (lsnr != null) {
					if (lsnr instanceof Servlet) {
						servletInstance = (Servlet) lsnr;
					} else {
						//if not a servlet, it has to be POJO
						ServletPojoBeanDescriptor<?> pojoBeanDescriptor = dd.vefifyPOJOclass(lsnr.getClass());
						servletInstance = new ServletPOJOAdapter(lsnr, pojoBeanDescriptor);
					}
				}
				this.loadServlet(servletInit, listenerList, servletInstance);
			} catch (SetupException e) {
				EngineLogger.logUnexpectedException(e);
				throw e;
			}
		}

		if (this.defaultServlet == null) {
			CanaryServer server = SipService.getService()
					.getSipServer();
			this.defaultServlet = CanaryServlet.getInstance(new BlankServlet(),
					this);
			server.setDefaultServlet(this.defaultServlet);
		}
	}

	/**
	 * An instance already stored in the ServletInit, as with dynamically added servlets, wins over
	 * the listener instance. Security role references map role name to role link, and the servlet
	 * becomes the server's default servlet when its name equals the configured default servlet
	 * name.
	 */
	private void loadServlet(ServletInit initInfo, List listenerList,
			Servlet listenerInstance) throws SetupException {
		String servletName = initInfo.getServletName();
		String clazz = initInfo.getServletClass();
		StringHolder params = initInfo.getInitParams();
		boolean startup = initInfo.loadOnStartup();
		Servlet serlvetInstence = initInfo.getServletInstance();
		Map<String, String> securityRoleRefMap = new HashMap<String, String>();

		EngineLogger.logRegisterServlet(servletName, clazz);
		String runas = null;
		TagRunAs tagRunAs = initInfo.getRunAs();
		if (tagRunAs != null) {
			runas = tagRunAs.getRoleName();
		}
		for (TagSecurityRoleRef ref : initInfo.getSecurityRoleRefs()) {
			securityRoleRefMap.put(ref.getRoleName(), ref.getRoleLink());
		}
		ServletContext context = ServletContextAdapter.wrapImpl(this);
		ServletConfig cfg = new ServletConfigImpl(servletName, context, params);
		
		if (serlvetInstence == null) {
			serlvetInstence = listenerInstance;
		}
		
		CanaryServlet cservlet = CanaryServlet.getInstance(this, servletName,
				clazz, cfg, startup, runas, securityRoleRefMap, serlvetInstence);

		SipServerBean bean = ServerConfig.getSipServerBean();
		if (bean.getDefaultServletName() != null
				&& bean.getDefaultServletName().equals(
						initInfo.getServletName())) {
			CanaryServer server = SipService.getService()
					.getSipServer();
			server.setDefaultServlet(cservlet);
		}

		// A class in the listener list registers the wrapper as its listener; one backed by a
		// listener instance was already registered, so neither is warned about.
		if (listenerList.contains(clazz)) {
			registerListener(cservlet);
		} else if (listenerInstance == null) {
			// Check and warn if the servlet implements any listener interfaces
			// but
			// does not declare them in the deployment descriptor.
			warnIfAnyListenerFunctionality(cservlet);
		}

		// The first servlet loaded becomes this context's default servlet.
		if (this.defaultServlet == null) {
			this.defaultServlet = cservlet;
		}
		servletMap.put(servletName, cservlet);
	}

	public void addPendingRequest(SipServletRequestImpl req) {
		synchronized (pendingRequests) {
			if (DEPLOYMENT) {
				com.bea.wcp.sip.util.Debug.say("J2EE container is not available. request is queued");
			}
			pendingRequests.add(req);
		}
	}

	void clearPendingRequest() {
		synchronized (pendingRequests) {
			if (DEPLOYMENT) {
				com.bea.wcp.sip.util.Debug.say("queue is cleared");
			}
			pendingRequests.clear();
		}
	}

	/**
	 * Returns a snapshot, so later additions or a clear do not affect the returned list.
	 */
	public List getPendingRequests() {
		ArrayList list;
		synchronized (pendingRequests) {
			list = (ArrayList) pendingRequests.clone();
		}
		return list;
	}

	public boolean isStarted() {
		return state == State.ACTIVATED;
	}

	public State getState() {
		return state;
	}

	/**
	 * Each servlet is terminated in its own try block, so one failure is logged and the rest are
	 * still terminated. The server's default servlet is cleared when its name matches the
	 * configured default servlet name.
	 */
	void destroyServlets() {
		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.here();
		}
		synchronized (servletMap) {
			for (CanaryServlet cservlet : servletMap.values()) {
				String servletName = null;
				try {
					servletName = cservlet.getServletName();
					SipServerBean mbean = ServerConfig.getSipServerBean();
					if (mbean.getDefaultServletName() != null
							&& mbean.getDefaultServletName().equals(
									cservlet.getServletName())) {
						CanaryServer server = SipService
								.getService().getSipServer();
						server.setDefaultServlet(null);
					}
					cservlet.terminate();
				} catch (Throwable e) {
					EngineLogger
							.logFailedToStopServletContext(servletName, e);
				}
			}
			servletMap.clear();
		}
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	/**
	 * Returns the web context's loader, which may differ from the loader given to the constructor.
	 */
	public ClassLoader getClassLoaderInterface() {
		assert httpContext != null;
		return this.httpContext.getClassLoader();
	}

	public Context getEnvironment() {
		if (this.httpContext == null) {
			throw new AssertionError("webapp context not found");
		}
		return this.httpContext.getEnvironmentContext();
	}

	/**
	 * Compares by identity, not equals.
	 */
	public boolean hasHttpContext(ServletContext context) {
		return context == httpContext;
	}

	public ServletContext getHttpContext() {
		return httpContext;
	}

	/**
	 * Type 0 is added, 1 removed and 2 replaced; the event is rebuilt with this context's adapter
	 * as source. An Exception from a listener is logged and the loop continues, but an unknown
	 * type raises AssertionError, which the Exception handler does not catch.
	 */
	public void fireAttributeEvent(int type, ServletContextAttributeEvent scab) {
		if (servletContextAttributeListeners == null
				|| servletContextAttributeListeners.length < 1) {
			return;
		}

		ServletContextAttributeEvent event = new ServletContextAttributeEvent(
				ServletContextAdapter.wrapImpl(this), scab.getName(), scab
						.getValue());

		for (ServletContextAttributeListener listener : servletContextAttributeListeners) {
			try {
				// 0 = added, 1 = removed, 2 = replaced
				switch (type) {
				case 0:
					listener.attributeAdded(event);
					break;
				case 1:
					listener.attributeRemoved(event);
					break;
				case 2:
					listener.attributeReplaced(event);
					break;
				default:
					throw new AssertionError(
							"Unexpected servlet context attribute event");
				}
			} catch (Exception e) {
				EngineLogger
						.logFailedToNotifyServletContextAttributeListener(
										SipContainerServletContextListener
												.typeToString(type),
												e);
			}
		}
	}

	/**
	 * Does nothing before activate() or after destroy(), when the array is null.
	 */
	public void fireServletContextEvent(boolean created) {
		if (servletContextListeners == null
				|| servletContextListeners.length < 1) {
			return;
		}

		for (ServletContextListener servletContextListener : servletContextListeners) {
			_fireServletContextEvent(servletContextListener, created);
		}
	}

	/**
	 * Also used with the extension manager as the listener. CONTEXT_INIT lets contextInitialized
	 * call the dynamic methods, and the finally block resets the state to NONE whether or not the
	 * call fails. A RuntimeException aborts startup on creation but is only logged on destruction.
	 */
	private void _fireServletContextEvent(ServletContextListener listener,
			boolean created) {
		ServletContextEvent event = new ServletContextEvent(
				ServletContextAdapter.wrapImpl(this));
		try {
			if (created) {
				setCallBackState(CallbackTriggerPoint.CONTEXT_INIT);
				listener.contextInitialized(event);
			} else {
				listener.contextDestroyed(event);
			}
		} catch (RuntimeException e) {
			EngineLogger
					.logFailedToNotifyServletContextListener(
							(created ? "contextInitialized" : "contextDestroyed"),
							e);
			if (created) {
				// only need to abort startup when context is created
				throw e;
			}
		} finally {
			resetCallBackState();
		}
	}

	/**
	 * Returns a list of TagSecurityConstraints.
	 */
	public List getSecurityConstraints() {
		// The default context keeps an empty descriptor, so the null check only matters if dd is
		// null.
		if (dd == null) {
			return Collections.EMPTY_LIST;
		}
		return dd.getSecurityConstraints();
	}

	/**
	 * Returns the sip.xml's TagLoginConfig object or null if there was no login
	 * config in the sip.xml descriptor.
	 * 
	 * @return the sip.xml's TagLoginConfig object or null.
	 */
	public TagLoginConfig getLoginConfig() {
		if (dd == null) {
			return null;
		}
		return dd.getLoginConfig();
	}

	public Set<String> getSecurityRoles() {
		if (dd == null) {
			return Collections.EMPTY_SET;
		}
		return dd.getSecurityRoles();
	}

	public int hashCode() {
		return this.getDeployedName().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj instanceof CanaryContext) {
			return ((CanaryContext) obj).getDeployedName().equals(
					this.getDeployedName());
		}
		return false;
	}

	public void addEventListener(CanaryContextEventListener listener) {
		listeners.add(listener);
	}

	public boolean removeEventListener(CanaryContextEventListener listener) {
		return listeners.remove(listener);
	}

	public TrafficInfoManager getTrafficInfoManager() {
		return server.getTransactionManager().getTrafficInfoManager();
	}

	public SipSecurityManager getSecurityManager() {
		return securityMgr;
	}

	public boolean isUserInRole(AuthenticatedSubject subject, String role,
			SipContextHandler contextHandler) {
		return securityMgr.isUserInRole(subject, role, contextHandler);
	}

	public String getApplicationVersion() {
		return appVersion;
	}

	//
	// The default context is created with admin set to false,
	// so it can be excluded by the application router.
	//
	public boolean isAdminMode() {
		return this.admin;
	}

	/**
	 * Compared ignoring case, so a deployed name differing from the default only in case also
	 * counts.
	 */
	public boolean isDefaultApp() {
		return deployedName.equalsIgnoreCase("wlss_default_sip_app");

	}

	public void setAdminMode(boolean admin) {
		if (DEPLOYMENT) {
			com.bea.wcp.sip.util.Debug.say("Setting admin mode of :[" + getDeployedName()
					+ "] from : [" + this.admin + "] " + " to : [" + admin
					+ "]");
		}

		this.admin = admin;
	}

	/**
	 * Runs in activate() with the application environment pushed and the anonymous subject.
	 */
	private class PreloadResourcesPrivilegedAction implements
			PrivilegedExceptionAction {

		// preloads listeners, environment entries and servlets. This must
		// happen only after the JNDI environment is set in the context.

		public Object run() throws Exception {
			// Context listeners are created and notified first; they may add listeners and
			// servlets, which loadListeners and loadServlets then pick up. Their names are also
			// removed from the descriptor list so they are not created twice. Afterwards env
			// entries are republished, a security manager bound to the web context replaces the
			// constructor's one, and the authorization constraints are checked.
			Map<String, EventListener> listenerInstanceMap = processServletContextListener();
			compEnv.republishEnvEntries();

			securityMgr = new SipSecurityManager(CanaryContextImpl.this,
					httpContext);

			dd.checkAuthConstraint();

			List<String> listeners = dd.getListeners();
			CanaryContextImpl.this.loadListeners(listeners);
			CanaryContextImpl.this.loadServlets(dd.getServlets(), listeners,
					listenerInstanceMap);

			// For example, two TimerListener implementations fail activation with a SetupException
			// that names both.
			List timerListeners = listenerMap.get(TimerListener.class);
			if (timerListeners.size() > 1) {
				throw new SetupException(
						"At most one TimerListener implementation may be configured.  Found "
								+ timerListeners.size() + ": "
								+ timerListeners);
			}
			return null;
		}

	}

	private String getApplicationVersion(WebAppServletContext httpContext) {
		return httpContext.getVersionId();
	}

	/**
	 * Instantiates and registers the declared ServletContextListeners and
	 * notifies them and the extension manager that the context is initialized.
	 */
	private Map<String, EventListener> processServletContextListener()
			throws Exception {

		// Iterates over an array copy because matching names are removed from dd.getListeners()
		// during the loop. The extension manager receives contextInitialized before any
		// application listener, including those added as instances during onStartup.
		Map<String, EventListener> map = new HashMap<String, EventListener>();

		for (String listenerClassName : (String[]) dd.getListeners().toArray(
				new String[0])) {
			Class<?> listenerClass = this.classLoader
					.loadClass(listenerClassName);
			if (ServletContextListener.class.isAssignableFrom(listenerClass)) {
				Object listener = servletFactory
						.createSipListenerInstance(listenerClassName);
				map.put(listenerClassName, (EventListener) listener);

				registerListener((EventListener) listener);
				dd.getListeners().remove(listenerClassName);
			}
		}

		SipServerExtensionManager eMgr = server.getExtensionManager();
		_fireServletContextEvent(eMgr, true);

		for (EventListener listener : listenerMap
				.get(ServletContextListener.class)) {
			_fireServletContextEvent((ServletContextListener) listener, true);
		}

		return map;
	}

	/**
	 * Combines deployed name and application version; returns null only when the deployed name is
	 * null.
	 */
	public String getDeployedBaseName() {
		String retVal = null;

		String appIdentity = this.getDeployedName();
		if (appIdentity != null) {
			String version = this.getApplicationVersion();
			return DeploymentUtil.getDeployedBaseName(appIdentity, version);
		}
		return retVal;
	}

	public boolean isJsr116Application() {
		return isJsr116Application;
	}

	/**
	 * The descriptor's key method is static, so it is invoked with a null receiver. Returns null
	 * when no key method is declared; reflection exceptions reach the caller.
	 */
	public String getApplicationSessionKey(SipServletRequest req)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Method mymethod = dd.getSipApplicationKeyMethod();
		if (mymethod != null) {
			return (String) mymethod.invoke(null, new Object[] { req });
		} else {
			return null;
		}
	}
	
	public String getApplicationSessionKeyForHttpRequest(HttpServletRequest httpRequest) 
			throws IllegalAccessException, InvocationTargetException {
	    Method mymethod = dd.getSipApplicationKeyForHttpMethod();
	    if (mymethod != null) {
	        return (String) mymethod.invoke(null, new Object[] { httpRequest });
	    } else {
	        return null;
	    }
	}

	public SipComponentCreator getServletFactory() {
		return servletFactory;
	}

	public SipDeploymentDescriptor getSipDeploymentDescriptor() {
		return dd;
	}

	public SipFactoryImpl getSipFactory() {
		return sipFactory;
	}

	public TimerServiceImpl getTimerService() {
		return timerService;
	}

	public DnsResolverImpl getDnsResolver() {
		return dnsResolver;
	}

	public SipSessionsUtilImpl getSessionsUtil() {
		return this.sessionsUtil;
	}

	/**
	 * Each server URI is cloned, and each distinct host is resolved only once; a host that cannot
	 * be resolved is logged and skipped. For example, two URIs on host h1 and one on h2 give three
	 * interfaces and at most two addresses. Both published lists are unmodifiable.
	 */
	public void setOutboundInterfaceList() {
		List<SipURI> serverOutboundList = SipService.getService().getSipServer().getOutboundList();
		List<SipURI> list = new ArrayList<SipURI>(serverOutboundList.size());
		Set<String> hosts = new HashSet<String>();
		String host = null;
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (SipURI sipuri : serverOutboundList) {
			list.add((SipURI) sipuri.clone());
			host = sipuri.getHost();
			if(hosts.add(host)) {
				try {
					InetAddress addr = InetAddress.getByName(host);
					addresses.add(addr);
				} catch (UnknownHostException e) {
					EngineLogger.logInvalidAddress("CAN NOT get the IP Adress from host " + host, e);
				}
			}
		}
		list = Collections.unmodifiableList(list);
		this.setAttribute("javax.servlet.sip.outboundInterfaces", list);
		this.setAttribute("javax.servlet.sip.outboundAddresses", Collections.unmodifiableList(addresses));
	}

	//
	// This exception is thrown if the version string does not conform
	// to the specified format.
	//
	class InvalidVersionString extends ServletException {
		InvalidVersionString(String version) {
			// The message text comes from the text formatter for the given version string.
			super(textFormatter.getInvalidVersionStringFormat(version));
		}
	}

	public void setServletInitFail(boolean isServletInitFail) {
		this.isServletInitFail = isServletInitFail;
	}

	public boolean isServletInitFail() {
		return this.isServletInitFail;
	}

	public boolean isDefaultContext() {
		return this.defaultContext;
	}

	/**
	 * The first class name in the web module's weblogic.xml bean wins, then the application-level
	 * descriptor; with neither, the PitchforkContext gets null.
	 */
	private PitchforkContext createPitchforkContext() {
		// An application may provide its own ComponentFactory implementation
		// in weblogic.xml
		String componentFactoryClassName = null;
		WebAppServletContext httpCtx = (WebAppServletContext) this.getHttpContext();
		if (httpCtx.getWebAppModule().getWlWebAppBean() != null
				&& httpCtx.getWebAppModule().getWlWebAppBean()
						.getComponentFactoryClassName().length > 0) {
			componentFactoryClassName = httpCtx.getWebAppModule()
					.getWlWebAppBean().getComponentFactoryClassName()[0];
		}
		// otherwise fall back to the application-level descriptor
		ApplicationContextInternal appCtx = httpCtx
				.getApplicationContext();
		if (componentFactoryClassName == null && appCtx != null
				&& appCtx.getWLApplicationDD() != null) {
			componentFactoryClassName = appCtx.getWLApplicationDD()
					.getComponentFactoryClassName();
		}

		PitchforkContext pitchforkContext = new PitchforkContext(
				componentFactoryClassName);
		return pitchforkContext;
	}

	// Dynamic listener and servlet registration

	private void internalRegisterDynamicListener(EventListener listenerInstance) {

		// The instance is filed under every matching SIP type, and under ServletContextListener
		// separately, so activate() copies it into the runtime arrays and the preload step
		// notifies it.
		for (Class<?> listenerType : DYNAMIC_SIP_LISTENER_TYPES) {
			if (listenerType.isAssignableFrom(listenerInstance.getClass())) {
				listenerMap.get(listenerType).add((EventListener) listenerInstance);
			}
		}
		if (listenerInstance instanceof ServletContextListener) {
			listenerMap.get(ServletContextListener.class).add(
					(EventListener) listenerInstance);
		}
	}

	/**
	 * add methods pass true, so they also need state INITIAL or INITIAL_ACTIVATED; create methods
	 * pass false and check only the callback point. For example, addListener after activation
	 * throws IllegalStateException, and any call outside a callback throws
	 * UnsupportedOperationException.
	 */
	private void checkState4DynamicOperations(boolean checkContextState) {
		if (checkContextState) {
			if (state != State.INITIAL && state != State.INITIAL_ACTIVATED) {
				throw new IllegalStateException(
						"Current Sip context state is not ok for create/add Listener/Servlet ");
			}
		}

		if (getCallBackState().equals(CallbackTriggerPoint.NONE)) {
			throw new UnsupportedOperationException(
					"The create/add Listener/Servlet operation is called within invalid context");

		}
	}

	/**
	 * The filter overloads need the web context and throw UnsupportedOperationException in the
	 * default context.
	 */
	public FilterRegistration.Dynamic addFilter(String filterName,
			String className) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"addFilter is not supported for standalone mode.");
		}
		return this.httpContext.addFilter(filterName, className);

	}

	public FilterRegistration.Dynamic addFilter(String filterName,
			javax.servlet.Filter filter) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"addFilter is not supported for standalone mode.");
		}
		return this.httpContext.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName,
			Class<? extends javax.servlet.Filter> filterClass) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"addFilter is not supported for standalone mode.");
		}
		return this.httpContext.addFilter(filterName, filterClass);
	}

	/**
	 * Interfaces and local classes are rejected. A ServletContextListener is accepted only during
	 * ON_STARTUP, so it is refused inside contextInitialized; for example, a class implementing
	 * SipSessionListener is accepted in either callback.
	 */
	private boolean isDynamicListenerSipInterface(Class<?> clasz) {
		if (clasz.isInterface() || clasz.isLocalClass()) {
			return false;
		}

		boolean addListenOk = false;

		if (ServletContextListener.class.isAssignableFrom(clasz)
				&& !getCallBackState().equals(CallbackTriggerPoint.ON_STARTUP)) {
			return false;
		}

		for (Class<?> listenerType : DYNAMIC_SIP_LISTENER_TYPES) {
			if (listenerType.isAssignableFrom(clasz)) {
				addListenOk = true;
				break;
			}
		}

		if (ServletContextListener.class.isAssignableFrom(clasz)) {
			addListenOk = true;
		}

		return addListenOk;
	}

	/**
	 * Same ON_STARTUP rule for ServletContextListener, checked against the HTTP listener types; no
	 * interface or local-class check is made here.
	 */
	private boolean checkDynamicListenerHttpInterface(Class<?> clasz) {
		
		if (ServletContextListener.class.isAssignableFrom(clasz)
				&& !getCallBackState().equals(CallbackTriggerPoint.ON_STARTUP)) {
			return false;
		}
		
		boolean addListenOk = false;
		for (Class<?> listenerType : DYNAMIC_HTTP_LISTENER_TYPES) {
			if (listenerType.isAssignableFrom(clasz)) {
				addListenOk = true;
				break;
			}
		}

		if (ServletContextListener.class.isAssignableFrom(clasz)) {
			addListenOk = true;
		}

		return addListenOk;
	}

	/**
	 * True once activation has finished or the context is destroyed.
	 */
	public boolean isContextInitialized() {
		if (state != State.INITIAL && state != State.INITIAL_ACTIVATED) {
			return true;
		}

		return false;
	}

	/**
	 * @param listenerClass
	 *            class implementing a sip listener interface or
	 *            ServletContextListener; must be in the classpath of the
	 *            application.
	 */
	public void addListener(Class<? extends EventListener> listenerClass) {
		// Annotations are processed before registration, so injection data is ready when the
		// preload step creates the listener.
		this.processJeeAnnotations(listenerClass);
		this.internalAddListener(listenerClass, null);
	}

	/**
	 * The class is loaded with this context's class loader; a missing class becomes
	 * IllegalArgumentException.
	 */
	public void addListener(String listener) {
		Class<?> clasz;
		try {
			clasz = this.classLoader.loadClass(listener);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		this.addListener((Class) clasz);
	}

	/**
	 * @param listener
	 *            listener instance to register
	 */
	public <T extends EventListener> void addListener(T listener) {
		// No annotation processing is done for an instance the caller has already created.
		this.internalAddListener(listener.getClass(), listener);
	}

	/**
	 * A class may qualify for both the SIP and the HTTP side and is then registered on both. A SIP
	 * class without an instance is stored by name in the descriptor's listener list and created in
	 * the preload step; an instance is filed directly. A class fitting neither side throws
	 * IllegalArgumentException.
	 */
	private <T extends EventListener> void internalAddListener(
			Class<? extends T> clasz, T instance) {

		this.checkState4DynamicOperations(true);

		// check sip listener
		boolean sipListenersOk = this.isDynamicListenerSipInterface(clasz);
		// register the listener of sip-listeners
		if (sipListenersOk) {
			if (instance == null) {
				this.dd.getListeners().add(clasz.getName());
			} else {
				// register sip listeners
				this.internalRegisterDynamicListener((EventListener) instance);
			}
		}

		// register the listener of http-servlet listener
		boolean httpListenersOk = false;

		if (this.httpContext != null) {
			httpListenersOk = this.checkDynamicListenerHttpInterface(clasz);
			if (httpListenersOk) {
				if (instance == null) {
					this.httpContext.addListener(clasz);
				} else {
					this.httpContext.addListener(instance);
				}
			}
		}

		// check whether the clasz is found and implement one of listeners
		if (!sipListenersOk && !httpListenersOk) {
			throw new IllegalArgumentException(
					"This class does not implement any proper interface: "
							+ clasz);
		}

	}

	/**
	 * Processes the class's annotations into the descriptor's bean and lets the component creator
	 * contribute it by canonical name.
	 */
	private <T> void processJeeAnnotations(Class<T> clasz) {
		SipAnnotationProcessor ap = new SipAnnotationProcessor();
		ap.processJ2eeAnnotations(clasz, dd.getSipAppBean());
		this.servletFactory.dynamicContribute(clasz.getCanonicalName());
	}

	private void processServletAnnotations(ServletBean svletBean)
			throws ClassNotFoundException {
		SipAnnotationProcessor ap = new SipAnnotationProcessor();
		ap.processServletAnnotations(dd.getSipAppBean(), svletBean,
				this.getClassLoader());
	}

	/**
	 * Plain, unsynchronized field; set and reset around each initializer and context listener
	 * call.
	 */
	void setCallBackState(CallbackTriggerPoint point) {
		this.callbackPoint = point;
	}

	CallbackTriggerPoint getCallBackState() {
		return this.callbackPoint;
	}

	void resetCallBackState() {
		this.callbackPoint = CallbackTriggerPoint.NONE;
	}

	/**
	 * Classes that do not extend SipServlet are checked with dd.vefifyPOJOclass before
	 * registration.
	 */
	public ServletRegistration.Dynamic addServlet(String servletName,
			String className) {
		Class<?> svletCalss = null;
		try {
			svletCalss = this.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		//if the svletCalss is not sip servlet, it has to be POJO
		if(!SipServlet.class.isAssignableFrom(svletCalss)) {
			//here to verify the POJO
			dd.vefifyPOJOclass(svletCalss);
		}
		return this.internalAddServlet(servletName, svletCalss, null);
	}

	public ServletRegistration.Dynamic addServlet(String servletName,
			Servlet servletClass)  {
		if(servletClass == null) {
			throw new IllegalArgumentException("The input Servlet can not be null!");
		}
		ServletRegistrationImpl svletRegistration = (ServletRegistrationImpl)this.internalAddServlet(servletName, servletClass.getClass(), servletClass);
		return svletRegistration;
	}
	
	/**
	 * Rejects null, interface and local classes before registration.
	 */
	public ServletRegistration.Dynamic addServlet(String servletName,
			Class<? extends Servlet> servletClass) {	
		if(servletClass == null || servletClass.isInterface() || servletClass.isLocalClass()) {
			throw new IllegalArgumentException("The input class is invaid !");
		}
		return this.internalAddServlet(servletName, servletClass, null);
	}
	
	/**
	 * With a web context, a servlet that is a Servlet but not a SipServlet goes to the web context
	 * without the state check. Otherwise an existing registration with an empty class name is
	 * completed, while a complete one or an already registered instance returns null. A failed
	 * security or annotation step removes the new ServletInit from the descriptor and throws
	 * IllegalArgumentException.
	 */
	private ServletRegistration.Dynamic internalAddServlet(String servletName, Class<?> servletClass, Servlet servlet){
		if(servletName == null || servletName.equals("")) {
			throw new IllegalArgumentException("Invaid input servlet name !");
		}
		//plain http servlets are delegated to the http context
		if(!SipServlet.class.isAssignableFrom(servletClass) && Servlet.class.isAssignableFrom(servletClass)) {
			if(this.httpContext != null) {
				if(servlet == null) {
					ServletRegistration.Dynamic httpServletRegistration = this.httpContext.addServlet(servletName, servletClass.asSubclass(Servlet.class));
					return httpServletRegistration;
				}
				ServletRegistration.Dynamic httpServletRegistration = this.httpContext.addServlet(servletName, servlet);
				return httpServletRegistration;
			}
		}
		this.checkState4DynamicOperations(true);
		//process annotations only when no instance is given
		if(servlet == null) {
			this.processJeeAnnotations(servletClass);
		}
		
		String className = servletClass.getName();

		ServletRegistrationImpl svletRegistraion = null;
		
		ServletRegistrationImpl orginalRegistraion = (ServletRegistrationImpl)this.getServletRegistration(servletName);
		
		if(orginalRegistraion != null) {
			if(orginalRegistraion.getClassName() == null || orginalRegistraion.getClassName().equals("")) {
				orginalRegistraion.setClassName(className);
				svletRegistraion = orginalRegistraion;
			} else {
				if(DEPLOYMENT) {
					com.bea.wcp.sip.util.Debug.say("A complete ServletRegistration is found for: \"" + servletName);
				}
				return null;
			}
		}
		
		// refuse an instance that is already registered
		if(servlet != null) {
			List<ServletInit> servletInitList = this.dd.getServlets();
			for(ServletInit servletInit:servletInitList) {
				if(servletInit.getServletInstance() != null && this.checkServletEquals(servletInit.getServletInstance(), servlet)) {
					if(DEPLOYMENT) {
						com.bea.wcp.sip.util.Debug.say("The same servlet is registered: \"" + servlet.toString());
					}
					return null;
				}
			}
		}
		
		if(svletRegistraion == null) {
			svletRegistraion = new ServletRegistrationImpl(this, this.dd, servletName, className, servlet);
		}
		ServletInit svletInit = svletRegistraion.getServletInit();
		
		try {
			this.dd.processAnnotationSecurityRelated(svletInit);
			this.processServletAnnotations(svletInit.getServletBean());
		} catch (DeploymentException | ClassNotFoundException
				| IllegalArgumentException e) {
			// remove the svletInit from the list if it is impossible to construct servlet
			this.dd.removeServletInit(svletInit);
			throw new IllegalArgumentException(e);
		}

		// the servlet itself is initialized later during deployment
		return svletRegistraion;
	}
	
	/**
	 * Two POJO adapters match when their wrapped objects are equal, and two plain servlets when
	 * equals holds; an adapter never matches a plain servlet.
	 */
	private boolean checkServletEquals(Servlet servlet1, Servlet servlet2) {
		boolean result = false;
		//viewed as the same servlet if both are POJO and have the same POJO instance
		if(servlet1 instanceof ServletPOJOAdapter) {
			if(servlet2 instanceof ServletPOJOAdapter 
					&& (((ServletPOJOAdapter) servlet1).getPOJO().equals(((ServletPOJOAdapter) servlet2).getPOJO()))) {
				result = true;
			}
		} else {
			if(servlet2 instanceof ServletPOJOAdapter) {
				result = false;
			} else {
				//viewed as the same servlet if both are servlets and equal
				if(servlet1.equals(servlet2)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Only the callback point is checked, not the context state. Classes accepted as SIP listeners
	 * are created by the component creator after annotation processing; others go to the web
	 * context, or throw IllegalArgumentException in the default context.
	 */
	public <T extends EventListener> T createListener(Class<T> clazz)
			throws ServletException {
		this.checkState4DynamicOperations(false);
		if (this.isDynamicListenerSipInterface(clazz)) {
			try {
				this.processJeeAnnotations(clazz);
				T listener = (T) this.servletFactory
						.createSipListenerInstance(clazz.getCanonicalName());
				return listener;
			} catch (Exception e) {
				throw new ServletException("Failed to create listener instance: "
						+ clazz, e);
			}
		} else {
			if (this.httpContext != null) {
				return (T) this.httpContext.createListener(clazz);
			} else {
				throw new IllegalArgumentException(
						"This class does not implement proper interface: "
								+ clazz);
			}
		}
	}

	/**
	 * Non-SipServlet classes are created by the web context when one exists; everything else is
	 * created by the component creator after annotation processing, and failures become a
	 * ServletException.
	 */
	public <T extends Servlet> T createServlet(Class<T> clazz)
			throws ServletException {
		if(clazz == null || clazz.isInterface() || clazz.isLocalClass()) {
			throw new IllegalArgumentException("The input class is invaid !");
		}
		this.checkState4DynamicOperations(false);
		if (!SipServlet.class.isAssignableFrom(clazz)) {
			if (this.httpContext != null) {
				return (T) this.httpContext.createServlet(clazz);
			}
		}
		// process sip servlet
		String className = clazz.getCanonicalName();
		try {
			this.processJeeAnnotations(clazz);
			T servlet = (T) this.servletFactory.createServletInstance(className);
			return servlet;
		} catch (Exception e) {
			throw new ServletException("Failed to create Servlet: \"" + className);
		}
	}

	/**
	 * Every name is validated before any role is created, so one empty name adds none. Roles
	 * already defined are skipped; each new one gets a security-role entry in the descriptor bean
	 * and is added to the set returned by getSecurityRoles().
	 */
	public void declareRoles(String... roleNames) {
		this.checkState4DynamicOperations(true);

		if (roleNames == null || roleNames.length <= 0) {
			throw new IllegalArgumentException(
					"roleNames can't be null or empty");
		}
		
		for(String roleName:roleNames) {
			if(roleName == null || roleName.length() == 0) {
				throw new IllegalArgumentException("role name can't be null or empty string");
			}
		}
		
		Set<String> definedRoles = this.getSecurityRoles();
		for (String role : roleNames) {
			if (!definedRoles.contains(role)) {
				SecurityRoleBean srb = this.dd.getSipAppBean()
						.createSecurityRole();
				srb.setRoleName(role);
				definedRoles.add(role);
			} 
		}
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getDefaultSessionTrackingModes is not supported for standalone mode.");
		}
		return this.httpContext.getDefaultSessionTrackingModes();
	}

	/**
	 * Takes the parts before and after the first dot; for example "1.0" gives major 1 and minor 0.
	 */
	private void parseEffectiveVersion() {
		String version = this.dd.getVersion();
		Pattern pattern_split = Pattern.compile("\\.");
		String major = pattern_split.split(version)[0];
		String minor = pattern_split.split(version)[1];
		this.effectiveMajorVersion = Integer.parseInt(major);
		this.effectiveMinorVersion = Integer.parseInt(minor);
	}

	public int getEffectiveMajorVersion() {
		return this.effectiveMajorVersion;
	}

	public int getEffectiveMinorVersion() {
		return this.effectiveMinorVersion;
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getEffectiveSessionTrackingModes is not supported for standalone mode.");
		}
		return this.httpContext.getEffectiveSessionTrackingModes();
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getFilterRegistration is not supported for standalone mode.");
		}
		return this.httpContext.getFilterRegistration(filterName);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getFilterRegistrations is not supported for standalone mode.");
		}
		return this.httpContext.getFilterRegistrations();
	}

	public JspConfigDescriptor getJspConfigDescriptor() {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getJspConfigDescriptor is not supported for standalone mode.");
		}
		return this.httpContext.getJspConfigDescriptor();
	}

	/**
	 * The last ServletInit with a matching name wins, and each call returns a new wrapper. Names
	 * unknown to the descriptor fall back to the web context, or return null in the default
	 * context.
	 */
	public ServletRegistration getServletRegistration(String servletName) {
		if(servletName == null || servletName.equals("")) {
			throw new IllegalArgumentException("Invaild input parameter !");
		}
		
		List<ServletInit> list = this.dd.getServlets();
		if (list == null || list.size() == 0) {
			return null;
		}
		//find the servlet init with the same servlet name
		ServletInit svletInit = null;
		for(ServletInit init:list) {
			if(init.getServletName().equals(servletName)) {
				svletInit = init;
			}
		}
		if(svletInit == null) {
			if(this.httpContext == null) {
				return null;
			}
			return this.httpContext.getServletRegistration(servletName);
		}
		return new ServletRegistrationImpl(this, svletInit);
	}

	/**
	 * When the descriptor declares servlets, the map holds only those; the web context's
	 * registrations are returned only when there are none.
	 */
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		List<ServletInit> list = this.dd.getServlets();
		if (list == null || list.size() == 0) {
			if (this.httpContext == null) {
				return null;
			}
			return this.httpContext.getServletRegistrations();
		}
		Map<String, ServletRegistration> servletRegistrationMap = new HashMap<String, ServletRegistration>();
		for (ServletInit init : list) {
			ServletRegistrationImpl svletReigistration = new ServletRegistrationImpl(
					this, init);
			servletRegistrationMap.put(init.getServletName(), svletReigistration);
		}
		return servletRegistrationMap;
	}

	public SessionCookieConfig getSessionCookieConfig() {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"getSessionCookieConfig is not supported for standalone mode.");
		}
		return this.httpContext.getSessionCookieConfig();
	}

	/**
	 * Null name or value returns false, and so does an existing name, which keeps its value; for
	 * example, setting "a" twice returns true and then false.
	 */
	public boolean setInitParameter(String name, String str) {
		// If there are duplicate names, return false.

		if (name == null || str == null) {
			return false;
		}

		String tmp_str = cparams.getString(name);
		if (tmp_str != null) {
			return false;
		}

		cparams.setString(name, str);
		return true;
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		if (this.httpContext == null) {
			throw new UnsupportedOperationException(
					"setSessionTrackingModes is not supported for standalone mode.");
		}
		this.httpContext.setSessionTrackingModes(sessionTrackingModes);
	}

	/**
	 * A new observer is created on every call.
	 */
	public ProtocolSessionObserver register(String protocol) {
		return new ProtocolSessionObserverImpl(protocol);
	}

	/**
	 * Returns null in the default context instead of throwing.
	 */
	public <T extends javax.servlet.Filter> T createFilter(Class<T> filterClass)
			throws ServletException {
		if (this.httpContext != null) {
			return this.httpContext.createFilter(filterClass);
		}
		return null;
	}

	/**
	 * Get the Sip Application Configuration object
	 * 
	 * @return SipApplicationConfiguration
	 */
	public SipApplicationConfiguration getSipApplicationConfiguration() {
		// Builds a new configuration view over this context and descriptor on every call.
		return new SipApplicationConfigurationImpl(this, this.dd);
	}

	/**
	 * The POJO is verified and wrapped, and the adapter is passed as the instance, so registering
	 * the same object twice is caught by checkServletEquals.
	 */
	public ServletRegistration.Dynamic addServletPOJO(String pojoName,
			Object pojoObject) {
		if(pojoObject == null) {
			throw new IllegalArgumentException("The POJO object can not be null!");
		}
		//verify the pojo and get pojo bean descriptor 
		ServletPojoBeanDescriptor<?> pojoBeanDescriptor = dd.vefifyPOJOclass(pojoObject.getClass());
		ServletPOJOAdapter adapter = new ServletPOJOAdapter(pojoObject, pojoBeanDescriptor);
		ServletRegistrationImpl svletRegistraion = (ServletRegistrationImpl)this.internalAddServlet(pojoName, pojoObject.getClass(), adapter);
		return svletRegistraion;
	}

	/**
	 * The class is verified as a POJO before registration and goes through the SIP path because it
	 * is not a Servlet.
	 */
	public ServletRegistration.Dynamic addServletPOJO(String servletName,
			Class<?> pojoClass) {
		if(pojoClass == null || pojoClass.isInterface() || pojoClass.isLocalClass()) {
			throw new IllegalArgumentException("The input pojoClass is invaid !");
		}
		dd.vefifyPOJOclass(pojoClass);

		return this.internalAddServlet(servletName, pojoClass, null);
	}

	/**
	 * This context performs no action for this call.
	 */
	public void assignWebSocketSipIdentity(HttpServletRequest request, String identity) {
	}

	/**
	 * The POJO check runs before the callback-point check, and environment entries are republished
	 * before the component creator builds the instance; any failure becomes a ServletException
	 * with the cause attached.
	 */
	public <T> T createServletPOJO(Class<T> clazz) throws ServletException {
		if(clazz == null || clazz.isInterface() || clazz.isLocalClass()) {
			throw new IllegalArgumentException("The input class is invaid !");
		}
		dd.vefifyPOJOclass(clazz);
		this.checkState4DynamicOperations(false);
		String className = clazz.getCanonicalName();
		try {
			this.processJeeAnnotations(clazz);
			this.compEnv.republishEnvEntries();
			T servletPOJO = (T) this.servletFactory.createServletPOJO(className);
			return servletPOJO;
		} catch (Exception e) {
			throw new ServletException("Failed to create ServletPOJO: "
					+ className, e);
		}
	}

	/**
	 * Looks the token up in the FlowManager instance and returns its flow binder.
	 */
	public Flow getFlow(String token) {
		FlowBinder flow = FlowManager.getInstance().lookupFlowBinder(token);
		return flow;
	}

	/**
	 * These getters read attributes published by prepare() and setOutboundInterfaceList, so they
	 * need the web context.
	 */
	public List<SipURI> getOutboundInterfaces() {
		return (List<SipURI>)getAttribute("javax.servlet.sip.outboundInterfaces");
	}
	
	public SipSessionsUtil getSipSessionsUtil() {
		return (SipSessionsUtil)getAttribute("javax.servlet.sip.SipSessionsUtil");
	}

	/**
	 * This context returns no WebSocket context for any key.
	 */
	public SipWebSocketContext getSipWebSocketContext(String key) {
		return null;
	}

	public List<String> getSupported() {
		return (List<String>)getAttribute("javax.servlet.sip.supported");
	}

	public List<String> getSupportedRfcs() {
		return (List<String>)getAttribute("javax.servlet.sip.supportedRfcs");
	}

	/**
	 * The application environment is pushed so that java:comp resolves to this application, and
	 * restored in finally. A failed lookup returns null and is logged only when debugging is on.
	 */
	public BeanManager getBeanManager() {
		final Thread thread = Thread.currentThread();
		ClassLoader cl = this.pushEnvironment(thread);
		BeanManager beanManager = null;
		try {
			/* Get the BeanManager via JNDI */
			beanManager = (BeanManager)InitialContext.doLookup("java:comp/BeanManager");
		} catch (NamingException e) {
			if (DEPLOYMENT) {
				com.bea.wcp.sip.util.Debug.say("Failed to lookup BeanManager: " + e.getMessage());
			}
		}finally {
		    ContextUtil.popEnvironment(thread, cl);
		}
		return beanManager;
	}

	public List<InetAddress> getOutboundAddresses() {
		return (List<InetAddress>)getAttribute("javax.servlet.sip.outboundAddresses");
	}

	public boolean isDisableCancelHandling() {		
		return dd.isDisableCancelHandling();
	}

	public boolean isEstablishDialogOnSubscribeTransaction() {
		return dd.isEstablishDialogOnSubscribeTransaction();
	}

	@Override
	public ConcurrencyMode getConcurrencyMode() {
		return dd.getConcurrencyMode();
	}

	// Servlet 4.0 members of ServletContext: they concern the web module, so they go to its
	// context; the default context has none.

	private ServletContext webContext() {
		// Mutators and addJspFile go through this check and throw IllegalStateException, while the
		// getters below return null in the same case.
		if (httpContext == null) {
			throw new IllegalStateException("the default context has no web module");
		}
		return httpContext;
	}

	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		return webContext().addJspFile(servletName, jspFile);
	}

	public String getVirtualServerName() {
		return httpContext == null ? null : httpContext.getVirtualServerName();
	}

	public void setSessionTimeout(int sessionTimeout) {
		webContext().setSessionTimeout(sessionTimeout);
	}

	public String getRequestCharacterEncoding() {
		return httpContext == null ? null : httpContext.getRequestCharacterEncoding();
	}

	public void setRequestCharacterEncoding(String encoding) {
		webContext().setRequestCharacterEncoding(encoding);
	}

	public String getResponseCharacterEncoding() {
		return httpContext == null ? null : httpContext.getResponseCharacterEncoding();
	}

	public void setResponseCharacterEncoding(String encoding) {
		webContext().setResponseCharacterEncoding(encoding);
	}
}
