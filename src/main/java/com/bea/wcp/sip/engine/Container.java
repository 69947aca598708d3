/*
 * Declares what a SIP container exposes to the rest of the engine: servlet context lookups, the
 * transaction, call state, servlet mapping, connector, extension and message listener managers,
 * local transport, access logging, per-connector listen endpoints, run state, the runtime MBean
 * and the application router.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.connector.ConnectorID;
import com.bea.wcp.sip.engine.connector.ConnectorManager;
import com.bea.wcp.sip.engine.connector.transport.LocalTransport;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryServlet;
import com.bea.wcp.sip.engine.server.MessageListenerManager;
import com.bea.wcp.sip.engine.server.ServletMappingManager;
import com.bea.wcp.sip.engine.server.TransactionManager;
import com.bea.wcp.sip.engine.tracing.listener.AccessLogger;
import com.bea.wcp.sip.management.runtime.SipServerRuntimeMBean;

import java.net.InetAddress;

import javax.servlet.ServletContext;
import javax.servlet.sip.ar.SipApplicationRouter;

public interface Container {
    String getContainerName();

    /**
     * Contexts can be looked up by their deployed name or by their application name, through two
     * separate methods.
     */
    ServletContext getContextByDeployedName(String name);

    ServletContext getContextByApplicationName(String name);

    CanaryServlet getDefaultServlet();

    TransactionManager getTransactionManager();

    CallStateManager getCallStateManager();

    ServletMappingManager getMappingManager();

    ConnectorManager getConnectorManager();

    SipServerExtensionManager getExtensionManager();

    MessageListenerManager getMessageListenerManager();

    LocalTransport getLocalTransport();

    AccessLogger getAccessLogger();

    /**
     * Listen host and address are resolved per connector, so each ConnectorID may report a
     * different endpoint.
     */
    String getListenHost(ConnectorID connectorID);

    InetAddress getListenAddress(ConnectorID connectorID);

    boolean isTransportInitialized();

    boolean isRunning();

    SipServerRuntimeMBean getSipServerRuntimeMBean();

    SipApplicationRouter getApplicationRouter();
}
