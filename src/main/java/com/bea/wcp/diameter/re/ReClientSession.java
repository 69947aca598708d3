/*
 * Client session that allows at most one price request in flight. createPRQ builds a filled PRQ,
 * sndMessage marks the session pending and commits the request, and rcvAnswer clears the flag when
 * the matching PRS arrives, counts the exchange and notifies the listener. Other message types go
 * straight to the base Session. The count and pending flag travel with the session through
 * writeExternal and readExternal.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ReClientSession extends Session {
    /**
     * True from the commit of a PRQ until its PRS is handled.
     */
    private boolean pending;

    /**
     * Number of PRS answers handled; only handlePRS increments it.
     */
    private int requestNumber;

    public ReClientSession() {
    }

    public ReClientSession(ReApplication app) {
        super(app);
    }

    public ReClientSession(ReApplication app, String id, Object context) {
        super(app, id, context);
    }

    /**
     * Checks pending but does not set it, so two PRQs can be built; the second one is refused only
     * when sndMessage is called.
     */
    public synchronized PRQ createPRQ(Date actualTime, int subscriptionIdType, String subscriptionIdData, int serviceRatingIdentifier) {
        if (isTerminated()) {
            throw new IllegalStateException("Session is terminated");
        }

        if (pending) {
            throw new IllegalStateException("Outstanding request is pending");
        }

        PRQ req = (PRQ)createRequest(ReConstants.PRQ);

        req.setActualTime(actualTime);
        req.setSubscriptionId(subscriptionIdType, subscriptionIdData);
        req.setServiceRating(serviceRatingIdentifier);

        return req;
    }

    /**
     * Runs only from the synchronized rcvAnswer, so the session lock is held while pending and
     * requestNumber change.
     */
    private void handlePRS(PRS prs) throws DiameterException, IOException {
        assert pending;
        pending = false;
        prs.getResultCode();
        requestNumber++;
        notifyListener(prs);
    }

    @Override
    public synchronized void rcvAnswer(Answer ans) throws DiameterException, IOException {
        if (ans instanceof PRS) {
            handlePRS((PRS)ans);
        } else {
            super.rcvAnswer(ans);
        }
    }

    @Override
    public synchronized void sndMessage(Message msg) throws IOException {
        if (!(msg instanceof PRQ)) {
            super.sndMessage(msg);
            return;
        }

        // at this point we know msg is an PRQ
        if (isTerminated()) {
            throw new IllegalStateException("Session is terminated");
        }

        if (pending) {
            throw new IllegalStateException("Request is pending");
        }
        PRQ prq = (PRQ)msg;

        // pending is set before commit() and cleared again if commit() throws an I/O error.
        pending = true;
        try {
            prq.commit();
        } catch (IOException e) {
            pending = false;
            throw e;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(requestNumber);
        out.writeBoolean(pending);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Values must be read in the order writeExternal wrote them: the base state, then the int
        // count, then the boolean flag.
        super.readExternal(in);
        requestNumber = in.readInt();
        pending = in.readBoolean();
    }
}
