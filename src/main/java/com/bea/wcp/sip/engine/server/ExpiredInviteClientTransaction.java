/*
 * Stands in for an INVITE client transaction after it has terminated, keeping only the key given
 * to the constructor. Calls that would read transaction data, such as the request, session,
 * connection, call state or pending and unacknowledged responses, throw IllegalStateException.
 * Event callbacks such as received responses, CANCEL, ACK, timer expiry and state changes are
 * dropped, with a trace line when the 'wlss.Transaction' debug category is enabled.
 * isOngoingTransaction, getState, getStateName and toString answer without throwing, so they are
 * the members to ask before touching the rest.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;

import java.util.Collection;
import java.util.List;

import javax.servlet.sip.SipServletMessage;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Client transaction standing in for an INVITE transaction that has already terminated.
 */
public class ExpiredInviteClientTransaction extends InviteClientTransaction {

    /**
     * Gates every 'Ignoring' trace in this class, so dropped calls are silent unless this category
     * is enabled.
     */
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Transaction");

    public ExpiredInviteClientTransaction(String key) {
        super(key);
    }

    /**
     * No response, request or session survives termination, so each data accessor fails loudly
     * instead of returning an empty value.
     */
    public SipServletResponseImpl removeUncommitted100rel(SipServletResponseImpl res) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public SipServletResponseImpl getUnacknowledged2xx(String tag) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public List<SipServletMessage> getPendingMessages(String tag) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    /**
     * Throws rather than answering false, so code deciding whether to send CANCEL must check
     * isOngoingTransaction first.
     */
    public boolean canInitiateCancel() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public Collection<SipServletResponseImpl> getUnacknowledgedProvisionalResponses(String tag) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public void cleanPendingTransaction() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Adding an early dialog is ignored, so nothing gets attached to a terminated INVITE.
     */
    public void addEarlyDialogClientTransaction(ClientTransaction clientTransaction) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public boolean isOngoingTransaction() {
        return false;
    }

    /**
     * Late responses that still reach this object are dropped here and are not passed on to any
     * session.
     */
    protected void handleReceivedResponse(SipServletResponseImpl res) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void startTransaction(FlowBinder flow) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void sendCancel(SipServletRequestImpl cancel) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void setSentAck(SipServletRequestImpl sentAck, Connection connection) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void receiveResponse(SipServletResponseImpl res) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Ignoring state changes keeps getState and getStateName fixed whatever a caller sets.
     */
    protected void setState(int state) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * A no-op, so termination handling cannot run a second time for this key.
     */
    protected void terminated() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Timers that fire after termination have no effect, whatever their id.
     */
    protected void timeout(int id) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public SipServletRequestImpl getRequest() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public CallState getCallState() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public Connection getConnection() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    /**
     * Throws here, while the expired server transaction silently ignores the same call.
     */
    public void setConnection(Connection connection) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    // state value of a terminated transaction
    public int getState() {
        return 7;
    }

    /**
     * Only the key is available, so it is the sole detail shown.
     */
    public String toString() {
        return "Expired ClientTransaction with key: " + getKey();
    }

    public SipSessionImpl getSipSession() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public String getStateName() {
        return "TERMINATED";
    }

    /**
     * Even though this object stands for an INVITE, it holds no request, so asking for the message
     * kind or transport throws.
     */
    protected boolean isInvite() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    protected boolean isAck() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    protected boolean isCancel() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    protected boolean isReliableTransport() {
        throw new IllegalStateException("Transaction has been terminated");
    }

}
