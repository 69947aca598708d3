/*
 * Turns raw inbound Diameter buffers into messages, routes them, and encodes outbound messages,
 * while subclasses supply byte I/O, closing and the closed state. receive decodes the header, then
 * the AVPs, and runs a pre-validation. Proxiable messages on a bound peer that the node does not
 * handle locally are forwarded before full validation. Other messages are validated and handed to
 * the peer; if no peer is bound yet, the message must be a CER, which binds one. Failures answer
 * requests with an error answer and may close the connection, and byte and message counters are
 * atomic longs that any thread can update.
 */
package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.provider.WebLogicHelper;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A base class for Connections. This provides common behavior "Template Method"
 * relative to other Connection subclasses.
 * 
 */
public abstract class AbstractConnection implements Connection {

    private final Node node;

    /**
     * Null on an accepted connection until rcvConnCER looks one up; forwarding, dispatch and
     * shouldClose all branch on whether it is set.
     */
    private Peer peer;

    /**
     * True only through the constructor that takes a known peer, the outbound side; accepted
     * connections use the one-argument constructor.
     */
    private final boolean initiator;
    
    private final long createdTime;
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong messagesSent = new AtomicLong();
    private final AtomicLong bytesReceived  = new AtomicLong();
    private final AtomicLong messagesReceived = new AtomicLong();

    protected AbstractConnection(Node node) {
        createdTime = System.currentTimeMillis();
        this.node = node;
        initiator = false;
    }

    protected AbstractConnection(Node node, Peer peer) {
        createdTime = System.currentTimeMillis();

        this.node = node;
        this.peer = peer;

        initiator = true;
    }

    /** Invoked by subclass. */
    protected void receive(ByteBuffer bb) {

        // Bytes are counted before decoding, so malformed input still adds to the byte total; a
        // buffer at position 0 with limit 120 adds 120.
        incBytesReceived(bb.limit() - bb.position());
        Message msg = null;
        try {
            //Peel off the header
            msg = Message.decode(bb, this);

        } catch (Exception e) {
            // An undecodable header leaves no message to answer, so it is only logged and dropped,
            // and the connection stays open.
            CoreLogger.logInvalidMsgReceived(e.getMessage(), null);
            return;
        }

        try {
            // Parse AVPs
            msg.decodeAvps(bb);
            msg.preValidate();

            // The message counter moves only after AVP decoding and pre-validation both succeed.
            incMessagesReceived();


        } catch (MessageException me) {
            // A request without a Session-Id set yet gets it extracted from its AVPs before it is
            // logged and answered.
            if (msg.isRequest()) {
                if (msg.getSessionId() == null) {
                    msg.extractAndSetSessionIdAvp();
                }
            }
            CoreLogger.logInvalidMsgReceived(me.getMessage(),
                    msg.toLoggableString());
            handleError(msg, me);
            return;
        }


        // Validate routing information for proxying
        if (shouldForward(msg)) {
            // Forwarded messages skip validate(); only the pre-validation above applies to them.
            if (node.isMsgDebugLogging()) {
                WebLogicHelper.logDiameterMessage(CoreLogger
                        .logMsgReceivedLoggable(this.toString(),
                                msg.toLoggableString()));
            } else {
                if (node.isMsgDebug()) {
                    CoreLogger.logMsgReceived(this.toString(), msg.toLoggableString());
                }
            }
            peer.forward(msg);
            return;
        }
        
        
        
 
        try {
            // Full validation runs only for messages this node handles itself.
            msg.validate();
        } catch (MessageException me) {
            if(msg.isRequest()){
                if(msg.getSessionId() == null){
                    msg.extractAndSetSessionIdAvp();
                }
            }
            CoreLogger.logInvalidMsgReceived(me.getMessage(),
                    msg.toLoggableString());
            handleError(msg, me);
            return;
        }
        

        if (node.isMsgDebugLogging()) {
            WebLogicHelper.logDiameterMessage(CoreLogger
                    .logMsgReceivedLoggable(this.toString(),
                            msg.toLoggableString()));
        } else {
            if (node.isMsgDebug()) {
                CoreLogger
                        .logMsgReceived(this.toString(), msg.toLoggableString());
            }
        }

        // Once a peer is bound, every message goes to it, including any later CER.
        if (peer != null) {
            try {
            	
                // We know the peer already, so hand the message to it.
            	peer.receive(msg);
            } catch (IOException ie) {
                CoreLogger.logErrorProcessingMsg(ie);
            }
        } else if (msg.isRequest() && msg.getCommand() == Command.CER) {
            try {
                rcvConnCER((Request) msg);
            } catch (IOException ie) {
                CoreLogger.logErrorProcessingMsg(ie);
                // An I/O failure while handling the CER closes the connection.
                disconnect();
            }
        } else {
            // The initial message should have been a CER request
            // and it isn't. We will treat this as a fatal error.
            // Log it and close the connection.
            CoreLogger.logInitialRequestNotCER(toString());
            disconnect();
        }
    }

