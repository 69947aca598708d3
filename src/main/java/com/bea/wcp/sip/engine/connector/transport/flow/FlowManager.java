/*
 * Keeps the flows of this server in a concurrent map keyed by flow token and answers lookups by
 * token, binder, address tuple or connection, each ending in one map get. Flows for incoming
 * requests are built by createFlow and entered through addFlow. They leave the map when
 * notifyClosedConnection reports their connection closed, which also sends a flow-failed event to
 * every application if the flow was active. When outbound support is enabled, start runs a
 * one-thread scheduler that calls checkKeepAliveMessage on every mapped flow each second, and stop
 * shuts it down and empties the map.
 */
package com.bea.wcp.sip.engine.connector.transport.flow;

import com.bea.wcp.sip.connector.WLSUdpTransport;
import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.AbstractConnection;
import com.bea.wcp.sip.engine.connector.transport.LocalConnection;
import com.bea.wcp.sip.engine.connector.transport.MuxableConnection;
import com.bea.wcp.sip.engine.connector.transport.TcpConnection;
import com.bea.wcp.sip.engine.connector.transport.UdpConnection;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.tangosol.util.UID;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.FlowFailedEvent;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * An entry point of Flow management. It manages the lifecycle of local Flows.
 * 
 * 
 */

public class FlowManager {
    private static final DebugCategory                          DEBUG                     = Debug.getCategory("wlss.Transport");
    public static final String                                  REG_ID_PARAMETER          = "reg-id";
    public static final String                                  SIP_INSTANCE_PARAMETER    = "+sip.instance";
    private static final int                                    INITIAL_FLOW_MAP_CAPACITY = 10000;
    /**
     * These are upper bounds in seconds for getRandomTimer, which turns them into 96 to 120 for
     * TCP and 23 to 29 for UDP.
     */
    public static final int                                     DEFAULT_TCP_FLOW_TIMER    = 120;
    public static final int                                     DEFAULT_UDP_FLOW_TIMER    = 29;

    private ScheduledThreadPoolExecutor                         flowKeepAliveExecutor     = null;

    /**
     * Maps token to FlowImpl, and a flow can be looked up only after addFlow puts it here.
     * ConcurrentHashMap lets the keep-alive thread iterate while requests add and remove entries.
     */
    protected Map<String, FlowImpl>      flowMap                   = new ConcurrentHashMap<String, FlowImpl>(INITIAL_FLOW_MAP_CAPACITY);

    private static Random                                       timerRandom   = new SecureRandom();

    public FlowManager() {
    }

    /*
     * Check whether flow support enabled.
     */
    public final boolean enabled() {
        // The setting is read from server configuration on each call, so start and stop both check
        // it at the time they run.
        return ServerConfig.lookupEnableSipOutBound();
    }

    public void init(long clusterId) {
        FlowUtility.initCrypt(clusterId);
    }

