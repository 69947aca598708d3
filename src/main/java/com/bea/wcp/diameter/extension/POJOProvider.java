/*
 * Wraps a WlssProvider, passing lifecycle, transport, executor and plain session-id calls straight
 * to it, while routing Diameter messages into SIP application sessions and CDI observer methods.
 * When a servlet context starts, contextInitialized registers a ModuleEnvironment with the finder
 * and loads the observer methods of the module's Extension bean into the bean selector;
 * contextDestroyed and clear remove both by module name. dispatch finds or creates the SIP
 * application session for a message, then delivers it to its Diameter session and to a resolved
 * observer method inside that session's context; messages with no application session go to the
 * delegate. Session ids carry the owning application session id in a sas-id parameter, which
 * getParentId reads back.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.provider.AbstractProvider;
import com.bea.wcp.diameter.provider.WlssProvider;
import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.sip.WlssAction;
import com.bea.wcp.sip.WlssSipApplicationSession;
import com.bea.wcp.sip.engine.ServletContextAdapter;
import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.SipServerExtension;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionScopeContext;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionObserver;
import com.bea.wcp.sip.naming.ContextUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.ObserverMethod;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSessionsUtil;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * this class decorate WlssProvider's feature, then provide complete feature for pojo
 *
 */
public class POJOProvider extends AbstractProvider implements SipServerExtension {

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Diameter");

    private static final String SAS_ID = "sas-id";

    /**
     * Captures the value after ";sas-id=" up to the next ";" or the end, e.g. "h;1;sas-id=app7;x"
     * yields "app7".
     */
    private static final Pattern SAS_ID_PATTERN =
        Pattern.compile(";" + SAS_ID + "=([^;]*)");

    /**
     * Receives every call this class does not handle itself, including dispatch of messages for
     * which no application session is found.
     */
    private final WlssProvider delegate;
    /**
     * Keyed by module name; shared by session lookup, addSession, removeSession and the context
     * callbacks.
     */
    private final ModuleFinder finder;
    /**
     * Holds observer methods per module, filled in registerDiameterBean and emptied per module on
     * clear.
     */
    private final DiameterBeanSelector beanSelector;

    public POJOProvider(WlssProvider delegate) {
        this.delegate = delegate;
        this.finder = new ModuleFinder();
        this.beanSelector = new DiameterBeanSelector(this);
    }

    /**
     * Modules without a BeanManager or without an Extension bean register nothing; otherwise each
     * class key with its observer methods is added under this module's name.
     */
    private void registerDiameterBean(ModuleEnvironment moduleEnv) {
        BeanManager bm = moduleEnv.getBeanManager();
        if (bm == null) {
            return;
        }

        Extension extension = getExtension(bm, Extension.class);
        if (extension == null) {
            return;
        }
        Map<Class<?>, List<ObserverMethod<?>>> beanObserveM = extension.getObserveMethod();
        for (Map.Entry<Class<?>, List<ObserverMethod<?>>> e : beanObserveM.entrySet()) {
            this.getBeanSelector().addDiameterBean(e.getKey(), e.getValue(), moduleEnv.getModuleName());
        }
    }

    @Override
    public void init(Node node) {
        delegate.init(node);
    }

    @Override
    public void start() throws IOException {
        delegate.start();
    }

    @Override
    public void stop() throws IOException {
        delegate.stop();
    }

    @Override
    public Connection connect(Peer peer) throws IOException {
        return delegate.connect(peer);
    }

    @Override
    public ClassLoader getAppClassLoader() {
        return delegate.getAppClassLoader();
    }

    /**
     * Builds the parameter text handed to the delegate, e.g. id "app7" gives "sas-id=app7".
     */
    private static String createEmbeddableSasId(String id) {
        return SAS_ID + "=" + id;
    }

