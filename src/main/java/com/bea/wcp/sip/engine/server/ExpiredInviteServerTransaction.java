/*
 * Stands in for an INVITE server transaction after it has terminated, built from a key alone.
 * Incoming ACK, PRACK and CANCEL, retransmission and timer callbacks, state changes, setUser,
 * setConnection and attempts to send a response are dropped, with a trace line when
 * 'wlss.Transaction' debugging is on. send reports false. Queries for the request, session,
 * connection, call state, message kind or 2xx ACK status throw IllegalStateException, except
 * getUnacknowledgedProvisionalResponses, which falls through to InviteServerTransaction.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connection;

import java.util.Collection;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Server transaction standing in for an INVITE transaction that has already terminated.
 */
public class ExpiredInviteServerTransaction extends InviteServerTransaction {

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Transaction");

    public ExpiredInviteServerTransaction(String key) {
        super(key);
    }

    public void ackForInvite200(SipServletRequestImpl ack) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Throws instead of answering false, so a caller cannot mistake a terminated transaction for
     * one still waiting for its ACK.
     */
    public boolean ackFor2xxReceived(String toTag) {
        throw new IllegalStateException("Transaction has been terminated");
    }

    /**
     * Unlike the expired client transaction, which throws here, this defers to the inherited
     * InviteServerTransaction behaviour.
     */
    public Collection<SipServletResponseImpl> getUnacknowledgedProvisionalResponses(String tag) {
        return super.getUnacknowledgedProvisionalResponses(tag);
    }

    public void cleanPendingTransaction() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public boolean isOngoingTransaction() {
        return false;
    }

    /**
     * No user is stored, so nothing is notified about this transaction afterwards.
     */
    public void setUser(ServerTransactionUser stu) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Nothing is transmitted; the false result is the only sign to the caller that the response
     * did not go out.
     */
    public boolean send(SipServletResponseImpl res) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
        return false;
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
     * Ignored rather than thrown, while getConnection on this class throws.
     */
    public void setConnection(Connection connection) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    // state value of a terminated transaction
    public int getState() {
        return 7;
    }

    /**
     * Dropping state changes keeps getState and getStateName fixed at their terminated answers.
     */
    protected void setState(int state) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public String toString() {
        return "Expired ServerTransaction with key: " + getKey();
    }

    public SipSessionImpl getSipSession() {
        throw new IllegalStateException("Transaction has been terminated");
    }

    public String getStateName() {
        return "TERMINATED";
    }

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

    /**
     * Retransmissions stop here, since no response is kept to resend.
     */
    public void retransmit() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void receiveCancel(SipServletRequestImpl cancel) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    protected void terminated() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * An ACK or PRACK that arrives after termination is discarded without reaching any session.
     */
    public void receiveAck(SipServletRequestImpl ack) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    public void receivePrack(SipServletRequestImpl prack) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }

    /**
     * Any timer still scheduled for this key has no effect when it fires.
     */
    protected void timeout(int id) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("TXN has been terminated. Ignoring.");
        }
    }
}
