/*
 * Client-side Gx credit-control session that keeps one CCR outstanding at a time. createCCR checks
 * the requested type against the last type sent (INITIAL first, then UPDATE or TERMINATION until a
 * TERMINATION) and stamps the current request number. sndMessage records the type and sets pending
 * before committing, and rcvAnswer routes each GxCCA to handleCCA, which clears pending, checks
 * the echoed number, advances the counter, terminates on failure or after a TERMINATION, and
 * notifies the listener. The three state fields are carried through writeExternal and
 * readExternal.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.cc.RequestType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GxClientSession extends Session {

    /**
     * Type of the last CCR sent. It is null until the first CCR is sent, because only sndMessage
     * sets it.
     */
    private RequestType requestType;
    /**
     * Number to stamp on the next CCR. It starts at 0 and rises by one for every CCA handled, so
     * INITIAL carries 0 and the first UPDATE carries 1.
     */
    private int requestNumber;
    /**
     * True from a successful CCR commit until its CCA arrives. While it is set, both createCCR and
     * sndMessage refuse a new CCR.
     */
    private boolean pending;

    public GxClientSession() {
        super();
    }

    public GxClientSession(GxApplication app) {
        super(app);
    }

    public GxClientSession(GxApplication app, String id, Object parent) {
        super(app, id, parent);
    }

    public synchronized GxCCR createCCR(RequestType type) {
        if (isTerminated()) {
            throw new IllegalStateException("Session is terminated");
        }
        if (pending) {
            throw new IllegalStateException("Outstanding request is pending");
        }
        if (requestType == null) { // not initialized
            switch (type) {
                case INITIAL:
                    break;
                case UPDATE:
                case TERMINATION:
                    throw new IllegalStateException("First request must be CCR INITIAL or EVENT");
                case EVENT:
                    throw new IllegalStateException("CCR EVENT not supported for Gx");
            }
        } else { // initialized
            switch (type) {
                case INITIAL:
                    throw new IllegalStateException("CCR " + type + " must be first request");
                case UPDATE:
                case TERMINATION:
                    // Once a TERMINATION has been sent, any further UPDATE or TERMINATION is
                    // refused.
                    switch (requestType) {
                        case TERMINATION:
                            throw new IllegalStateException("CCR " + type + " must follow INITIAL or UPDATE request");
                        default:
                            // ok;
                    }
                    break;
                case EVENT:
                    throw new IllegalStateException("CCR EVENT not supported for Gx");
            }
        }
        GxCCR ccr = (GxCCR) createRequest(GxFactory.GXCCR);
        ccr.setCCRequestType(type);
        // The number comes from the session counter, so sndMessage's sequence check passes unless
        // another CCR advanced the counter in between.
        ccr.setCCRequestNumber(requestNumber);
        return ccr;
    }

    @Override
    public synchronized void sndMessage(Message msg) throws IOException {
        // Messages other than GxCCR bypass the sequencing rules and go straight to the base
        // session.
        if (!(msg instanceof GxCCR)) {
            super.sndMessage(msg);
            return;
        }
        if (isTerminated()) {
            throw new IllegalStateException("Session is terminated");
        }
        if (pending) {
            throw new IllegalStateException("Request is pending");
        }
        GxCCR ccr = (GxCCR) msg;
        // Catches a CCR whose number no longer matches the counter, for example one created before
        // an earlier CCR was answered.
        if (ccr.getCCRequestNumber() != requestNumber) /* paranoid */ {
            throw new IllegalStateException("Request out of sequence");
        }
        // The type and pending flag are set before commit. On an IOException only pending is
        // rolled back, and requestType keeps the new value.
        requestType = ccr.getCCRequestType();
        pending = true;
        try {
            ccr.commit();
        } catch (IOException e) {
            pending = false;
            throw e;
        }
    }

    @Override
    public synchronized void rcvRequest(Request req) throws DiameterException, IOException {
        super.rcvRequest(req);
    }

    @Override
    public synchronized void rcvAnswer(Answer ans) throws DiameterException, IOException {
        if (ans instanceof GxCCA) {
            handleCCA((GxCCA) ans);
        } else {
            super.rcvAnswer(ans);
        }
    }

    private void handleCCA(GxCCA cca) throws DiameterException, IOException {
        assert pending;
        pending = false;
        ResultCode rc = cca.getResultCode();
        // The echoed number is compared only for successful answers. pending is already cleared,
        // and on a mismatch the counter is not advanced.
        if (rc.isSuccess() && cca.getCCRequestNumber() != requestNumber) {
            throw new DiameterException("CCA with invalid request number received (expected "
                + requestNumber + " but got " + cca.getCCRequestNumber());
        }
        // Advanced for every answer, successful or not, so after answers to numbers 0 and 1 the
        // next CCR carries 2.
        ++requestNumber; // XXX: what if failure => retry?
        // Any non-success result ends the session, as does the answer to a TERMINATION.
        if (!rc.isSuccess() || requestType == RequestType.TERMINATION) {
            terminate();
        }
        notifyListener(cca);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Writes -1 when no CCR has been sent. readExternal passes the stored integer back through
        // RequestType.valueOf.
        if (requestType == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(requestType.intValue());
        }
        out.writeInt(requestNumber);
        out.writeBoolean(pending);
    }

    @Override
    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
        // Fields are read in the order writeExternal writes them: the type as an integer, then the
        // number, then the pending flag.
        super.readExternal(is);
        requestType = RequestType.valueOf(is.readInt());
        requestNumber = is.readInt();
        pending = is.readBoolean();
    }
}
