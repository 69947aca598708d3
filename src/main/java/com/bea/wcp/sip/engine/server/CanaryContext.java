/*
 * Declares what the container can ask of one deployed SIP application. That covers its names and
 * version, its servlets and the listener arrays it registers, its security settings, and its
 * lifecycle state together with activate and destroy. It also declares methods that fire context,
 * attribute, error and flow events. In the shown code, FilterContextImpl reads getDeployedName as
 * the context name for traffic counting, and checks isStarted before counting a response under a
 * session's context.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.sip.SipConstants;
import com.bea.wcp.sip.engine.CanaryConstants;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;
import com.bea.wcp.sip.engine.server.setup.TagLoginConfig;
import com.bea.wcp.sip.engine.server.spi.SipServletContext;
import com.bea.wcp.sip.management.internal.SipApplicationRuntime;
import com.bea.wcp.sip.security.internal.SipContextHandler;
import com.bea.wcp.sip.security.internal.SipSecurityManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import javax.enterprise.inject.spi.BeanManager;
import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.sip.AttributeStoreListener;
import javax.servlet.sip.ConcurrencyMode;
import javax.servlet.sip.FlowFailedEvent;
import javax.servlet.sip.SipApplicationSessionAttributeListener;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipErrorListener;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSessionAttributeListener;
import javax.servlet.sip.SipSessionListener;
import javax.servlet.sip.SipSessionsUtil;
import javax.servlet.sip.TimerListener;

import weblogic.javax.sip.ProxyBranchListener;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Per-application SIP context. It extends ServletContext, so it can be returned wherever a
 * ServletContext is expected, as FilterContextImpl.getServletContext does. It also inherits the
 * constants of SipConstants and CanaryConstants.
 */
public interface CanaryContext extends ServletContext, SipServletContext, SipConstants, CanaryConstants {

    public String getDeployedBaseName();

    /**
     * FilterContextImpl passes this value to TrafficInfoManager.count as the context name. It does
     * so at the end of a filter chain and when a response is sent through a filter context.
     */
    public String getDeployedName();

    public String getApplicationName();

    public void setMainServlet(CanaryServlet canaryServlet);

    public boolean isDefaultApp();

    public String getApplicationVersion();

    /**
     * The list is raw, so callers must cast each element.
     */
    public List getPendingRequests();

    /**
     * FilterContextImpl.sendResponse counts traffic under the deployed name only when the
     * session's context is non-null and this returns true. Otherwise the message goes to the
     * unknown bucket with a null name.
     */
    public boolean isStarted();

    public void invokeServletListeners();

    public ProfileListener getProfileListener();

    public ProxyBranchListener[] getProxyBranchListeners();

    public ClassLoader pushEnvironment(Thread t);

    public ServletContext getHttpContext();

    /**
     * The result is one of the four State values declared below.
     */
    public State getState();

    public void activate();

    public void addPendingRequest(SipServletRequestImpl req);

    public boolean canCreateSession();

    public void destroy();

    public void fireAttributeEvent(int type, ServletContextAttributeEvent e);

    public void fireServletContextEvent(boolean initialize);

    public void setAdminMode(boolean adminModeFlag);

    public void fireNoAckError(SipErrorEvent event);

    public void fireNoPrackError(SipErrorEvent event);

    /**
     * The declared reflection exceptions mean the key comes from a reflective invocation. Callers
     * must handle an IllegalAccessException, an IllegalArgumentException or an
     * InvocationTargetException.
     */
    public String getApplicationSessionKey(SipServletRequest req) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException;

    public CanaryServlet getCanaryServlet(String name);

    public CanaryServlet getMainServlet();

    public CanaryServlet getDefaultServlet();

    public boolean isAdminMode();

    public Context getEnvironment();

    public boolean isDefaultContext();

    public TagLoginConfig getLoginConfig();

    /**
     * The list is raw, so callers cast its elements themselves.
     */
    public List getSecurityConstraints();

    /**
     * The set is raw, so callers cast its elements themselves.
     */
    public Set getSecurityRoles();

    public boolean isJsr116Application();

    public SipSecurityManager getSecurityManager();

    public void invokeServletListeners(CanaryServlet servlet);

    public void setServletInitFail(boolean b);

    public SipComponentCreator getServletFactory();

    public int getSeqSearchTimeout();

    public int getSessionTimeout();

    public SipApplicationRuntime getSipApplicationRuntime();

    public boolean isDistributable();

    public TimerListener[] getTimerListeners();

    public SipApplicationSessionAttributeListener[] getSipApplicationSessionAttributeListeners();

    public SipApplicationSessionListener[] getSipApplicationSessionListeners();

    public SipDeploymentDescriptor getSipDeploymentDescriptor();

    public boolean useDI();

    public SipErrorListener[] getSipErrorListeners();

    public SipSessionAttributeListener[] getSipSessionAttributeListeners();

    public SipSessionListener[] getSipSessionListeners();

    public boolean hasHttpContext(ServletContext servletContext);

    public boolean isServletInitFail();

    /**
     * Return true if the login subject has a role of roleName, false
     * otherwise.
     * 
     * @param sub
     *            The login subject.
     * @param roleName
     *            The name of the role.
     */
    public boolean isUserInRole(final AuthenticatedSubject sub, final String roleName,
            SipContextHandler sipContextHandler);

    /**
     * Lifecycle states returned by getState.
     */
    public enum State {
        INITIAL, INITIAL_ACTIVATED, ACTIVATED, DESTROYED
    }

    /**
     * Counterpart of CanaryServer.notifyUndeploymentToAR for this single context.
     */
    public void notifyUndeployedToAR();

    public void setOutboundInterfaceList();

    public AttributeStoreListener[] getAttributeStoreListeners();

    public BeanManager getBeanManager();

    public ConcurrencyMode getConcurrencyMode();

    public SipSessionsUtil getSipSessionsUtil();

    public boolean isContextInitialized();

    public void invokeFlowListeners(FlowFailedEvent event);
}
