package com.bea.wcp.sip.engine.connector.transport.flow;

import java.io.IOException;
import java.net.InetSocketAddress;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Base class for Flow implementations.
 */
public abstract class FlowImpl {

    /**
     * The role decides which timestamp setActive seeds. With NONE, neither is set.
     */
    public static enum FLOW_SETUP_TYPE {
        NONE, FLOW_REQUESTER, FLOW_ACCEPTOR
    }

    private static final DebugCategory DEBUG               = Debug.getCategory("wlss.Transport");
    /**
     * In seconds. setFlowTimer raises any positive timer up to this value to 3: 1 or 2 become 3, 5
     * stays 5, and 0 or negatives are kept.
     */
    public static final int            TRANSPORT_DELAY     = 2;
    public static final int            MILLI_ONE_SECOND    = 1000;

    private FLOW_SETUP_TYPE            flowSetupRole       = FLOW_SETUP_TYPE.NONE;
    private FlowBinder                 binder;

    /**
     * Both times are milliseconds from System.currentTimeMillis. 0 means not yet set.
     */
    private long                       lastPingPongReceiveTime = 0;
    private long                       pingSentTime        = 0;
    private int                        flowTimer;
    
    private FlowBinder.FlowState       state               = FlowBinder.FlowState.NONE;

    /**
     * Send specified bytes to the remote End, if necessary.
     * 
     * @param bytes
     */
    public abstract void sendBytes(byte[] bytes) throws IOException;

    /**
     * Handle the received ping.
     * 
     * @param addr
     * @param cpid
     */
    public abstract void pingReceived(InetSocketAddress addr, byte cpid[]);

    /**
     * Handle the received pong.
     * 
     * @param rcpid
     */
    public abstract void pongReceived(byte[] rcpid);

    /**
     * Check the Flow settings to determine whether there is a need to send ping/pong messages to keep-alive the Flow. If needed Ping/Pong should be sent to
     * peer.
     */
    public abstract void checkKeepAliveMessage();


    /**
     * Send ping message to peer.
     */
    public abstract void sendPing();

    /**
     * Send pong message back as response.
     * 
     * @param rcpid
     *            payload taken from the incoming ping message
     * @param addr
     *            address to send the pong to
     */
    public abstract void sendPong(byte[] rcpid, InetSocketAddress addr);

    /**
     * Return true if the flow is in active state.
     */
    public abstract boolean isActive();

    public FlowImpl(FlowBinder pBinder) {
        this.binder = pBinder;
        // Construction moves the state from NONE to INITIALIZED. FlowManager.updateFlowState only
        // activates flows in INITIALIZED.
        this.state = FlowBinder.FlowState.INITIALIZED;
    }

    public final FlowBinder getBinder() {
        return this.binder;
    }

    public final void setState(final FlowBinder.FlowState pState) {
        this.state = pState;
    }

    public final FlowBinder.FlowState getState() {
        return this.state;
    }

    public final FLOW_SETUP_TYPE getFlowSetupRole() {
        return this.flowSetupRole;
    }

    public final void setFlowSetupRole(final FLOW_SETUP_TYPE type) {
        this.flowSetupRole = type;
    }

    public final int getFlowTimer() {
        return this.flowTimer;
    }

    public final void setFlowTimer(final int pFlowTimer) {
        this.flowTimer = pFlowTimer;
        if (this.flowTimer > 0 && this.flowTimer <= TRANSPORT_DELAY) {
            this.flowTimer = TRANSPORT_DELAY + 1;
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("Reset flow timer to " + this.flowTimer + " from " + pFlowTimer);
            }
        }
    }

    public final void setLastPingPongReceiveTime(final long time) {
        this.lastPingPongReceiveTime = time;
    }

    public final long getLastPingPongReceiveTime() {
        return this.lastPingPongReceiveTime;
    }

    public final void setPingSentTime(final long time) {
        this.pingSentTime = time;
    }

    public final long getPingSentTime() {
        return this.pingSentTime;
    }

    public final boolean isFlowRequester() {
        return getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_REQUESTER);
    }

    public final boolean isFlowAcceptor() {
        return getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_ACCEPTOR);
    }

    public final void release() {
        // This only marks the state. The flow is not removed from any map here.
        this.setState(FlowBinder.FlowState.READY_TO_RELEASE);
    }

    public void setActive() {
        this.setState(FlowBinder.FlowState.ACTIVE);
        // A requester starts its ping clock and an acceptor starts its receive clock, so
        // keep-alive timing counts from activation.
        if (this.isFlowRequester()) {
            this.setPingSentTime(System.currentTimeMillis());
        } else if (this.isFlowAcceptor()) {
            this.setLastPingPongReceiveTime(System.currentTimeMillis());
        }
    }

}