    /**
     * Uses find, so the parameter may sit anywhere after a ";"; returns null when the id has no
     * such parameter.
     */
    private static String getEmbeddedId(String sessionId) {
        Matcher matcher = SAS_ID_PATTERN.matcher(sessionId);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1);
    }

    @Override
    public void dispatch(final Message msg) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Dispatching message: " + msg);
        }

        // Also attaches a Diameter session to the message's request, so msg.getSession() is set
        // for the steps below.
        final SipApplicationSession sas = getSipApplicationSession(msg);

        if (sas == null) {
            delegate.dispatch(msg);
        } else {
            // The application session's context environment is pushed on this thread so the action
            // and bean run with the module's environment; the returned loader is restored in
            // finally.
            Thread thread = Thread.currentThread();
            final CanaryContext context = ((SipApplicationSessionAdapter)sas).getImpl().getContext();
            ClassLoader cl = context.pushEnvironment(thread);
            try {
                ((WlssSipApplicationSession)sas).doAction(new WlssAction() {
                    public Object run() throws Exception {
                        // An answer reaches its Diameter session before the bean is invoked; a
                        // request reaches it after.
                        if (msg.isAnswer()) {
                            deliverToSession(msg);
                        }

                        // The module name is the context's sip.application.name attribute, the
                        // same key contextDestroyed uses to clear the module.
                        invokeBean(msg, (String) context.getAttribute("sip.application.name"));

                        if (msg.isRequest()) {
                            deliverToSession(msg);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say(e.getMessage());
                }
            } finally {
                ContextUtil.popEnvironment(thread, cl);
            }
        }
    }

    @Override
    public Node getNode() {
        return delegate.getNode();
    }

    /**
     * The selector resolves at most one observer method for the message within the module; when
     * none matches, the message is only logged.
     */
    private void invokeBean(Message msg, String moduleName) {
        ObserverMethod<? super Message> om =
            (ObserverMethod<? super Message>) getBeanSelector().resolveObserverMethod(msg, moduleName);
        if (om != null) {
            if (DEBUG.isEnabled())
                com.bea.wcp.sip.util.Debug.say("invoking DiameterBean: " + om.getBeanClass().getName() + " method: " +
                    om);
            om.notify(msg);
        } else {
            if (DEBUG.isEnabled())
                com.bea.wcp.sip.util.Debug.say("not find ObserverMethod for message:" + msg.toLoggableString());
        }
    }

    /**
     * Messages without a Diameter session are not delivered anywhere.
     */
    private void deliverToSession(Message msg) {
        Session session = msg.getSession();
        if (session != null)
            getNode().deliverToSession(msg, session);
    }

    /**
     * Tries an existing application session first and falls back to a module-specific lookup or
     * creation; returns null when neither finds a module, which sends dispatch to the delegate.
     */
    private SipApplicationSession getSipApplicationSession(Message msg) {
        Session session = msg.getSession();
        SipApplicationSession foundSas = null;

        // Only a message with no session yet is matched by the sas id embedded in its effective
        // session id; every module is scanned and the first one whose application session holds a
        // Diameter session with that id wins.
        if (session == null) {
            String sessionId = msg.getEffectiveSessionId();

            String sasId = getParentId(sessionId);
            if (sasId != null) {
                // search for the sas and session across all applications
                for (ModuleEnvironment m : finder.getModuleEnvironments()) {
                    SipApplicationSession sas = m.getSipSessionsUtil().getApplicationSessionById(sasId);
                    if (sas != null) {
                        Session s = (Session) ((WlssSipApplicationSession)sas).
                            getSession(sessionId, Session.class);
                        if (s != null) {
                            Request request;
                            // For an answer the session is set on its originating request, so both
                            // see the same session.
                            if (msg.isAnswer()) {
                                request = ((Answer) msg).getRequest();
                            } else {
                                request = (Request) msg;
                            }
                            request.setSession(s);
                            foundSas = sas;
                            break;
                        }
                    }
                }
            }
        }

        if (foundSas == null) {
            // create new sas and session specific to a application
            ModuleEnvironment moduleEnv = getModuleEnvironment(msg);
            if (moduleEnv != null) {
                foundSas = (WlssSipApplicationSession) getSipApplicationSession(msg, moduleEnv);
            }
        }

        return foundSas;
    }

    /**
     * Without a session the module comes from the bean selected for the message; with one it comes
     * from the module name in its SessionAdapter, and is null if the session has no adapter.
     */
    private ModuleEnvironment getModuleEnvironment(Message msg) {
        ModuleEnvironment moduleEnv = null;

        Session session = msg.getSession();

        if (session == null) {
            DiameterBeanSelector.DiameterBeanDescriptor bean = beanSelector.selectDiameterBean(msg);
            if (bean != null)
                moduleEnv = finder.getModuleEnvironment(bean.getModuleName());
        } else {
            SessionAdapter<?> adapter = (SessionAdapter<?>)session.getAdapter();
            moduleEnv = adapter != null ? finder.getModuleEnvironment(adapter.getModuleName()) : null;
        }

        return moduleEnv;
    }

    private SipApplicationSession getSipApplicationSession(Message msg, ModuleEnvironment moduleEnv) {
        SipApplicationSession sas;
        Session session = msg.getSession();
        String sessionId = msg.getEffectiveSessionId();

        // getApplicationSessionByKey with create set to true maps the same session id to the same
        // application session, and an existing Diameter session in it is reused before one is
        // created through the Application for the message's app id.
        if (session == null) {
            Application diameterApp = getNode().getApplication(msg.getAppId());

            sas = moduleEnv.getSipSessionsUtil().
                getApplicationSessionByKey(sessionId, true);
            session = (Session) ((WlssSipApplicationSession)sas).getSession(sessionId, Session.class);
            if (session == null) {
                session = diameterApp.createSession(sessionId, sas);
            }
        } else {
            // An existing session is looked up again through its adapter's ids, and that result
            // replaces the message's session.
            SessionAdapter<? extends Session> adapter =
                (SessionAdapter<? extends Session>) session.getAdapter();

            SipSessionsUtil ssu = moduleEnv.getSipSessionsUtil();
            sas = ssu.getApplicationSessionById(adapter.getApplicationSessionId());
            session = (Session) ((WlssSipApplicationSession)sas).
                getSession(adapter.getId(), adapter.getSessionType());
        }

        Request request;
        if (msg.isAnswer()) {
            request = ((Answer) msg).getRequest();
        } else {
            request = (Request) msg;
        }
        request.setSession(session);

        return sas;
    }

    /**
     * The SessionAdapter constructor also sets itself as the session's adapter, which later
     * lookups by module name depend on.
     */
    private <T extends Session> SessionAdapter<T> createSessionAdapter(
        Session session,
        String sasId,
        Class<T> sessionType,
        String moduleName)
    {
        return new SessionAdapter<T>(session, sasId, sessionType, moduleName);
    }

    @Override
    public String createSessionId() {
        // Inside an application session scope the new id embeds that session's id, so getParentId
        // can find it later; outside one the delegate makes a plain id.
        SipApplicationSession sas = SipApplicationSessionScopeContext.getApplicationSession();
        if (sas != null) {
            return createSessionId(sas.getId());
        }
        return delegate.createSessionId();
    }

    @Override
    public String createSessionId(String optional) {
        return delegate.createSessionId(createEmbeddableSasId(optional));
    }

    @Override
    public String getParentId(String sessionId) {
        return getEmbeddedId(sessionId);
    }

    /**
     * A non-null parent must be a SipApplicationSession, or the cast throws ClassCastException.
     */
    @Override
    public void addSession(Session session, Object parent) {
        if (parent != null) {
            SipApplicationSession sas = (SipApplicationSession) parent;
            addSession(session, sas);
        } else {
            addSession(session);
        }
    }

    @Override
    public void addSession(Session session) {
        // Without an application session in scope the session stays with the delegate and gets no
        // adapter.
        SipApplicationSession sas = SipApplicationSessionScopeContext.getApplicationSession();
        if (sas != null) {
            addSession(session, sas);
        } else {
            delegate.addSession(session);
        }
    }

    /**
     * The module is found by the application session's name, and the observer is told CREATE with
     * the new adapter and its application session.
     */
    private void addSession(Session session, SipApplicationSession sas) {
        ModuleEnvironment moduleEnv = finder.getModuleEnvironment(sas.getApplicationName());
        SessionAdapter<? extends Session> adapter = createSessionAdapter(session,
            sas.getId(), session.getClass(), sas.getApplicationName());
        moduleEnv.getObserver().inform(adapter, sas,
            ProtocolSessionObserver.Event.CREATE);
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Adding session: id = " + adapter.getId());
        }
    }

    @Override
    public void removeSession(Session session) {
        // Sessions with no adapter or an unregistered module are removed by the delegate instead.
        SessionAdapter<? extends Session> adapter = (SessionAdapter<? extends Session>) session.getAdapter();
        ModuleEnvironment moduleEnv = null;
        if (adapter != null) {
            moduleEnv = finder.getModuleEnvironment(adapter.getModuleName());
        }
        if (moduleEnv != null) {
            // DESTROY is sent only while the SIP server has a runtime MBean; otherwise nothing is
            // done for a module-owned session.
            if (SipService.getService().getSipServer().getSipServerRuntimeMBean() != null) {
                SipApplicationSession sas = moduleEnv.getSipSessionsUtil().
                    getApplicationSessionById(adapter.getApplicationSessionId());
                moduleEnv.getObserver().inform(adapter, sas,
                    ProtocolSessionObserver.Event.DESTROY);
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say(
                        "Removed session: id = " + adapter.getId());
                }
            }
        } else {
            delegate.removeSession(session);
        }
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(task);
    }

    @Override
    public boolean isTlsEnabled() {
        return delegate.isTlsEnabled();
    }

    @Override
    public boolean isSctpEnabled() {
        return delegate.isSctpEnabled();
    }

    @Override
    public Collection<InetAddress> getListenAddresses() {
        return delegate.getListenAddresses();
    }

    ModuleFinder getModuleFinder() {
        return finder;
    }

    DiameterBeanSelector getBeanSelector() {
        return beanSelector;
    }

    /**
     * Same clearing as contextDestroyed, without notifying the delegate.
     */
    public void clear(ServletContext context) {
        String moduleName = (String) context.getAttribute("sip.application.name");
        getModuleFinder().clear(moduleName);
        getBeanSelector().clear(moduleName);
    }

    public String getName() {
        return delegate.getName();
    }

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // The delegate is notified first; the casts assume the context is a ServletContextAdapter
        // wrapping a CanaryContext.
        delegate.contextInitialized(servletContextEvent);
        ServletContextAdapter contextAdapter =
            (ServletContextAdapter)servletContextEvent.getServletContext();
        CanaryContext context = (CanaryContext) contextAdapter.getImpl();
        BeanManager bm = context.getBeanManager();
        ModuleEnvironment moduleEnv = new ModuleEnvironment(context, bm);
        finder.register(moduleEnv);
        registerDiameterBean(moduleEnv);
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        delegate.contextDestroyed(servletContextEvent);
        String moduleName = (String) servletContextEvent.getServletContext().getAttribute("sip.application.name");
        getModuleFinder().clear(moduleName);
        getBeanSelector().clear(moduleName);
    }

    <T extends Extension> T getExtension(BeanManager bm, Class<T> extensionClass) {
        // Only a bean whose class equals extensionClass exactly is kept, and if several match the
        // last one wins.
        Bean<?> bean = null;
        for (Bean<?> b : bm.getBeans(extensionClass)) {
            if (b.getBeanClass().equals(extensionClass)) {
                bean = b;
            }
        }

        if (bean == null) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("No Instance Of Extension " +  extensionClass);
            }
            return null;
        }

        // The bean is instantiated with a null CreationalContext.
        return extensionClass.cast(bean.create(null));
    }

}
