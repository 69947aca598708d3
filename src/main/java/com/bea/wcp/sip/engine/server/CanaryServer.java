/*
 * Declares the server-wide container contract: it finds application contexts by deployed name, by
 * application name or as the default, installs and uninstalls them, tells the application router
 * of deployments and undeployments, and hands out the server's transports, flow manager, runtimes
 * and performance objects. A call state locked on behalf of a container keeps the CanaryServer it
 * was locked for. A CanaryServerEvent carries one as its source.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.Container;
import com.bea.wcp.sip.engine.connector.transport.SidewaysTransport;
import com.bea.wcp.sip.engine.connector.transport.Transport;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigEventListener;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationData;
import com.bea.wcp.sip.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.sip.management.internal.ExternalLoadBalancerRuntime;
import com.bea.wcp.sip.management.internal.SipServerRuntime;
import com.bea.wcp.sip.management.performance.PerformanceManager;
import com.bea.wcp.sip.management.runtime.SipServletSnmpTrapRuntimeMBean;
import com.bea.wcp.sip.util.WorkManagerHelper;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.sip.SipURI;

import weblogic.protocol.ServerChannel;

/**
 * Server-wide container. It also listens for property changes and for AppRouterConfigEventListener
 * events, so configuration updates are delivered to it directly.
 */
public interface CanaryServer extends Container, PropertyChangeListener, AppRouterConfigEventListener {

    /**
     * The raw Iterator gives no element type, so callers must cast what it returns.
     */
    public Iterator getDeployedNames();

    /**
     * A deployed name is a separate key from the application name used by
     * getCanaryContextByApplicationName, and the two lookups are not interchangeable.
     */
    public CanaryContext getCanaryContextByDeployedName(String key);

    public SipServerRuntime getSipServerRuntime();

    public void start();
    
    public void shutdown();

    public CanaryContext getCanaryContextByApplicationName(String applicationName);

    public MessageHandler getMessageHandler();

    public Collection<CanaryContext> getAllContext();

    public ExternalLoadBalancerRuntime getExternalLoadBalancerMBean();

    /**
     * The fallback context, distinct from the contexts looked up by name.
     */
    public CanaryContext getDefaultContext();

    public ServerChannel getNetworkChannel(Transport tr);

    public List<SipURI> getOutboundList();

    public void updateAppName2DeployedNameMap(String appInfo, String appFrontendHost);

    /**
     * Deployment takes application infos while undeployment takes deployed names, so the two calls
     * take different kinds of list.
     */
    public void notifyDeploymentToAR(List<String> listApplicationInfos);

    public void notifyUndeploymentToAR(List<String> listDeployedNames);

    /**
     * Sets the servlet the server falls back on, given as a CanaryServlet.
     */
    public void setDefaultServlet(CanaryServlet canaryServlet);

    public PerformanceManager getPerformanceManager();

    /**
     * CallStateManager.init builds its performance logger from this value and reports lock
     * failures to it.
     */
    public SipPerformanceRuntime getSipPerformanceRuntime();

    public SipServletSnmpTrapRuntimeMBean getSipServletSnmpTrapRuntime();

    public SidewaysTransport getSidewaysTransport();

    /**
     * Returns a TCP transport for a given channel, while getNetworkChannel maps the other way,
     * from a transport to its channel.
     */
    public Transport getTcpTransport(ServerChannel channel);

    public FlowManager getFlowManager();

    public WorkManagerHelper getWorkManagerHelper();

    public void initAccessLogger(MessageDebugBean messageDebug);

    public CanaryContext uninstallContext(String key);
    
    public void updateOutboundInfterfaceList();

    /**
     * Registers an application's context. uninstallContext takes a key and returns a
     * CanaryContext.
     */
    public CanaryContext installContext(String applicationName, ServletContext servletContext, ClassLoader loader,
            SipAnnotationData sipAnnotationData);
}