    public final void start() {
        if (!enabled())
            return;
        // Zero initial delay and a one-second period. With one thread, keep-alive passes never
        // overlap, and a long pass delays the next one.
        flowKeepAliveExecutor = new ScheduledThreadPoolExecutor(1);
        flowKeepAliveExecutor.scheduleAtFixedRate(new KeepAliveService(), 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        if (!enabled())
            return;
        flowKeepAliveExecutor.shutdownNow();
        flowMap.clear();
    }

    public final ScheduledThreadPoolExecutor getKeepAliveScheduler() {
        return flowKeepAliveExecutor;
    }

    /**
     * Synchronized so the containsKey check and the put act as one step among callers of this
     * method. A second flow whose token is already present is dropped, and the first stays
     * registered.
     */
    public synchronized void addFlow(FlowImpl flowImpl) {
        if (flowMap.containsKey(flowImpl.getBinder().getToken())) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("There should be only one Flow on one network connection, flow:" + flowImpl.getBinder());
            }
            return;
        }
        flowMap.put(flowImpl.getBinder().getToken(), flowImpl);
    }

    /**
     * Only an active flow is moved to READY_TO_RELEASE, and null or inactive flows are ignored.
     * The flow stays in flowMap until notifyClosedConnection removes it.
     */
    public final void releaseLocalFlow(FlowImpl impl) {
        if (impl == null) {
            return;
        }
        if (impl.isActive()) {
            impl.release();
        }
    }

    public void release(FlowBinder binder) {
        FlowImpl impl = lookupLocalFlowImpl(binder.getToken());
        releaseLocalFlow(impl);
    }

    public FlowBinder lookupFlowBinder(String token) {
        FlowImpl impl = lookupLocalFlowImpl(token);
        if (impl != null) {
            return impl.getBinder();
        }
        return null;
    }

    public final FlowImpl lookupLocalFlowImpl(FlowBinder binder) {
        if (binder == null) {
            return null;
        }

        return lookupLocalFlowImpl(binder.getToken());
    }

    public final FlowImpl lookupLocalFlowImpl(String token) {
        if (token == null) {
            return null;
        }
        return flowMap.get(token);
    }

    /**
     * For the map lookup to hit, the token built from this tuple must equal the one the flow's
     * binder produced.
     */
    public final FlowImpl lookupLocalFlowImpl(InetSocketAddress remote, InetSocketAddress local, String transport) {
        return lookupLocalFlowImpl(remote.getAddress(), remote.getPort(), local.getAddress(), local.getPort(), transport);
    }

    public final FlowImpl lookupLocalFlowImpl(InetAddress remoteAddr, int remotePort, InetAddress localAddr, int localPort, String transport) {
        String token = FlowUtility.generateFlowToken(remoteAddr, remotePort, localAddr, localPort, transport);
        return lookupLocalFlowImpl(token);
    }

    public final FlowImpl lookupLocalFlowImpl(MuxableConnection conn) {

        if (conn == null) {
            return null;
        }

        // Chooses tls or tcp the same way createFlow(MuxableConnection, Scope) does, so a flow
        // built from a connection can be found again from that connection.
        String transport = conn.isSecure() ? "tls" : "tcp";

        return lookupLocalFlowImpl(conn.getRemoteInetAddress(), conn.getRemotePort(), conn.getLocalInetAddress(), conn.getLocalPort(), transport);
    }
    
    /**
     * Only builds the binder and the TcpFlowImpl. The result is not in flowMap until it is passed
     * to addFlow, and the UDP form below behaves the same way.
     */
    public static TcpFlowImpl createFlow(MuxableConnection conn, FlowBinder.Scope scope) {
        assert conn != null;
        String transport = conn.isSecure() ? "tls" : "tcp";
        FlowBinder binder = new FlowBinder(conn.getRemoteInetAddress(), conn.getRemotePort(), conn.getLocalInetAddress(), conn.getLocalPort(), transport, scope);
        TcpFlowImpl flowImpl = new TcpFlowImpl(binder, conn);
        return flowImpl;
    }
    
    public static UdpFlowImpl createFlow(WLSUdpTransport udpTransport, InetAddress remoteAddr, int remotePort, InetAddress localAddr, int localPort, DatagramChannel channel, FlowBinder.Scope scope) {
        assert channel != null;
        String transport = "udp";
        FlowBinder binder = new FlowBinder(remoteAddr, remotePort, localAddr, localPort, "udp", scope);
        UdpFlowImpl flowImpl = new UdpFlowImpl(udpTransport, binder, channel);
        return flowImpl;
    }

    public static FlowManager getInstance() {
        return SipService.getService().getSipServer().getFlowManager();
    }

    /**
     * Locking the flow keeps the state check and change together against other code that locks the
     * same object. Listeners fire only for an ACTIVE flow, so an INITIALIZED or releasing flow is
     * removed without notice. Every non-null flow is removed.
     */
    public void notifyClosedConnection(FlowImpl flowImpl) {
        if (flowImpl != null) {
            synchronized (flowImpl) {
                if (flowImpl.getState().equals(FlowBinder.FlowState.ACTIVE)) {
                    flowImpl.setState(FlowBinder.FlowState.TERMINATED);
                    triggerFlowListeners(flowImpl.getBinder());
                }
                flowMap.remove(flowImpl.getBinder().getToken());
            }
        }
    }

    public final void triggerFlowListeners(FlowBinder flow) {
        if (flow != null) {
            FlowFailedEvent event = new FlowFailedEvent(flow);
            // Every application context receives the same event object, one after another on the
            // calling thread, and an exception from one stops the loop for the rest.
            Collection<CanaryContext> allApps = SipService.getService().getSipServer().getAllContext();
            for (CanaryContext app : allApps) {
                app.invokeFlowListeners(event);
            }
        }
    }

    public final boolean isLocalFlow(FlowBinder binder) {
        if (binder == null) {
            return false;
        }

        if (flowMap.get(binder.getToken()) != null) {
            return true;
        }
        return false;
    }

    public boolean isRemoteFlow(FlowBinder binder) {
        return false;
    }

    private class KeepAliveService implements Runnable {
        public void run() {
            // Each flow is checked separately and any Throwable is caught, so one failing flow
            // does not skip the others. No exception escapes run, which would otherwise cancel all
            // later scheduled runs.
            for (FlowImpl flowImpl : flowMap.values()) {
                try {
                    flowImpl.checkKeepAliveMessage();
                } catch (Throwable t) {
                    if (DEBUG.isEnabled()) {
                        com.bea.wcp.sip.util.Debug.say("Got exception when doing flow keep alive. " + t.getMessage());
                    }
                }
            }
        }
    }

    public boolean isActive(FlowBinder binder) {
        FlowImpl impl = lookupLocalFlowImpl(binder);

        if (impl != null) {
            return impl.isActive();
        }
        return false;
    }

    /**
     * Returns quietly only for a non-null binder whose local flow is active. Otherwise it throws,
     * with the binder in the message.
     */
    public void checkFlow(FlowBinder binder) throws IllegalArgumentException {
        if (binder != null && isActive(binder)) {
            return;
        }

        throw new IllegalArgumentException("flow is invalid: " + binder);
    }

    /**
     * Lookup Flow for the incoming request, make sure it has valid/same source connection setting. If the Flow token already exists, then check if there is the
     * same connection basing on Connection's remoteAddress, remotePort and reliable feature. If yes, return the existing Flow, if no, return null;
     */
    public FlowBinder isRemoteEndMatching(String token, Connection conn) {
        // Only remote address, remote port and reliability are compared, not local address or
        // transport. A flow therefore still matches a connection of another transport if both
        // report the same reliability.
        if (token == null) {
            return null;
        }
        FlowImpl impl = lookupLocalFlowImpl(token);
        if (impl != null) {
            FlowBinder flow = impl.getBinder();

            if (conn.getRemoteInetAddress().equals(flow.getRemoteAddress()) && conn.getRemotePort() == flow.getRemotePort()
                    && conn.isReliable() == flow.isReliable()) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Get random flow timer. The flow timer falls between upperTimer * 0.8 and upperTimer seconds.
     * 
     * @param upperTimer
     *            The max flow timer limit
     * 
     * @return The Flow timer value in seconds.
     */
    public int getRandomTimer(int upperTimer) {
        // Works in hundredths to keep a fraction. For upperTimer 29, fvalue is 2900, and 2320 plus
        // nextInt(580) gives 2320 to 2899, which becomes 23 to 29 after dividing by 100 and
        // rounding. An upperTimer of 0 makes nextInt(0) throw IllegalArgumentException.
        float fvalue = upperTimer * 100;
        fvalue = fvalue * 0.8F + timerRandom.nextInt((int) (fvalue * 0.2));
        fvalue = fvalue / 100;
        return Math.round(fvalue);
    }

    /**
     * Get the default flow timer. If the transport is UDP, the random timer is based on an upper limit of 29 seconds, otherwise on an upper limit of
     * 120 seconds.
     * 
     * @param transport
     *            the network transport
     * 
     * @return int The Flow timer value in seconds.
     */
    public final int getDefaultFlowTimer(String transport) {
        if (transport.equalsIgnoreCase("udp")) {
            return getRandomTimer(DEFAULT_UDP_FLOW_TIMER);
        }
        return getRandomTimer(DEFAULT_TCP_FLOW_TIMER);
    }

    public final void logDebug(String message) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say(message);
        }
    }
    
    /**
     * Only an INITIALIZED flow is activated, which stamps its ping-sent or receive time by its
     * role. A flowTimer of -1 leaves the timer unchanged, and FlowImpl raises 1 or 2 to 3.
     */
    public void updateFlowState(FlowBinder flow, int flowTimer) {
        if (flow != null) {
            FlowImpl flowImpl = lookupLocalFlowImpl(flow);
            if (flowImpl != null) {
                if (flowImpl.getState() == FlowBinder.FlowState.INITIALIZED) {
                    flowImpl.setActive();
                }

                if (flowTimer != -1) {
                    flowImpl.setFlowTimer(flowTimer);
                }
            }
        }
    }

    /**
     * Returns null, so when this class is the active manager, new binders carry a null member UID.
     */
    public UID getCurrentCoherenceMemberUid() {
        return null;
    }

    public void writeByFlow(FlowBinder flow, ByteBuffer buffer) throws IOException {
        FlowImpl flowImpl = lookupLocalFlowImpl(flow);
        if (flowImpl != null) {
            // The buffer must be array-backed. Only the bytes between its position and limit are
            // sent. An unknown flow sends nothing.
            flowImpl.sendBytes(Arrays.copyOfRange(buffer.array(),
                    buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit()));
        }
    }
    
    /**
     * The request is not used. TCP connections are looked up through their muxable connection and
     * UDP ones by their address tuple, and any other connection type yields null.
     */
    public final FlowImpl findExistingFlow(SipServletRequestImpl request, Connection conn) {
        FlowImpl flowImpl = null;
        if (conn instanceof TcpConnection) {
            TcpConnection tcpConn = (TcpConnection)conn;
            flowImpl = getInstance().lookupLocalFlowImpl(tcpConn.getMuxableConnection());
        } else if (conn instanceof UdpConnection) {
            UdpConnection udpConn = (UdpConnection)conn;
            // Without a local address no UDP tuple can be formed, so null is returned after an
            // optional debug message.
            if (udpConn.getLocalInetSocketAddress() != null) {
                flowImpl = getInstance().lookupLocalFlowImpl(udpConn.getRemoteInetAddress(), udpConn.getRemotePort(), udpConn.getLocalInetSocketAddress().getAddress(), udpConn.getLocalInetSocketAddress().getPort(), "udp");
            } else {
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say("UDP Connection's local address should not be null, because when flow is present, the 'rport' parameter should also be present in Sip Request");
                }
            }
        }
        return flowImpl;
    }
    
    public final FlowImpl createFlow(SipServletRequestImpl request, Connection conn) {
        FlowImpl newFlow = null;
        // Local connections never get a flow. Other connections are cast to AbstractConnection, so
        // any other type throws ClassCastException.
        if (conn instanceof LocalConnection) {
            return null;
        }
        // A request that isRegisterForNewFlow accepts gets USER scope, and one that
        // isNoRegForNewFlow accepts gets DIALOG scope. A request matching neither returns null.
        if (FlowUtility.isRegisterForNewFlow(request)) {
            newFlow = ((AbstractConnection)conn).createFlow(FlowBinder.Scope.USER);
        } else if (FlowUtility.isNoRegForNewFlow(request)) {
            newFlow = ((AbstractConnection)conn).createFlow(FlowBinder.Scope.DIALOG);
        }
        if (newFlow != null) {
            // Registration goes through addFlow, so if a flow with the same token is already
            // mapped, the mapped one stays.
            getInstance().addFlow(newFlow);
        }
        return newFlow;
    }

}
