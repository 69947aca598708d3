/*
 * Writes SIP requests and responses onto an already established TCP flow, identified by the
 * FlowBinder given at construction. Every send goes through sendMessage. It first notifies message
 * listeners. It then either hands the bytes to the thread's locked CallState or writes them
 * straight away through FlowManager.writeByFlow. After a direct write, the message's
 * sent-listeners receive one MessageSentEvent built from the binder's local and remote endpoints.
 * Address, port, transport and security all come from the binder.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.AbstractConnection;
import com.bea.wcp.sip.engine.connector.transport.MessageSentEvent;
import com.bea.wcp.sip.engine.connector.transport.MessageSentListener;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Connection used to write messages to the
 * network over an established tcp flow.
 */
public class TcpFlowRelayConnection implements Connection {

    private FlowBinder flowBinder  = null;

    public TcpFlowRelayConnection(FlowBinder flowBinder) {
        this.flowBinder = flowBinder;
    }

    private void sendMessage(SipServletMessageImpl message, ByteBuffer bb) throws IOException{

        // notify message listeners
        AbstractConnection.notifyMessageListeners(message);

        CallState cs = CallStateManager.getCurrentCallState();
        // An INVITE 100 response is never routed through the call state. Other messages go through
        // the call state only while it is locked, together with this connection and the listeners,
        // so relayed messages keep their order.
        if (!AbstractConnection.isInvite100Response(message) && cs != null && cs.isLocked()) {
            // only send message when ready, so that we preserve
            // message ordering
            if (CallState.HISTORY) {
                cs.history("Relaying msg (TCP):"+message.summary());
            }
            cs.sendMessage(this, bb, null, message.getMessageSentListeners(), message);
        }
        else {

            writeMessage(bb, message.getMessageSentListeners());
        }
        // Sent-listeners are cleared after any message except an INVITE 100 response, whose
        // listeners stay attached to the message.
        if (!AbstractConnection.isInvite100Response(message)) {
            message.clearMessageSentListeners();
        }
    }

    public final InetAddress getRemoteInetAddress() {
        return flowBinder.getRemoteAddress();
    }

    public final int getRemotePort() {
        return flowBinder.getRemotePort();
    }

    public final String getTransport() {
        return flowBinder.getTransport();
    }

    public final boolean isSecure() {
        return flowBinder.isSecure();
    }

    public final boolean isReliable() {
        return true;
    }

    public final void sendRequest(SipServletRequestImpl request) throws IOException {
        sendMessage(request, ByteBuffer.wrap(request.getBytes()));
    }

    public final void sendRequest(SipServletRequestImpl request,
                                  ByteBuffer bb) throws IOException {
        sendMessage(request, bb);
    }

    public final void sendResponse(SipServletResponseImpl response) throws IOException {
        sendMessage(response, ByteBuffer.wrap(response.getBytes()));
    }

    /**
     * The target URI is ignored, because the flow binder alone decides where the bytes go.
     */
    public final void writeMessage(ByteBuffer bb, SipURIImpl target, List listeners)
            throws IOException {
        writeMessage(bb, listeners);
    }

    private void writeMessage(ByteBuffer bb, List listeners)
            throws IOException {
        // Listeners are notified only after writeByFlow returns. If it throws IOException, no
        // MessageSentEvent is fired.
        FlowManager.getInstance().writeByFlow(flowBinder, bb);
        notifyMessageSentListeners(listeners);
    }

    private void notifyMessageSentListeners(List listeners) {
        // A null list means no event is built at all.
        if (listeners == null) return;
        MessageSentEvent ev = createMessageSentEvent();
        for (Object lstnr : listeners) {
            // Each element must be a MessageSentListener, or the cast throws ClassCastException.
            // All listeners share the single event built above.
            MessageSentListener listener = (MessageSentListener) lstnr;
            listener.messageSent(ev);
        }
    }

    private MessageSentEvent createMessageSentEvent() {
        // The timestamp is taken when the event is built, which is after the write has completed.
        return new MessageSentEvent(this, flowBinder.getTransport(),
                                    flowBinder.getLocalAddress().toString(),
                                    flowBinder.getLocalPort(),
                                    flowBinder.getRemoteAddress().toString(),
                                    flowBinder.getRemotePort(),
                                    System.currentTimeMillis());
    }

    public final void close() {
        // This connection cannot be closed through this interface; the call always throws.
        throw new UnsupportedOperationException();
    }
    public final boolean isInternalDispatch() {
        return false;
    }
    public final boolean isAdmin() {
        return false;
    }
}