    /**
     * Forwarding needs all three: the proxiable flag, a bound peer, and the node not treating the
     * request or answer as local.
     */
    private boolean shouldForward(Message msg) {
        if (msg.isRequest()) {
            final Request req = (Request) msg;
            return req.isProxiable() && peer != null &&
                  !node.isLocalRequest(req);
        } else {
            final Answer ans = (Answer) msg;
            return ans.isProxiable() && peer != null &&
                  !node.isLocalAnswer(ans);
        }
    }

    private void rcvConnCER(Request req) throws IOException {
        // The lookup result is stored even when null, so an unknown Origin-Host leaves the
        // connection unbound.
        peer = node.getPeer(req.getOriginHost());
        if (peer == null) {
            CoreLogger.logCERFailedUnknownPeer(req.getOriginHost());
            // The UNKNOWN_PEER answer is sent before the disconnect so it can still go out.
            req.createAnswer(ResultCode.UNKNOWN_PEER).send();
            disconnect();
        } else {
            peer.connCER(req);
        }
    }

    /**
     * Encodes the message and writes it on this connection. On I/O error
     * the connection is disconnected and the error rethrown.
     * 
     * @param msg
     *            Message
     */
    @Override
    public void send(Message msg) throws IOException {

        if (node.isMsgDebugLogging()) {
            WebLogicHelper.logDiameterMessage(CoreLogger
                    .logSendingMsgLoggable(this.toString(),
                            msg.toLoggableString()));
        } else {
            if(node.isMsgDebug()){
                CoreLogger.logSendingMsg(this.toString(),msg.toLoggableString());
            }
        }

        try {
            ByteBuffer bb = msg.encode();
            send(bb);

            incMessagesSent();
            // The byte count uses position after writing, which relies on send(ByteBuffer)
            // draining the buffer; a 200-byte message ends at position 200.
            incBytesSent(bb.position());

        } catch (IOException ioe) {
            CoreLogger.logErrorSendingMsg(toString(), ioe);
            // The connection is torn down before the error is rethrown, so callers see a closed
            // connection.
            disconnect();
            throw ioe;
        }
    }

    private void handleError(Message msg,
 MessageException me) {
        // Only requests can be answered; a bad answer just falls through to the close check.
        if (msg.isRequest()) {
            try {
                // A failed error answer is ignored because send has already disconnected.
                send(me.createAnswer((Request)msg));
            } catch (IOException ie) {
                // Nothing more we can do here
            }
        }
        if (shouldClose(msg, me)) {
            disconnect();
        }
    }

    /**
     * Closes on a bad CER, a length error, or any error before a peer is bound; a malformed
     * request on a bound connection is answered but the connection stays open.
     */
    private boolean shouldClose(Message msg, MessageException me) {
        // 257 is the Capabilities-Exchange command code
        return (msg.getCode() == 257)
            || (me.getResultCode() == ResultCode.INVALID_MESSAGE_LENGTH)
                // no known peer for this connection
                || peer == null;
    }

    @Override
    public void disconnect() {
        // A disconnect on an already closed connection does nothing, so the peer is not told twice
        // in sequence.
        if (!isClosed()) {
            close();
            if (peer != null) {
                try {
                    peer.disconnect(this);
                } catch (IOException e) {
                	Debug.debug("I/O error in peer disconnect", e);
    
                }
            }
        }
    }

    @Override
    public boolean isInitiator() {
        return initiator;
    }

    @Override
    public boolean isResponder() {
        return !initiator;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public Peer getPeer() {
        return peer;
    }
    
    protected void incMessagesReceived(){
        messagesReceived.incrementAndGet();
    }

    protected void incBytesReceived(int d){
        bytesReceived.addAndGet(d);
    }

    protected void incBytesSent(int d){
        bytesSent.addAndGet(d);
    }

    protected void incMessagesSent(){
        messagesSent.incrementAndGet();
    }

    public long getBytesSentCount() {
        return bytesSent.get();
    }

    public long getMessagesSentCount() {
        return messagesSent.get();
    }

    public long getBytesReceivedCount() {
        return bytesReceived.get();
    }

    public long getMessagesReceivedCount() {
        return messagesReceived.get();
    }

    /**
     * Time of construction, not of connect completion.
     */
    public synchronized long getConnectTime(){
        return createdTime ;
    }
}
