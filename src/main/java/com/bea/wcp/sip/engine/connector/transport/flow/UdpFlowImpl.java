package com.bea.wcp.sip.engine.connector.transport.flow;

import com.bea.wcp.sip.connector.WLSUdpTransport;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * SIP UDP flow implementation, keeping the flow alive with STUN
 * ping/pong messages.
 */
public class UdpFlowImpl
        extends FlowImpl
{
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Transport");
    
    /**
     * Base retransmission timeout in milliseconds, 500 by default. The first ping waits this long,
     * and later waits are shifted left from it.
     */
    private static final int UDP_RTO =
        Integer.getInteger("wlss.transport.udp.rto", 500);
    
    /**
     * Idle timeout for a channel whose flow is not active, 60 seconds by default.
     */
    public static final long UDP_CHANNEL_IDLE_INTERVAL =
        Long.getLong("udp.transport.flow.idle.timeout", 60 * 1000);
    
    /**
     * Shift used for the wait after the last ping only: 500 << 4 = 8000 ms with the default
     * UDP_RTO.
     */
    private static final int STUN_RM = 4;

    // maximum number of pings sent in one ping/pong procedure
    private static final int MAX_PING_RETRANSMISSION = 7;
    private final transient DatagramChannel channel;
    // first pong received, later pongs are compared against it
    private StunMessageBuilder.StunMessage pongStunMessage = null;
    // number of pings sent in the current ping/pong procedure, 0 if none is running
    private int retransmitCount = 0;

    // total time waiting for ping retransmission, in units of UDP_RTO.
    private static final int TOTAL_RTO_TIMES = 79;

    /**
     * May be null. sendBuffer then skips the transport timestamp update and treats the channel as
     * a non-listen channel.
     */
    private WLSUdpTransport udpTransport;

    // we would like to keep track last active time, so when timer kicks in
    // we can examine whether this UDP channel is idle for a long time(60 second)
    private long lastActiveTime = 0;

    // timeout handle of the pending pong timer
    private ScheduledFuture<?> timeoutFuture = null;

    /**
     * constructor.
     *
     * @param pUdpTransport transport
     * @param pBbinder sip flow
     * @param pChannel connection channel
     */
    public UdpFlowImpl(WLSUdpTransport pUdpTransport,
                       FlowBinder pBbinder,
                       DatagramChannel pChannel)
    {
        super(pBbinder);
        this.channel = pChannel;
        this.udpTransport = pUdpTransport;
        // Set at construction so the idle check in checkFlowState counts from creation until the
        // first send.
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * An INITIALIZED flow also counts as active, but only while its channel is open.
     */
    public final boolean isActive()
    {
        if ((getState() == FlowBinder.FlowState.ACTIVE || getState() == FlowBinder.FlowState.INITIALIZED) &&
            channel.isOpen())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Send failures are only logged and never reach the caller. Callers record the ping time
     * themselves.
     */
    public final void sendPing()
    {
        StunMessageBuilder.StunMessage pingStunMessage = StunMessageBuilder.buildStunRequest();
        try
        {
            this.sendBuffer(pingStunMessage.toByteArray());
        }
        catch (IOException ignore)
        {
            if (DEBUG.isEnabled())
            {
                com.bea.wcp.sip.util.Debug.say("ignored exception when sending ping: " + ignore.getMessage());
            }
        }
    }

    /**
     * The datagram always goes to the binder's remote address. remoteAddr is only passed to the
     * response builder, and pingId is echoed back.
     */
    public final void sendPong(byte[] pingId, InetSocketAddress remoteAddr)
    {
        ByteBuffer message = StunMessageBuilder.buildStunSuccessResponse(pingId, remoteAddr);
        try
        {
            this.sendBuffer(message);
        }
        catch (IOException ignore)
        {
            if (DEBUG.isEnabled())
            {
                com.bea.wcp.sip.util.Debug.say("ignored exception when sending pong: " + ignore.getMessage());
            }
        }
    }

    /**
     * The state becomes active even when the channel is closed; that case is only logged.
     */
    public final void setActive()
    {
        super.setActive();

        if (! channel.isOpen())
        {
            if (DEBUG.isEnabled())
            {
                com.bea.wcp.sip.util.Debug.say("The UDP connection is not active when set flow state to be 'active'");
            }
        }
    }

    public final void sendBytes(byte[] bytes) throws IOException
    {
        this.sendBuffer(ByteBuffer.wrap(bytes));
    }

    /**
     * lastActiveTime is updated before the send, so a failed send still counts as activity for the
     * idle check.
     */
    private void sendBuffer(ByteBuffer buffer) throws IOException
    {
        // update active time here
        lastActiveTime = System.currentTimeMillis();
        try
        {
            this.getDatagramChannel().send(buffer,
                                       new InetSocketAddress(this.getBinder().getRemoteAddress(),
                                                             this.getBinder().getRemotePort()));
            if (this.udpTransport != null)
            {
                this.udpTransport.getUdpTransportModule().updateChannelTimeStamp(getDatagramChannel());
            }
        }
        catch (BindException e)
        {
            // These SocketException subtypes are caught before SocketException, so they propagate
            // without closing the channel.
            throw e;
        }
        catch (ConnectException e)
        {
            throw e;
        }
        catch (NoRouteToHostException e)
        {
            throw e;
        }
        catch (PortUnreachableException e)
        {
            throw e;
        }
        catch (SocketException s)
        {
            //if it exceptions in sending message using the listen channel,
            // don't close the channel.
            if (this.udpTransport != null &&
                this.udpTransport.getListenChannel() == this.channel)
            {
                if (DEBUG.isEnabled())
                {
                    com.bea.wcp.sip.util.Debug.say(" Got exception "
                        + s.getMessage()
                        + " while sending message using listen channel."
                        + " Not closing the channel.");
                }
            }
            else
            {
                // Always close the socket upon exception: the exception might
                // be caused by some communication errors between two nodes,
                // so closing the socket seems awkward, but it's right.
                try
                {
                    if (DEBUG.isEnabled())
                    {
                        com.bea.wcp.sip.util.Debug.say(" Got exception " + s.getMessage() +
                            " while sending message using" +
                            " non-listen channel." +
                            " Closing the channel.");
                    }
                    // After closing, isActive() returns false and the next pongTimeOut reports the
                    // flow closed.
                    this.channel.close();
                }
                catch (IOException c)
                {
                    if (DEBUG.isEnabled())
                    {
                        com.bea.wcp.sip.util.Debug.say(" Got exception when closing socket: "
                                + c.getMessage());
                    }
                }
            }
            // Rethrown in both branches, whether or not the channel was closed.
            throw s;
        }
        catch (IOException e)
        {
            // other I/O failures (e.g. a channel that is already closed)
            // are only logged; the channel is not closed here.
            if (DEBUG.isEnabled())
            {
                com.bea.wcp.sip.util.Debug.say("Failed to send bytes with flow: " + this.getBinder());
            }
        }
    }

    public final DatagramChannel getDatagramChannel()
    {
        return channel;
    }

    /**
     * Order matters: the idle close comes first, then non-active flows are skipped, then a flow
     * timer of 0 disables keep-alive.
     */
    public final synchronized void checkKeepAliveMessage()
    {
        if (this.checkFlowState())
        {
            return;
        }

        if (!this.getState().equals(FlowBinder.FlowState.ACTIVE))
        {
            return;
        }

        // In seconds. For example, 30 becomes 30000 ms below.
        int pingInterval = this.getFlowTimer();

        if (pingInterval == 0)
        {
            return;
        }

        if (this.getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_REQUESTER))
        {
            // do nothing if currently we are in ping/pong process
            if (retransmitCount != 0)
            {
                // A non-zero count means pings are still waiting for a pong, so no new procedure
                // is started.
                return;
            }

            // Check if ping is expired
            if (this.getPingSentTime() + pingInterval * 1000
                    <= System.currentTimeMillis())
            {
                //send a ping
                // And setup a ping timer
                this.singlePingProcedure();
            }
        }
        else
        {
            if (this.getFlowSetupRole().equals(FLOW_SETUP_TYPE.FLOW_ACCEPTOR))
            {
                //check if the ping is received
                if (this.getLastPingPongReceiveTime() + pingInterval * 1000 + UDP_RTO * TOTAL_RTO_TIMES
                    < System.currentTimeMillis())
                {
                    // The acceptor gives up after pingInterval plus 79 * 500 ms. With a timer of
                    // 30 that is 30000 + 39500 = 69500 ms without a ping.
                    FlowManager.getInstance().notifyClosedConnection(this);
                }
            }
        }
    }

    /**
     * Closes the flow if it is not active and the channel has been idle
     * longer than UDP_CHANNEL_IDLE_INTERVAL.
     */
    private boolean checkFlowState()
    {
        if (!this.getState().equals(FlowBinder.FlowState.ACTIVE))
        {
            if ((lastActiveTime + UDP_CHANNEL_IDLE_INTERVAL) < System.currentTimeMillis())
            {
                FlowManager.getInstance().notifyClosedConnection(this);
                // true tells the caller the flow has already been reported closed.
                return true;
            }
        }

        return false;
    }

    /**
     * helper routine of PING/PONG procedure
     */
    private void singlePingProcedure()
    {
        // All of this runs under the lock held by checkKeepAliveMessage, so the timer cannot see
        // retransmitCount before it is set to 1.
        this.sendPing();
        this.setPingSentTime(System.currentTimeMillis());
        retransmitCount = 1;
        timeoutFuture = FlowManager.getInstance().getKeepAliveScheduler().schedule(new Runnable()
        {
            public void run()
            {
                pongTimeOut();
            }
        }, UDP_RTO, TimeUnit.MILLISECONDS);
    }

    /**
     * timeout operation, was called when ping/pong procedure
     * is not executed properly.
     */
    private synchronized void pongTimeOut()
    {
        // The timer chain ends here without closing the flow, and retransmitCount is left
        // unchanged.
        if (!this.getState().equals(FlowBinder.FlowState.ACTIVE))
        {
            return;
        }

        // socket already closed
        if (channel.socket().isClosed())
        {
            FlowManager.getInstance().notifyClosedConnection(this);
            return;
        }

        // The current timer callback does not match the latest ping
        if (retransmitCount == 0)
        {
            // A pong reset the count to 0. A timer that fires anyway, because cancel(false) came
            // too late, is ignored.
            return;
        }

        // With default values, pings 2 to 6 wait 500 << (count - 1): 1000, 2000, 4000, 8000 and
        // 16000 ms. Ping 7 waits 8000 ms.
        retransmitCount += 1;
        if (retransmitCount > MAX_PING_RETRANSMISSION)
        {
            // Treat as connection timeout
            timeoutFuture = null;
            // Reached when the count becomes 8, after 7 pings totalling 39500 ms of waiting with
            // the default RTO.
            FlowManager.getInstance().notifyClosedConnection(this);
        }
        else
        {
            this.sendPing();
            this.setPingSentTime(System.currentTimeMillis());

            // resetup the timer
            timeoutFuture = FlowManager.getInstance().getKeepAliveScheduler().schedule(new Runnable()
            {
                public void run()
                {
                    pongTimeOut();
                }
            },
            // back-off delay; the last retransmission waits UDP_RTO << STUN_RM
            UDP_RTO << (retransmitCount == MAX_PING_RETRANSMISSION ? STUN_RM : retransmitCount - 1),
            TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Any pong ends the current procedure, even if its attributes differ from the first pong's.
     */
    public final synchronized void pongReceived(byte[] message)
    {
        // 1st, cancel the timer if it is set
        if (timeoutFuture != null)
        {
            // Does not interrupt a callback that is already running. That callback blocks on this
            // lock and then sees retransmitCount 0.
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }

        // 2nd, restore the retransmit counter
        retransmitCount = 0;

        // 3rd, parse the pong message
        StunMessageBuilder.StunMessage pong = StunMessageBuilder.parseStunMessage(ByteBuffer.wrap(message));

        // 4th, verify it
        if (pongStunMessage == null)
        {
            // The first pong becomes the reference for the whole life of the flow and is never
            // reset.
            pongStunMessage = pong;
        }

        if (!pongStunMessage.isAttributeSame(pong))
        {
            // close the connection
            FlowManager.getInstance().notifyClosedConnection(this);
        }
    }

    public final synchronized void pingReceived(InetSocketAddress remote, byte[] message)
    {
        // The receive time is recorded before parsing, so the ping counts as received even if
        // parsing throws.
        this.setLastPingPongReceiveTime(System.currentTimeMillis());
        StunMessageBuilder.StunMessage ping =
            StunMessageBuilder.parseStunMessage(ByteBuffer.wrap(message));

        this.sendPong(ping.transactionId, remote);
    }
}
