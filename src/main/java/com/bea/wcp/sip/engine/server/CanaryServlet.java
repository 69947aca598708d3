/*
 * Wraps one SIP servlet class so the engine can dispatch to it as a RequestDispatcher and as every
 * listener type it delivers. The real instance is created and initialized either in the
 * constructor (load-on-startup) or lazily by checkLoaded on first use. The entry points forward
 * and invokeRequest save the thread's environment with pushEnv (context class loader, current
 * context, under-execution flag, admin mode), load the servlet, run the work under the run-as
 * subject through SecurityServiceManager.runAs, and restore the environment with popEnv. Listener
 * callbacks test flags that setupListener computes once from the servlet class, and forward the
 * event only when the class implements that interface. terminate destroys the instance and clears
 * the handler's fields.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileSubscription;
import com.bea.wcp.sip.SipConstants;
import com.bea.wcp.sip.engine.SipInvocationException;
import com.bea.wcp.sip.engine.SipRequestParams;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.SipServletRequestAdapter;
import com.bea.wcp.sip.engine.SipServletResponseAdapter;
import com.bea.wcp.sip.engine.tracing.listener.AccessLogger;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.SecurityLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.sip.AttributeStoreListener;
import javax.servlet.sip.FlowListener;
import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSessionAttributeListener;
import javax.servlet.sip.SipApplicationSessionBindingEvent;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipErrorListener;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletContextEvent;
import javax.servlet.sip.SipServletListener;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionAttributeListener;
import javax.servlet.sip.SipSessionBindingEvent;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipSessionListener;
import javax.servlet.sip.TimerListener;

import org.w3c.dom.Document;

import weblogic.application.ApplicationAccess;
import weblogic.application.ApplicationContextInternal;
import weblogic.application.SecurityRole;
import weblogic.application.utils.ApplicationVersionUtils;
import weblogic.j2ee.descriptor.wl.RunAsRoleAssignmentBean;
import weblogic.j2ee.descriptor.wl.ServletDescriptorBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.javax.sip.ProxyBranchListener;
import weblogic.logging.Loggable;
import weblogic.management.Admin;
import weblogic.security.SubjectUtils;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrincipalAuthenticator;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityService;
import weblogic.security.service.SecurityServiceManager;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * CanaryServlet is a touchwood that does "dynamic-loading" of actual servlet
 * instances. Unless load-on-startup is set, the Servlet.init method is not
 * invoked until the servlet is first used.
 */

