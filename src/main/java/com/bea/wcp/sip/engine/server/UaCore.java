/*
 * Passes transaction-layer events for client and server transactions to the SipSessionImpl tied to
 * the response or request, through one shared instance. When no session is found, it only logs
 * under the "wlss.SipEngine" debug category, except for a CANCEL, where the server transaction is
 * still told to clean its pending transaction. State changes skip ACK and CANCEL transactions. A
 * change from state 0 goes only to the transaction's own session. Other changes go through the
 * request's forking context, which can reach many sessions at once.
 */
package com.bea.wcp.sip.engine.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.servlet.sip.SipErrorEvent;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class UaCore implements Externalizable, ClientTransactionUser,
        ServerTransactionUser {
    private static final DebugCategory DEBUG = Debug
            .getCategory("wlss.SipEngine");
    /**
     * The one instance handed out by getInstance; the class has no instance fields, so callers
     * share behavior, not state.
     */
    private static final UaCore theOne = new UaCore();

    public static final UaCore getInstance() {
        return theOne;
    }

    public void receiveProvisionalResponse(ClientTransaction txn,
            SipServletResponseImpl res) {
        SipSessionImpl ss = res.getSessionImpl();
        if (ss != null) {
            ss.receiveProvisionalResponse(txn, res);
        } else if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug
                    .say("The SipSession is not available to process "
                            + res.summary());
        }
    }

    public void receiveFinalResponse(ClientTransaction txn,
            SipServletResponseImpl res) {
        SipSessionImpl ss = res.getSessionImpl();
        if (ss != null) {
            ss.receiveFinalResponse(txn, res);
        } else if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug
                    .say("The SipSession is not available to process "
                            + res.summary());
        }
    }

    public void errorTimeout(ClientTransaction txn) {
    }

    public void errorTransport(ClientTransaction txn, Exception exp) {
    }

    /**
     * The checks run in order, and each branch returns early, so a later block only runs when
     * every earlier one has fallen through.
     */
    public void changeState(Transaction txn, int originalState) {
        if (txn.isAck() || txn.isCancel())
            return;
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Receive state transition "
                    + "notification from [" + txn + "]");
        }

        if (originalState == 0) {
            SipSessionImpl ss = txn.getSipSession();
            if (ss != null) {
                ss.changeState(txn, originalState);
            }
            return;
        } else {
            ForkingContextImpl forkingContext = txn.getRequest()
                    .getForkingContext();
            // Without a forking context, no session in a context can be reached, so the method
            // returns after this branch whatever the transaction kind.
            if (forkingContext == null) {
                // a received request has none: its session follows the answers sent to it
                if (txn instanceof ServerTransaction && txn.getSipSession() != null) {
                    txn.getSipSession().changeState(txn, originalState);
                }
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug
                            .say("There is no forking context to process "
                                    + "state change of " + txn);
                }
                return;
            }
            // Forking-context sessions are notified when the transaction is completed and came
            // from a state below 4, or whenever it is terminated; e.g. a move to completed from
            // state 5 notifies none of them.
            if ((txn.isCompleted() && (originalState < 4))
                    || txn.isTerminated()) {
                for (SipSessionImpl ss : forkingContext.getSipSessionImps()) {
                    ss.changeState(txn, originalState);
                }
            }
            // This runs after the notification loop above, so every session has already seen the
            // change. For an initial request terminated from state 6, each session whose int state
            // is not 2 is then told to terminate itself.
            if (txn.getRequest().isInitial()
                    && (originalState == 6)
                    && (txn.isTerminated())) {
                for (SipSessionImpl ss : forkingContext.getSipSessionImps()) {
                    if (ss.getIntState() != 2) {
                        ss.terminateUselessSession();
                    }
                }
            }
        }
    }

    public void receiveCancel(ServerTransaction txn,
            SipServletRequestImpl req) {
        SipSessionImpl ss = req.getSessionImpl();
        if (ss != null) {
            ss.receiveCancel(txn, req);
        } else {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug
                        .say("There is no SipSession to process this cancel "
                                + req.summary());
            }
            txn.cleanPendingTransaction();
        }
    }

    public void errorTimeout(ServerTransaction txn, SipErrorEvent evt,
            TimeoutType type) {
        // The cast assumes the event's response is a SipServletResponseImpl; any other type throws
        // ClassCastException before a session is looked up.
        SipServletResponseImpl res = (SipServletResponseImpl) evt.getResponse();
        SipSessionImpl ss = res.getSessionImpl();
        if (ss != null) {
            ss.errorTimeout(txn, evt, type);
        } else if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug
                    .say("There is no SipSession to process this timeout event ["
                            + type + "]");
        }
    }

    public void errorTransport(ServerTransaction txn, Exception exp) {
    }

    /**
     * Nothing is written or read, so a serialized copy carries no state; the implicit public
     * no-arg constructor meets Externalizable's need for one.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }
}
