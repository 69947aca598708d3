package com.bea.wcp.sip.engine.connector.transport.flow;

import com.bea.wcp.sip.engine.connector.transport.MuxableConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class TcpFlowImpl extends FlowImpl {
	private final static DebugCategory DEBUG = Debug.getCategory("wlss.Transport");
	public static final int MAX_PONG_DELAY = 10; // seconds
	
	/**
	 * A ping is a double CRLF and a pong is a single CRLF, both written on the same TCP
	 * connection.
	 */
	public static final byte[] PING_BYTES = {0x0d, 0x0a, 0x0d, 0x0a};
	public static final byte[] PONG_BYTES = {0x0d, 0x0a};
	
	private boolean pendingPing = false;
	
	private MuxableConnection mc;
	
	public TcpFlowImpl(FlowBinder binder, MuxableConnection connection) {
		super(binder);
		this.mc = connection;
	}
	
	public final MuxableConnection getMuxableConnection() {
		return this.mc;
	}
	
	@Override
	public final boolean isActive() {
		// INITIALIZED also counts as active, but a closed connection never does.
		return (this.getState() == FlowBinder.FlowState.ACTIVE || this.getState() == FlowBinder.FlowState.INITIALIZED) 
					&& !mc.isConnectionClosed();
	}
	
	@Override
	public final void setActive() {
		super.setActive();
		// The state is set even on a closed connection, and isActive still reports false.
		if (mc.isConnectionClosed() && DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("The TCP connection is not active when set flow state to be 'active'");
		}		
	}

	@Override
	public final void sendPing() {
		try {
			this.mc.writeKeepAliveMessage(PING_BYTES);
		} catch (IOException e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("Exception when sending Ping message. " + e.getMessage());
			}
		}
	}

	@Override
	public final void sendPong(byte[] pingId, InetSocketAddress remoteAddr) {
		try {
			this.mc.writeKeepAliveMessage(PONG_BYTES);
		} catch (IOException e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("Exception when sending Ping message. " + e.getMessage());
			}
		}
	}
	
	@Override
	public final synchronized void pongReceived(byte[] message) {
		this.setLastPingPongReceiveTime(System.currentTimeMillis());
	}

	@Override
	public final synchronized void pingReceived(InetSocketAddress remote, byte[] message) {
		// A ping counts as keep-alive traffic, so the receive time is refreshed before answering.
		this.setLastPingPongReceiveTime(System.currentTimeMillis());
		this.sendPong(null, remote);
	}
	
	@Override
	public final void sendBytes(byte[] bytes) throws IOException {
		try {
			this.mc.writeMessage(ByteBuffer.wrap(bytes), null, null);
		} catch (IOException e) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("failed to send bytes, len: " + bytes.length);
			}
			throw e;
		}		
	}
	
	@Override
	/* Keep-alive check.
	 * For the flow set up by us: 
	 * - If a PING is pending and no PONG arrived within MAX_PONG_DELAY seconds, close the flow.
	 * - Otherwise send a PING once the flow timer interval has passed.
	 * For the flow accepted by us:
	 * - Close the flow if no keep-alive arrived within the flow timer plus 2 seconds.
	 */
	public final synchronized void checkKeepAliveMessage() {
		if (!this.isActive()) {
			return;
		}
		if (this.getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_REQUESTER)) {
			if (pendingPing) {
				/* Haven't received Pong */				
				if (this.getPingSentTime()+MAX_PONG_DELAY*1000 < System.currentTimeMillis()) {
					FlowManager.getInstance().notifyClosedConnection(this);
				} else if (this.getLastPingPongReceiveTime() != 0) {
					// A pong arrived after the ping, because the receive time was reset when the
					// ping was sent. The next ping is timed from pingSentTime, not from the pong.
					pendingPing = false;
				}					
			} else {
				int pingInterval = this.getFlowTimer();
				if (pingInterval == 0) {
					return; // flow timer is not assigned yet
				}
				if (this.getPingSentTime() + pingInterval*1000 <= System.currentTimeMillis()) {
					sendPing();
					this.setPingSentTime(System.currentTimeMillis());
					this.setLastPingPongReceiveTime(0); // reset it in case the PONG was received before the check
					pendingPing = true;
				}
			}
		} else if (this.getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_ACCEPTOR)) {
			int pingInterval = this.getFlowTimer();
			if (pingInterval == 0) {
				return; // flow timer is not assigned yet
			}
			// For example, with a flow timer of 120, the flow closes once more than 122000 ms pass
			// without a ping or pong.
			if (this.getLastPingPongReceiveTime() + pingInterval*1000 + 2*1000 
					< System.currentTimeMillis()) {
				// No keep-alive received within the flow timer plus a 2 second grace period
				FlowManager.getInstance().notifyClosedConnection(this);
			}
		}		
	}
}