public final class CanaryServlet
		implements ServletContextListener, ServletContextAttributeListener, SipApplicationSessionListener, SipApplicationSessionAttributeListener, SipSessionListener, SipSessionAttributeListener, SipErrorListener, TimerListener, MessageListener, ProfileListener, SipServletListener,
		RequestDispatcher, SipConstants {

	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");
	private static final DebugCategory DEBUG_ADMIN = Debug.getCategory("wlss.Admin");
	/**
	 * Obtained once, when the class is loaded, through a privileged action. It is the first
	 * argument to every runAs call and to the security service lookup below.
	 */
	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

	/**
	 * The handler dispatching on this thread. The constructor and forwardFromSip save the previous
	 * value and restore it in a finally block, so nested dispatches unwind to the outer handler.
	 */
	private static final ThreadLocal<CanaryServlet> currentHandler = new ThreadLocal<CanaryServlet>();
	/**
	 * Read by the static isUnderExecution; written by pushEnv/popEnv and by the listener callbacks
	 * through setSipServletRuntimeEnv.
	 */
	private static final ThreadLocal<Boolean> inServletContext = new ThreadLocal<Boolean>();
	/**
	 * Read by the static getCurrentServletContext; pushEnv saves the old value and popEnv restores
	 * it.
	 */
	private static final ThreadLocal<CanaryContext> currentContext = new ThreadLocal<CanaryContext>();

	private CanaryContext context;
	private String servletName;
	private String servletClass;
	private ServletConfig servletConfig;
	/**
	 * Non-null only after init has returned normally, because loadServlet assigns it last.
	 * checkLoaded reads it without the lock, so volatile makes the finished instance visible to
	 * other threads.
	 */
	private volatile Servlet servlet = null;
	/**
	 * Cleared in a finally block even when init fails, so a later checkLoaded can try loading
	 * again.
	 */
	private Servlet initializing; // in init; a listener call that init makes on its thread gets it
	private AccessLogger accLog; // cached for efficiency
	/**
	 * Null when no run-as role is configured or when the identity could not be resolved.
	 * getRunAsSubject then supplies the anonymous subject.
	 */
	private AuthenticatedSubject runas;
	/**
	 * Non-null for handlers built by the descriptor-based constructors. The constructor that wraps
	 * a ready instance leaves it null.
	 */
	private Map<String, String> securityRoleRefMap;

	// cached listener visibility to reduce instanceof lookups during event
	// delivery
	private boolean isServletContextListener;
	/**
	 * All of these flags stay false for a handler built from a ready servlet instance, because
	 * only the descriptor-based constructor calls setupListener.
	 */
	private boolean isServletContextAttributeListener;
	private boolean isSipApplicationSessionListener;
	private boolean isSipApplicationSessionAttributeListener;
	private boolean isSipSessionListener;
	private boolean isSipSessionAttributeListener;
	private boolean isSipErrorListener;
	private boolean isTimerListener;
	private boolean isSipServletListener;
	private boolean isMessageListener;
	private boolean isProfileListener;
	/**
	 * These last three flags are read only through their package getters; this class has no
	 * callbacks of its own for those interfaces.
	 */
	private boolean isAttributeStoreListener;
	private boolean isProxyBranchListener;
	private boolean isFlowListener;
	/**
	 * Instance supplied for dynamic registration; loadServlet initializes it instead of asking the
	 * servlet factory. It is null for the plain constructor.
	 */
	private Servlet servletInstance;
	/**
	 * Becomes true only after a successful load at construction. checkLoaded consults it before
	 * marking the context as failed.
	 */
	private boolean isLoadOnStartup = false;

	/**
	 * @param context
	 *            resolves names used by servlet to resources.
	 * @param servletName
	 *            the name of this servlet instance
	 * @param servletClass
	 *            the class that implements this servlet.
	 * @param loadOnStartup
	 *            if true, load servlet class at time CanaryServlet is
	 *            instantiated, otherwise load servlet class lazily at first
	 *            invocation.
	 * @param runAsRoleName
	 *            if non-null, the name of the role to run this servlet
	 * @param securityRoleRefMap
	 *            a Map of role-names that make up all legal methods; must not
	 *            be null
	 * @throws SetupException
	 *             if the servlet cannot be loaded.
	 */

	public CanaryServlet(CanaryContext context, String servletName, String servletClass, ServletConfig servletConfig, boolean loadOnStartup, String runAsRoleName,
			Map<String, String> securityRoleRefMap) throws SetupException {
		// Passes a null instance, so loadServlet creates the servlet through the context's servlet
		// factory.
		this(context, servletName, servletClass, servletConfig, loadOnStartup, runAsRoleName, securityRoleRefMap, null);
	}

	/**
	 * Like the constructor above, for a servlet whose instance is given (dynamic registration):
	 * it is initialized instead of a new one.
	 */
	public CanaryServlet(CanaryContext context, String servletName, String servletClass, ServletConfig servletConfig, boolean loadOnStartup, String runAsRoleName,
			Map<String, String> securityRoleRefMap, Servlet servletInstance) throws SetupException {
		this.servletInstance = servletInstance;
		// All argument checks run before any field except servletInstance is assigned, so a bad
		// argument fails fast with NullPointerException.
		if (securityRoleRefMap == null) {
			throw new NullPointerException("security-rol-ref map is null");
		}
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (servletName == null) {
			throw new NullPointerException("servletName is null");
		}
		if (servletClass == null) {
			throw new NullPointerException("servletCLass is null");
		}
		this.context = context;
		this.servletName = servletName;
		this.servletClass = servletClass;
		this.servletConfig = servletConfig;
		// May be null; invokeMethod checks it before every use.
		this.accLog = SipService.getService().getSipServer().getAccessLogger();
		// Resolves the run-as identity before anything is loaded. A SetupException from an
		// unmapped role or from the privilege check aborts construction.
		this.runas = impersonateIdentity(runAsRoleName);
		this.securityRoleRefMap = securityRoleRefMap;

		// Switches to the application's class loader and context, so the class lookup in
		// setupListener and any init call below run in the application environment.
		Environment env = pushEnv(); // 2nd time, e.g. may have done this in
										// init method
		CanaryServlet originalHandler = currentHandler.get();
		// Makes this handler visible through currentHandler() while the servlet's init runs inside
		// the constructor.
		currentHandler.set(this);

		try {
			// Runs even without load-on-startup, so a class that cannot be found fails
			// construction instead of failing the first request.
			setupListener();
			if (loadOnStartup) {
				// The wait happens only for startup loading; lazy loads from checkLoaded never
				// call it.
				waitForOnline(); // only wait if configured to run at
									// startup/deploy time
				loadServlet();
				// Set only when loadServlet returns normally. On a SetupException the constructor
				// throws and the handler is never returned.
				isLoadOnStartup = true;
			}

		} finally {
			// Restored in the finally block, so a failed load still leaves the thread as it found
			// it.
			currentHandler.set(originalHandler);
			popEnv(env);
		}
		if (DEBUG.isEnabled()) {
			Debug.say("<init>: name=" + servletName + ", class=" + servletClass);
		}
	}

	private AuthenticatedSubject getRunAsSubject() {
		// A handler without a resolved run-as subject runs its init, destroy and dispatches as the
		// anonymous user.
		return (runas != null ? runas : SubjectUtils.getAnonymousSubject());
	}

	private AuthenticatedSubject impersonateIdentity(String runAsRoleName) throws SetupException {
		// No run-as role means no impersonation, and runas stays null.
		if (runAsRoleName == null) {
			return null;
		}

		// The cast requires the context's HTTP side to be a WebAppServletContext.
		WebAppServletContext wasc = (WebAppServletContext) context.getHttpContext();

		String identity = findIdentityFromWebLogicXML(wasc, runAsRoleName);
		// When no descriptor maps the role, the role name itself is used as the principal name,
		// and that implicit mapping is logged.
		if (identity == null) {
			// mapping was not found, so we return the external principal name
			// with the same name as the role
			identity = runAsRoleName;
			SecurityLogger.logImplicitMappingForRunAsRoleToSelf(wasc.getLogContext(), runAsRoleName);
		}

		// The authentication service of the web application's security realm, looked up with the
		// kernel identity.
		PrincipalAuthenticator pa = (PrincipalAuthenticator) (Object) SecurityServiceManager.getSecurityService(KERNEL_ID, wasc.getSecurityRealmName(), SecurityService.ServiceType.AUTHENTICATION);

		AuthenticatedSubject subject;
		try {
			// A LoginException is logged and yields null, so the servlet runs as anonymous instead
			// of failing deployment.
			subject = pa.impersonateIdentity(identity);
		} catch (LoginException le) {
			SecurityLogger.logRunAsUserCouldNotBeResolved(identity, servletName, wasc.getLogContext(), le);
			return null;
		}

		if (subject == null) {
			return null;
		}

		// Only a subject that resolved successfully reaches this check, which may throw when it
		// outranks the deploying user.
		checkDeployUserPrivileges(subject, "run-as");
		return subject;
	}

	private String findIdentityFromWebLogicXML(WebAppServletContext wasc, String runAsRoleName) throws SetupException {
		// Sources are tried in order: the servlet's own run-as principal in weblogic.xml, then a
		// run-as role assignment, then the first principal mapped to the role in the web app, then
		// (outside compatibility mode) the application-level role. For example, an application
		// role "r" with principals ["a", "b"] resolves to "a".
		if (wasc == null) {
			return null;
		}
		String identity;
		ServletDescriptorBean servletBean = getServletDescriptor(wasc);
		if ((servletBean != null) && ((identity = servletBean.getRunAsPrincipalName()) != null)) {
			return identity;
		}

		if ((identity = getRunAsIdentity(wasc, runAsRoleName)) != null) {
			return identity;
		}

		if ((identity = wasc.getSecurityManager().getWebAppSecurity().getFirstPrincipal(runAsRoleName)) != null) {
			SecurityLogger.logImplicitMappingForRunAsRole(wasc.getLogContext(), "run-as", runAsRoleName, "sip.xml", identity);

			return identity;
		}

		// In compatibility security mode the application-level lookup is skipped and the method
		// returns null.
		if (!context.getSecurityManager().isCompatibilitySecMode()) {
			SecurityRole sr = wasc.getApplicationContext().getSecurityRole(runAsRoleName);
			if (sr != null) {

				String[] principals = sr.getPrincipalNames();
				// Externally defined roles and roles without principals are not used for the
				// mapping.
				if ((!sr.isExternallyDefined()) && (principals != null) && (principals.length > 0)) {

					SecurityLogger.logImplicitMappingForRunAsRoleFromAppLevel(wasc.getLogContext(), "run-as", runAsRoleName, "sip.xml", principals[0]);

					return principals[0];
				}
			}

			// In application security mode an unmapped role is fatal: the SetupException stops the
			// servlet from being created. In other modes null is returned, and the caller maps the
			// role to itself.
			if (context.getSecurityManager().isApplicationSecMode()) {

				Loggable l = SecurityLogger.logUnmappedRunAsRoleLoggable(wasc.getLogContext(), "run-as", runAsRoleName, "sip.xml");

				// Log here
				// but do not invoke servlet
				throw new SetupException(l.getMessage());
			}
		}

		return null;
	}

	private String getRunAsIdentity(WebAppServletContext wasc, String runAsRoleName) {
		if (wasc == null) {
			return null;
		}
		String identity = null;
		WeblogicWebAppBean wlBean = wasc.getWebAppModule().getWlWebAppBean();
		if (wlBean == null) {
			return null;
		}

		RunAsRoleAssignmentBean[] rara = wlBean.getRunAsRoleAssignments();
		if ((rara == null) || (rara.length < 1)) {
			return null;
		}

		// The first assignment whose role name matches wins, and entries without a role name are
		// skipped. Its principal name may itself be null, in which case the caller moves on to the
		// next source.
		for (RunAsRoleAssignmentBean aRara : rara) {
			if ((aRara.getRoleName() != null) && (aRara.getRoleName().equals(runAsRoleName))) {
				return identity = aRara.getRunAsPrincipalName();
			}
		}

		return null;
	}

	private ServletDescriptorBean getServletDescriptor(WebAppServletContext wasc) {
		if (wasc == null) {
			return null;
		}
		ServletDescriptorBean servletDesc = null;
		WeblogicWebAppBean wlBean = wasc.getWebAppModule().getWlWebAppBean();
		if (wlBean == null) {
			return null;
		}
		ServletDescriptorBean servletsDescs[] = wlBean.getServletDescriptors();
		if (servletsDescs == null) {
			return null;
		}
		for (ServletDescriptorBean servletsDesc : servletsDescs) {
			// Matches the first descriptor whose servlet name equals this handler's name;
			// servletName has already been checked for null by the constructor.
			if (servletName.equals(servletsDesc.getServletName())) {
				servletDesc = servletsDesc;
				break;
			}
		}
		return servletDesc;
	}

	/**
	 * Check the deployment user privileges against the given user. This is to
	 * ensure that the given user (If it is admin privileges) doesn't exceeds
	 * the deployment user privileges.
	 */
	private void checkDeployUserPrivileges(AuthenticatedSubject subject, String action) throws SetupException {
		// If the subject is not admin privileges then no need to check any
		// further
		// just return.
		if (!SubjectUtils.isUserAnAdministrator(subject)) {
			// Only administrator subjects are compared with the deploying user.
			return;
		}
		ApplicationContextInternal aci = ApplicationAccess.getApplicationAccess().getCurrentApplicationContext();
		AuthenticatedSubject currentSubject = aci.getDeploymentInitiator();

		if (currentSubject != null) {
			// A null initiator, or an anonymous initiator during a static deployment, passes
			// without comparison.
			if (!(aci.isStaticDeploymentOperation() && SubjectUtils.isUserAnonymous(currentSubject))) {
				// Fails only when the run-as subject is an administrator and the deploying user is
				// not.
				if (!SubjectUtils.isUserAnAdministrator(currentSubject)) {
					StringBuilder builder = new StringBuilder().append("The ").append(action).append(" user : ").append(subject).append(" has higher privileges than the deployment ")
							.append("user : ").append(currentSubject).append(". Hence this deployment user ")
							.append("cannot perform the current deployment action. Try the ").append("deployment action with admin privileged user.");
					throw new SetupException(builder.toString());
				}
			}
		}
	}

	// factory method

	public static CanaryServlet getInstance(CanaryContext context, String servletName, String servletClass, ServletConfig servletConfig, boolean loadOnStartup, String runas,
			Map<String, String> securityRoleRefMap) throws SetupException {
		// Same as calling the seven-argument constructor.
		return new CanaryServlet(context, servletName, servletClass, servletConfig, loadOnStartup, runas, securityRoleRefMap);
	}

	public static CanaryServlet getInstance(CanaryContext context, String servletName, String servletClass, ServletConfig servletConfig, boolean loadOnStartup, String runas,
			Map<String, String> securityRoleRefMap, Servlet servletInstance) throws SetupException {
		// Variant for dynamic registration, where the given instance is initialized instead of a
		// new one.
		return new CanaryServlet(context, servletName, servletClass, servletConfig, loadOnStartup, runas, securityRoleRefMap, servletInstance);
	}

	/**
	 * Wraps a pre-created servlet instance. We don't wait for online and don't
	 * call servlet.init.
	 * 
	 * @param servlet
	 *            the servlet instance
	 * @param ctx
	 *            the owning context
	 */
	public CanaryServlet(Servlet servlet, CanaryContext ctx) {
		// This path does not call setupListener, so every listener flag stays false and all
		// listener callbacks are ignored. Both servletClass and runas stay null, so dispatches run
		// as anonymous.
		if (ctx == null) {
			throw new NullPointerException("context is null");
		}
		if (servlet == null) {
			throw new NullPointerException("servlet is null");
		}
		this.servlet = servlet;
		// The name is the instance's class name, so a wrapped BlankServlet instance takes the
		// unwrapped path in forwardFromSip.
		this.servletName = servlet.getClass().getName();
		this.context = ctx;
		if (DEBUG.isEnabled()) {
			Debug.say("<init>: name=" + servletName + ", class=" + servlet.getClass().getName());
		}
	}

	// factory method
	public static CanaryServlet getInstance(Servlet servlet, CanaryContext ctx) {
		// Same as calling the two-argument constructor.
		return new CanaryServlet(servlet, ctx);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// setup and initialization
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("rawtypes")
	private void setupListener() throws SetupException {
		try {
			// Loads the class through the application's loader without instantiating it.
			// isAssignableFrom also counts interfaces inherited from superclasses.
			Class clazz = this.getClassLoader().loadClass(servletClass);
			isServletContextListener = ServletContextListener.class.isAssignableFrom(clazz);
			isServletContextAttributeListener = ServletContextAttributeListener.class.isAssignableFrom(clazz);
			isSipApplicationSessionListener = SipApplicationSessionListener.class.isAssignableFrom(clazz);
			isSipApplicationSessionAttributeListener = SipApplicationSessionAttributeListener.class.isAssignableFrom(clazz);
			isSipSessionListener = SipSessionListener.class.isAssignableFrom(clazz);
			isSipSessionAttributeListener = SipSessionAttributeListener.class.isAssignableFrom(clazz);
			isSipErrorListener = SipErrorListener.class.isAssignableFrom(clazz);
			isTimerListener = TimerListener.class.isAssignableFrom(clazz);
			isSipServletListener = SipServletListener.class.isAssignableFrom(clazz);
			isMessageListener = MessageListener.class.isAssignableFrom(clazz);
			isProfileListener = ProfileListener.class.isAssignableFrom(clazz);
			isAttributeStoreListener = AttributeStoreListener.class.isAssignableFrom(clazz);
			isProxyBranchListener = ProxyBranchListener.class.isAssignableFrom(clazz);
			isFlowListener = FlowListener.class.isAssignableFrom(clazz);
		} catch (Throwable t) {
			Loggable l = EngineLogger.logFailedToLoadServletLoggable(servletName, servletClass);
			throw new SetupException(l.getMessage(), t);
		}
	}

	/**
	 * Destroys the instance under the run-as subject. Any failure is logged, not thrown, and the
	 * name, class, config and context are cleared afterwards whether or not destroy succeeded.
	 */
	void terminate() {
		try {
			if (servlet != null) {
				EngineLogger.logSipServletUnloaded(servletName);
				try {
					SecurityServiceManager.runAs(KERNEL_ID, getRunAsSubject(), new PrivilegedDestroyAction(servlet, context));
				} catch (PrivilegedActionException pe) {
					// Unwraps the checked exception, so the outer catch logs the servlet's own
					// failure.
					throw pe.getException();
				}
			}
		} catch (Throwable e) {
			EngineLogger.logFailedToDestroyServlet(servletName, servletClass, e);
		} finally {
			context = null;
			servletName = null;
			servletClass = null;
			servletConfig = null;
		}
	}

	/**
	 * Performs lazy loading. After a successful load it notifies the context's servlet listeners
	 * with this handler. When the load fails and the handler was not loaded at startup, the
	 * context is marked as failed to initialize and its application name is reported to
	 * notifyUndeploymentToAR before the ServletException is thrown.
	 */
	private void checkLoaded() throws ServletException {
		if (servlet == null) {
			try {
				loadServlet();
				context.invokeServletListeners(this);
			} catch (SetupException e) {
				if (!this.isLoadOnStartup) {
					getContext().setServletInitFail(true);
					List<String> appNames = Collections.<String> singletonList(getContext().getApplicationName());
					SipService.getService().getSipServer().notifyUndeploymentToAR(appNames);
				}
				throw new ServletException(e.getMessage());
			}
		}
	}

	// ************************************************************************************************************************
	// RequestDispatcher implementation
	// ************************************************************************************************************************

	/**
	 * Forward from sip method.
	 * 
	 * @param req
	 *            the request.
	 * @param res
	 *            the response.
	 * 
	 * @throws ServletException
	 *             if there are any servlet-specific problems.
	 * @throws IOException
	 *             if there are any IO-related problems.
	 */

	private void forwardFromSip(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Calling getSession creates the session, so the wrapped message below can return an
		// application session for the CDI scope.
		if (req != null) {
			((SipServletRequest) req).getSession(); // force a session to be
													// there
		} else if (res != null) {
			((SipServletResponse) res).getSession();
		}

		SipServletRequest freq = SipServletRequestAdapter.wrapImpl((SipServletRequest) req);
		SipServletResponse fres = SipServletResponseAdapter.wrapImpl((SipServletResponse) res);

		// The servlet runs in the CDI scopes of its application session and of this invocation.
		SipApplicationSessionAdapter sas = (SipApplicationSessionAdapter) (freq != null ? freq : fres).getApplicationSession();
		// The scope pushed here is popped in the finally block under the same null check, so
		// pushes and pops stay paired.
		if (sas != null) {
			SipApplicationSessionScopeContext.pushScopeEnv(sas.getImpl());
		}
		// Activates the invocation scope for this dispatch; the finally block destroys it.
		SipInvocationScopedContext.trytoActivate();

		CanaryServlet originalHandler = currentHandler.get();
		currentHandler.set(this);

		try {
			if (DEBUG.isEnabled()) {
				Debug.say("forward sip message." + " servletName=[" + servletName + "], servletClass=[" + servletClass + "], req=[" + req + "], res=[" + res + "]");
			}

			// A servlet registered under the BlankServlet class name receives the raw request and
			// response instead of the wrappers.
			if ("com.bea.wcp.sip.engine.server.BlankServlet".equals(servletName)) {
				// don't wrap blank servlets
				servlet.service(req, res);
			} else {
				servlet.service(freq, fres);
			}
		} catch (Throwable t) {
			Loggable l = EngineLogger.logFailedToDispatchRequestLoggable(servletName, t);
			context.log(l.getMessage(), t);
			if (t instanceof ServletException) {
				throw (ServletException) t;
			} else if (t instanceof IOException) {
				throw (IOException) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				// other throwables are logged only
			}
		} finally {
			currentHandler.set(originalHandler);
			SipInvocationScopedContext.destroy(context);
			if (sas != null) {
				SipApplicationSessionScopeContext.popScopeEnv();
			}
		}
	}

	/**
	 * Thread state saved by pushEnv before it changes anything, so popEnv can put back exactly the
	 * values that were there.
	 */
	private static class Environment {
		ClassLoader loader;
		CanaryContext context;
		Boolean underExecution;
		boolean adminMode;
	}

	/**
	 * Each call must be paired with popEnv in a finally block. Nested pairs restore the outer
	 * values: an outer push from context A and an inner push from context B leave A current again
	 * after the inner pop.
	 */
	private Environment pushEnv() {
		Environment env = new Environment();
		Thread t = Thread.currentThread();
		env.loader = t.getContextClassLoader();
		env.context = (CanaryContext) currentContext.get();
		env.underExecution = (Boolean) inServletContext.get();
		env.adminMode = ApplicationVersionUtils.getCurrentAdminMode();
		t.setContextClassLoader(this.getClassLoader());
		inServletContext.set(Boolean.valueOf(true));
		currentContext.set(context);
		// The admin mode is taken from the owning context for the length of the call.
		ApplicationVersionUtils.setCurrentAdminMode(this.context.isAdminMode());
		return env;
	}

	private void popEnv(Environment env) {
		Thread.currentThread().setContextClassLoader(env.loader);
		currentContext.set(env.context);
		// A previously unset flag is restored as false, so after the outermost pop
		// isUnderExecution() returns false, as it did before.
		if (env.underExecution != null) {
			inServletContext.set(env.underExecution);
		} else {
			inServletContext.set(Boolean.valueOf(false));
		}
		ApplicationVersionUtils.setCurrentAdminMode(env.adminMode);
	}

	/**
	 * Invokes the servlet method with the given name, passing it the request
	 * parameters, under the run-as subject of this servlet.
	 * 
	 * @param source
	 *            The source process invoking the servlet.
	 * @param methodName
	 *            The name of a public method of the servlet that takes a
	 *            single SipRequestParams argument.
	 * @param params
	 *            Encapsulates all data from the actual sip message that invoked
	 *            this method.
	 * @return return value, if any from the servlet method
	 * @throws Throwable
	 *             for servlet exceptions, no such method exception, etc etc
	 */
	public Object invokeRequest(final Object source, final String methodName, final SipRequestParams params) throws Throwable {
		// pushEnv comes before checkLoaded, so a lazy load and its init run with the application's
		// class loader and context.
		Environment env = pushEnv(); // 2nd time, e.g. may have done this in
										// init method

		try {
			checkLoaded();
			try {
				// The value returned by the servlet method is passed back through runAs to the
				// caller.
				return SecurityServiceManager.runAs(KERNEL_ID, getRunAsSubject(), new PrivilegedInvokeAction(source, methodName, params));
			} catch (PrivilegedActionException pe) {
				throw pe.getException();
			}
		} finally {
			popEnv(env);
		}
	}

	/**
	 * Carries one reflective call into runAs so it executes as the run-as subject.
	 */
	private class PrivilegedInvokeAction implements PrivilegedExceptionAction {

		private Object source;
		private String methodName;
		private SipRequestParams params;

		private PrivilegedInvokeAction(Object source, String methodName, SipRequestParams params) {
			this.source = source;
			this.methodName = methodName;
			this.params = params;
		}

		@Override
		public Object run() throws Exception {
			// We want the target exception (wrapped by
			// InvocationTargetException) to be handled outside
			// this method, but doPrivileged doesn't allow us to do that.
			// Instead, catch the exception, and wrap in the non-privileged
			// exception below
			try {
				// run may throw only Exception, so a non-Exception Throwable such as an Error from
				// the target method is wrapped in InvocationTargetException. invokeRequest then
				// throws that wrapper.
				return CanaryServlet.this.invokeMethod(source, methodName, params);
			} catch (Throwable t) {
				if (t instanceof Exception) {
					throw (Exception) t;
				}
				throw new InvocationTargetException(t);
			}
		}
	}

	/**
	 * Finds a public method, declared or inherited, that takes exactly one SipRequestParams
	 * argument. Reflection failures are wrapped in SipInvocationException; an exception thrown by
	 * the method itself is unwrapped and rethrown unchanged.
	 */
	private Object invokeMethod(Object source, String methodName, SipRequestParams params) throws Throwable {
		if (source == null) {
			throw new IllegalArgumentException("invoke source must not be null.");
		}

		if (methodName == null) {
			throw new IllegalArgumentException("target methodName must not be null");
		}

		// Stays null on success, so the finally block logs nothing to the context and records the
		// call in the access log with no error.
		Throwable throwable = null;
		try {
			Class clazz = servlet.getClass();

			// For example, methodName "doFoo" with no public doFoo(SipRequestParams) raises
			// NoSuchMethodException. It is logged, recorded in the access log, and thrown as
			// SipInvocationException.
			Method method = clazz.getMethod(methodName, new Class[] { SipRequestParams.class });
			return method.invoke(servlet, new Object[] { params });
		} catch (java.lang.NoSuchMethodException e) {
			throwable = e;
			throw new SipInvocationException(e);
		} catch (java.lang.SecurityException e) {
			throwable = e;
			throw new SipInvocationException(e);
		} catch (java.lang.IllegalAccessException e) {
			throwable = e;
			throw new SipInvocationException(e);
		} catch (java.lang.IllegalArgumentException e) {
			throwable = e;
			throw new SipInvocationException(e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throwable = e.getCause();
			throw throwable;
		} finally {
			// Every call, successful or not, reaches the access logger when one is configured.
			if (throwable != null) {
				Loggable l = EngineLogger.logFailedToInvokeServletLoggable(servletName, methodName, throwable);
				context.log(l.getMessage(), throwable);
			}
			if (accLog != null) {
				accLog.logInvoke(source, methodName, throwable);
			}
		}
	}

	/**
	 * Like invokeRequest, but it runs forwardFromSip and maps the unwrapped cause back onto the
	 * RequestDispatcher exceptions. Any other checked exception is logged and swallowed.
	 */
	@Override
	public void forward(final ServletRequest req, final ServletResponse res) throws ServletException, IOException {
		Environment env = pushEnv(); // 2nd time, e.g. may have done this in
										// init method
		try {
			checkLoaded();
			try {
				SecurityServiceManager.runAs(KERNEL_ID, getRunAsSubject(), new PrivilegedForwardAction(req, res));
			} catch (PrivilegedActionException pe) {
				Exception e = pe.getException();
				if (e instanceof ServletException) {
					throw (ServletException) e;
				} else if (e instanceof IOException) {
					throw (IOException) e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					EngineLogger.logUnexpectedException(e);
				}
			}
		} finally {
			popEnv(env);
		}
	}

	/**
	 * Delegates to CanaryContext.
	 */

	private ClassLoader getClassLoader() {
		// Used by pushEnv, setupListener and requireWait, so it depends on context still being
		// set.
		return context.getClassLoader();
	}

	private class PrivilegedForwardAction implements PrivilegedExceptionAction {

		private ServletRequest req;
		private ServletResponse res;

		private PrivilegedForwardAction(ServletRequest req, ServletResponse res) {
			this.req = req;
			this.res = res;
		}

		@Override
		public Object run() throws Exception {
			// Accepted when either side is a SIP message. Anything else, including a call where
			// both are null, gets a ServletException naming the classes that were passed.
			if ((req instanceof SipServletRequest) || (res instanceof SipServletResponse)) {
				forwardFromSip(req, res);
			} else {
				StringBuilder sb = new StringBuilder();

				sb.append("Invalid ServletRequest/ServletResponse class. ");
				if (req != null) {
					sb.append("req=[").append(req.getClass().getName()).append("]");
				}
				if (res != null) {
					sb.append("res=[").append(res.getClass().getName()).append("]");
				}
				throw new ServletException(sb.toString());
			}
			return null;
		}
	}

	/**
	 * Static holder that carries the instance and its config into runAs, so init runs as the
	 * run-as subject.
	 */
	private static class PrivilegedInitAction implements PrivilegedExceptionAction {

		private final Servlet servlet;
		private final ServletConfig servletConfig;

		private PrivilegedInitAction(Servlet s, ServletConfig cfg) {
			this.servlet = s;
			this.servletConfig = cfg;
		}

		@Override
		public Object run() throws Exception {
			servlet.init(servletConfig);
			return null;
		}
	}

	private static class PrivilegedDestroyAction implements PrivilegedExceptionAction {

		private final Servlet servlet;
		private final CanaryContext context;

		private PrivilegedDestroyAction(Servlet s, CanaryContext ctx) {
			this.servlet = s;
			this.context = ctx;
		}

		@Override
		public Object run() throws Exception {
			// If destroy throws, notifyPreDestroy is skipped and the exception reaches terminate.
			servlet.destroy();
			context.getServletFactory().notifyPreDestroy(servlet);
			return null;
		}
	}

	/**
	 * Include is not supported; does nothing.
	 */
	public void include(ServletRequest request, ServletResponse response) {
	}

	public CanaryContext getContext() {
		return context;
	}

	public String getServletName() {
		return servletName;
	}

	public String getServletClass() {
		return servletClass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For example, a handler for servlet "s" prints as "SIP Servlet Handler [s] CanaryContext
		// [...]", using the context's own toString.
		StringBuilder sb = new StringBuilder();

		sb.append("SIP Servlet Handler [").append(servletName).append("]");
		sb.append(" CanaryContext [").append(context).append("]");
		return sb.toString();
	}

	/**
	 * Returns the servlet, loading it first if it is not loaded yet.
	 * 
	 * @return javax.servlet.Servlet
	 */
	public Servlet getServlet() {
		// Load failures are swallowed here and logged only in debug mode. The result is the loaded
		// servlet, the instance still inside init, or null when loading failed.
		try {
			checkLoaded();
		} catch (Exception e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.pd("Unexpected exception", e);
			}
		}
		return servlet != null ? servlet : initializing;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	boolean isSipApplicationSessionAttributeListener() {
		return isSipApplicationSessionAttributeListener;
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionAttributeListener#attributeAdded(javax.servlet.sip.SipApplicationSessionBindingEvent)
	 */
	@Override
	public void attributeAdded(SipApplicationSessionBindingEvent ev) {
		// Each callback uses the same pattern: check the cached flag, mark the thread as running
		// in this context, delegate to the servlet (loading it on first use), and clear the mark
		// in finally.
		if (isSipApplicationSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionAttributeListener) getServlet()).attributeAdded(ev);
			}finally{
				// Clears the marks by setting false and null, not by restoring earlier values.
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionAttributeListener#attributeRemoved(javax.servlet.sip.SipApplicationSessionBindingEvent)
	 */
	@Override
	public void attributeRemoved(SipApplicationSessionBindingEvent ev) {
		// An event for an interface the servlet class does not implement is dropped without
		// loading the servlet.
		if (isSipApplicationSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionAttributeListener) getServlet()).attributeRemoved(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionAttributeListener#attributeReplaced(javax.servlet.sip.SipApplicationSessionBindingEvent)
	 */
	@Override
	public void attributeReplaced(SipApplicationSessionBindingEvent ev) {
		if (isSipApplicationSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionAttributeListener) getServlet()).attributeReplaced(ev);
			}finally{
				resetSipServletRuntimeEnv();
				
			}
		}
	}

	public boolean isServletLoaded() {
		// Stays false while init is still running, because the field is set only after init
		// returns.
		return servlet != null;
	}

	boolean isServletContextListener() {
		return isServletContextListener;
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent ev) {
		// The cast relies on the flag computed from the class; getServlet may still return null if
		// loading failed.
		if (isServletContextListener) {
			try{
				setSipServletRuntimeEnv();
				((ServletContextListener) getServlet()).contextDestroyed(ev);
			}finally{
				resetSipServletRuntimeEnv();
				
			}
		}
	}

	/**
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent ev) {
		// A callback of this kind may be the first use of the servlet, and then it triggers the
		// lazy load.
		if (isServletContextListener) {
			try{
				setSipServletRuntimeEnv();
				((ServletContextListener) getServlet()).contextInitialized(ev);
			}finally{
				resetSipServletRuntimeEnv();
				
			}
		}
	}

	boolean isServletContextAttributeListener() {
		return isServletContextAttributeListener;
	}

	/**
	 * @see javax.servlet.ServletContextAttributeListener#attributeAdded(javax.servlet.ServletContextAttributeEvent)
	 */
	@Override
	public void attributeAdded(ServletContextAttributeEvent ev) {
		// Same flag-guarded delegation as the SIP attribute callbacks.
		if (isServletContextAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((ServletContextAttributeListener) getServlet()).attributeAdded(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.ServletContextAttributeListener#attributeRemoved(javax.servlet.ServletContextAttributeEvent)
	 */
	@Override
	public void attributeRemoved(ServletContextAttributeEvent ev) {
		if (isServletContextAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((ServletContextAttributeListener) getServlet()).attributeRemoved(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.ServletContextAttributeListener#attributeReplaced(javax.servlet.ServletContextAttributeEvent)
	 */
	@Override
	public void attributeReplaced(ServletContextAttributeEvent ev) {
		if (isServletContextAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((ServletContextAttributeListener) getServlet()).attributeReplaced(ev);	
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	boolean isSipApplicationSessionListener() {
		return isSipApplicationSessionListener;
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionListener#sessionCreated(javax.servlet.sip.SipApplicationSessionEvent)
	 */
	@Override
	public void sessionCreated(SipApplicationSessionEvent ev) {
		// Uses the same environment marking as the other listener callbacks.
		if (isSipApplicationSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionListener) getServlet()).sessionCreated(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionListener#sessionDestroyed(javax.servlet.sip.SipApplicationSessionEvent)
	 */
	@Override
	public void sessionDestroyed(SipApplicationSessionEvent ev) {
		if (isSipApplicationSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionListener) getServlet()).sessionDestroyed(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionListener#sessionExpired(javax.servlet.sip.SipApplicationSessionEvent)
	 */
	@Override
	public void sessionExpired(SipApplicationSessionEvent ev) {
		if (isSipApplicationSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionListener) getServlet()).sessionExpired(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipApplicationSessionListener#sessionReadyToInvalidate(javax.servlet.sip.SipApplicationSessionEvent)
	 */
	@Override
	public void sessionReadyToInvalidate(SipApplicationSessionEvent event) {
		// Passes the event object through unchanged.
		if (isSipApplicationSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipApplicationSessionListener) getServlet()).sessionReadyToInvalidate(event);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	boolean isSipSessionListener() {
		return isSipSessionListener;
	}

	/**
	 * @see javax.servlet.sip.SipSessionListener#sessionCreated(javax.servlet.sip.SipSessionEvent)
	 */
	@Override
	public void sessionCreated(SipSessionEvent ev) {
		// SIP session events are guarded by their own flag, separate from the application-session
		// flag.
		if (isSipSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionListener) getServlet()).sessionCreated(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipSessionListener#sessionDestroyed(javax.servlet.sip.SipSessionEvent)
	 */
	@Override
	public void sessionDestroyed(SipSessionEvent ev) {
		if (isSipSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionListener) getServlet()).sessionDestroyed(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipSessionListener#sessionReadyToInvalidate(javax.servlet.sip.SipSessionEvent)
	 */
	@Override
	public void sessionReadyToInvalidate(SipSessionEvent ev) {
		if (isSipSessionListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionListener) getServlet()).sessionReadyToInvalidate(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	boolean isSipSessionAttributeListener() {
		return isSipSessionAttributeListener;
	}

	/**
	 * @see javax.servlet.sip.SipSessionAttributeListener#attributeAdded(javax.servlet.sip.SipSessionBindingEvent)
	 */
	@Override
	public void attributeAdded(SipSessionBindingEvent ev) {
		// Same pattern as the other attribute callbacks.
		if (isSipSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionAttributeListener) getServlet()).attributeAdded(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipSessionAttributeListener#attributeRemoved(javax.servlet.sip.SipSessionBindingEvent)
	 */
	@Override
	public void attributeRemoved(SipSessionBindingEvent ev) {
		if (isSipSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionAttributeListener) getServlet()).attributeRemoved(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipSessionAttributeListener#attributeReplaced(javax.servlet.sip.SipSessionBindingEvent)
	 */
	@Override
	public void attributeReplaced(SipSessionBindingEvent ev) {
		if (isSipSessionAttributeListener) {
			try{
				setSipServletRuntimeEnv();
				((SipSessionAttributeListener) getServlet()).attributeReplaced(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	boolean isSipErrorListener() {
		return isSipErrorListener;
	}

	/**
	 * @see javax.servlet.sip.SipErrorListener#noAckReceived(javax.servlet.sip.SipErrorEvent)
	 */
	@Override
	public void noAckReceived(SipErrorEvent ev) {
		// Delivered only when the servlet class implements SipErrorListener.
		if (isSipErrorListener) {
			try{
				setSipServletRuntimeEnv();
				((SipErrorListener) getServlet()).noAckReceived(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see javax.servlet.sip.SipErrorListener#noPrackReceived(javax.servlet.sip.SipErrorEvent)
	 */
	@Override
	public void noPrackReceived(SipErrorEvent ev) {
		if (isSipErrorListener) {
			try{
				setSipServletRuntimeEnv();
				((SipErrorListener) getServlet()).noPrackReceived(ev);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	boolean isTimerListener() {
		return isTimerListener;
	}

	boolean isSipServletListener() {
		return isSipServletListener;
	}

	boolean isAttributeStoreListener() {
		return isAttributeStoreListener;
	}

	boolean isProxyBranchListener() {
		return isProxyBranchListener;
	}

	boolean isFlowListener() {
		return isFlowListener;
	}

	boolean isMessageListener() {
		return isMessageListener;
	}

	boolean isProfileListener() {
		return isProfileListener;
	}

	/**
	 * @see javax.servlet.sip.TimerListener#timeout(javax.servlet.sip.ServletTimer)
	 */
	@Override
	public void timeout(ServletTimer timer) {
		// Timer expiries reach the servlet only when its class implements TimerListener.
		if (isTimerListener) {
			try{
				setSipServletRuntimeEnv();
				((TimerListener) getServlet()).timeout(timer);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see MessageListener#onRequest(javax.servlet.sip.SipServletRequest,
	 *      boolean)
	 */
	@Override
	public void onRequest(SipServletRequest req, boolean incoming) {
		// The incoming flag is passed through unchanged.
		if (isMessageListener) {
			try{
				setSipServletRuntimeEnv();
				((MessageListener) getServlet()).onRequest(req, incoming);
			}finally{
				resetSipServletRuntimeEnv();
			}	
		}
	}

	/**
	 * @see MessageListener#onResponse(javax.servlet.sip.SipServletResponse,
	 *      boolean)
	 */
	@Override
	public void onResponse(SipServletResponse resp, boolean incoming) {
		if (isMessageListener) {
			try{
				setSipServletRuntimeEnv();
				((MessageListener) getServlet()).onResponse(resp, incoming);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#update(com.bea.wcp.profile.ProfileSubscription,
	 *      org.w3c.dom.Document)
	 */
	@Override
	public void update(ProfileSubscription ps, Document doc) {
		// Of the profile callbacks, only update sets and clears the thread-local runtime marks.
		if (isProfileListener) {
			try{
				setSipServletRuntimeEnv();
				((ProfileListener) getServlet()).update(ps, doc);
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#expiry(com.bea.wcp.profile.ProfileSubscription)
	 */
	@Override
	public void expiry(ProfileSubscription ps) {
		// This callback and the profile callbacks below delegate without touching the thread-local
		// runtime marks.
		if (isProfileListener)
			((ProfileListener) getServlet()).expiry(ps);
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#activation(com.bea.wcp.profile.ProfileSubscription)
	 */
	@Override
	public void activation(ProfileSubscription ps) {
		if (isProfileListener)
			((ProfileListener) getServlet()).activation(ps);
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#rejection(com.bea.wcp.profile.ProfileSubscription,
	 *      com.bea.wcp.profile.ProfileException)
	 */
	@Override
	public void rejection(ProfileSubscription ps, ProfileException e) {
		if (isProfileListener)
			((ProfileListener) getServlet()).rejection(ps, e);
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#failure(com.bea.wcp.profile.ProfileSubscription,
	 *      com.bea.wcp.profile.ProfileException)
	 */
	@Override
	public void failure(ProfileSubscription ps, ProfileException e) {
		if (isProfileListener)
			((ProfileListener) getServlet()).failure(ps, e);
	}

	/**
	 * @see com.bea.wcp.profile.ProfileListener#modification(com.bea.wcp.profile.ProfileSubscription)
	 */
	@Override
	public void modification(ProfileSubscription ps) {
		if (isProfileListener)
			((ProfileListener) getServlet()).modification(ps);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Context-related methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the hander that most recently initiated execution. May return
	 * null.
	 */

	public static CanaryServlet currentHandler() {
		// Null when no handler is dispatching on this thread.
		return currentHandler.get();
	}

	/**
	 * Returns the ServletContext that "owns" the current thread. If the current
	 * thread was started by some context other than the one that is returned,
	 * the underlying class loader must be reset. See also isUnderExecution().
	 * 
	 * @return the current ServletContext, or null if the current thread is not
	 *         running under control of the Engine.
	 */

	public static CanaryContext getCurrentServletContext() {
		// Null when no engine code has set a context on this thread.
		return currentContext.get();
	}

	public static boolean isUnderExecution() {
		Boolean value = inServletContext.get();
		// An unset value counts as false.
		return value == null ? false : value.booleanValue();
	}

	/**
	 * Sets thread-local state to indicate that a CanaryServlet handler is
	 * running.
	 */

	private void setCurrentServletContext() {
		currentContext.set(context);
	}

	/**
	 * Clears thread-local state.
	 */

	private void resetCurrentServletContext() {
		currentContext.set(null);
	}

	/** set thread local state to add a runtime check to isUnderExecution **/

	private void setUnderExecution(boolean inContext) {
		// Autoboxed into the thread-local that isUnderExecution reads.
		inServletContext.set(inContext);
	}

	/**
	 * Synchronized on the handler, so concurrent first uses wait here and then return early once
	 * servlet is set. The same thread re-entering from inside init returns early because
	 * initializing is set.
	 */
	private synchronized void loadServlet() throws SetupException {
		if (servlet != null || initializing != null) {
			// servlet already initialized, or in init on this thread.
			return;
		}

		EngineLogger.logLoadingServlet(servletName, servletClass);
		Servlet loaded;
		try {
			// A supplied instance is reused. If its init failed earlier, the next attempt
			// initializes that same object again.
			loaded = servletInstance != null ? servletInstance : context.getServletFactory().createServletInstance(servletClass);
		} catch (Throwable t) {
			Loggable l = EngineLogger.logFailedToLoadServletLoggable(servletName, servletClass);
			throw new SetupException(l.getMessage(), t);
		}

		// Published before init runs, so getServlet can hand the instance to listener calls made
		// during init.
		initializing = loaded;
		try {
			/* run the init method under the run-as subject */
			try {
				SecurityServiceManager.runAs(KERNEL_ID, getRunAsSubject(), new PrivilegedInitAction(loaded, servletConfig));
			} catch (PrivilegedActionException pe) {
				// Unwraps the checked exception, so the catch below reports the servlet's own
				// cause.
				throw pe.getException();
			}
		} catch (Throwable e) {
			Loggable l = EngineLogger.logFailedToInitServletLoggable(servletName, servletClass, e);
			throw new SetupException(l.getMessage(), e);
		} finally {
			initializing = null;
		}
		// Assigned only after init has succeeded, so readers of the volatile field never see a
		// half-initialized servlet.
		servlet = loaded;
	}

	Map<String, String> getSecurityRoleRefMap() {
		// Returns the stored map itself, not a copy.
		return this.securityRoleRefMap;
	}

	private void setSipServletRuntimeEnv() {
		 // Sets the flag and the context, but not the class loader or admin mode that pushEnv
		 // switches.
		 this.setUnderExecution(true);
		 this.setCurrentServletContext();
	}

	private void resetSipServletRuntimeEnv() {
		this.setUnderExecution(false);
		this.resetCurrentServletContext();
	}

	/**
	 * Read once from system properties when the class loads. With the defaults of 30 tries and
	 * 10,000 ms, a startup load waits at most about 300 seconds.
	 */
	private static final long ONLINE_WAIT_TRIES = Long.getLong("wlss.online.wait.tries", // property
			30); // default value

	private static final long ONLINE_WAIT = Long.getLong("wlss.online.wait.sleep", // property
			10L * 1000); // default value

	private void waitForOnline() {
		// A zero or negative value in either property turns off the wait.
		if ((ONLINE_WAIT_TRIES <= 0) || (ONLINE_WAIT <= 0)) {
			return;
		}
		if (!requireWait()) {
			return;
		}
		// Checks before each sleep and stops as soon as the server is online. If it never comes
		// online, init proceeds anyway after the last try.
		for (int i = 0; i < ONLINE_WAIT_TRIES; i++) {
			if (isOnline()) {
				break;
			}
			if (DEBUG_ADMIN.isEnabled()) {
				Debug.say("SIPSERVER delaying init for servlet=" + servletClass);
			}
			try {
				// An interrupted sleep simply moves on to the next try.
				Thread.sleep(ONLINE_WAIT);
			} catch (InterruptedException e) {
				// ignore...
			}
		}
		if (DEBUG_ADMIN.isEnabled()) {
			Debug.say("SIPSERVER about to invoke delayed init for servlet=" + servletClass);
		}
	}

	/** @return true if we need to wait for online so the servlet can invoke real init method **/

	private boolean requireWait() {
		// Waits only when the server is offline, this is not the admin server, and the servlet
		// overrides init.
		if (isOnline()) {
			return false;
		}
		if (Admin.isAdminServer()) {
			// don't wait on the admin server
			return false;
		}
		try {
			Class clazz = getClassLoader().loadClass(servletClass);
			Method m1 = clazz.getMethod("init", new Class[] { ServletConfig.class });
			// getMethod returns the inherited SipServlet.init unless the class declares its own,
			// so the two Method objects are equal only when the class does not override it. A
			// class that does not extend SipServlet also compares unequal and causes a wait.
			Method m2 = SipServlet.class.getMethod("init", new Class[] { ServletConfig.class });
			if (!m1.equals(m2)) {
				// the servlet overrides SipServlet.init, therefore we delay
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			// A class that cannot be loaded skips the wait; loadServlet then reports the failure.
			return false; // problem loading servlet - make sure that this is
							// handled later
		}
	}

	private boolean isOnline() {
		// Asks the server's call state manager whether the server is online.
		return SipService.getService().getSipServer().getCallStateManager().isOnline();
	}

	/** sip servlet lifecycle listener methods **/

	@Override
	public void servletInitialized(SipServletContextEvent ssce) {
		if (isSipServletListener) {
			try{
				setSipServletRuntimeEnv();
				// This event never triggers a lazy load; it reaches the servlet only once init has
				// completed.
				if (isServletLoaded()) {
					((SipServletListener) getServlet()).servletInitialized(ssce);
				}
			}finally{
				resetSipServletRuntimeEnv();
			}
		}
	}

}
