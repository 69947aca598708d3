/*
 * Drives the client side of an accounting session as a series of ACR/ACA exchanges, with at most
 * one request outstanding. createACR checks the requested record type against the type last sent
 * and stamps the current record number. sndMessage records the type, marks the request pending and
 * commits it. handleACA clears pending, advances the number, and ends the session after EVENT,
 * STOP or a failed answer. Externalization writes and reads this same state.
 */
package com.bea.wcp.diameter.accounting;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClientSession extends Session {

    /**
     * Holds the type of the last ACR sent and is null before the first send, while recordNumber
     * starts at 0 and counts answered requests.
     */
    private RecordType recordType;
    private int recordNumber;
    private boolean pending;

    public ClientSession() {}

    public ClientSession(Application app) {
        super(app);
    }

    public ClientSession(Application app, String sessionId, Object parentSessionId) {
        super(app, sessionId, parentSessionId);
    }

    public synchronized ACR createACR(RecordType recordType) {
        if (isTerminated()) throw new IllegalStateException("Session is terminated");
        if (pending) throw new IllegalStateException("Outstanding request is pending");

        // The allowed orders are EVENT alone, or START followed by any number of INTERIMs and then
        // STOP. The check uses the last type sent, so an ACR that is created but never sent does
        // not advance the state.
        if (this.recordType == null) {
            switch (recordType) {
                case INTERIM:
                case STOP:
                    throw new IllegalStateException("First request must be ACR EVENT or START");
            }
        } else {
            switch (recordType) {
                case INTERIM:
                case STOP:
                    switch (this.recordType) {
                        case STOP:
                        case EVENT:
                            throw new IllegalStateException("ACR " + recordType + " must follow START or INTERIM request");
                    }
                    break;
                case EVENT:
                case START:
                    throw new IllegalStateException("ACR " + recordType + " must be first request");
            }
        }

        // For example, START goes out as number 0, INTERIM as 1 and STOP as 2.
        ACR acr = (ACR)createRequest(Command.ACR);
        acr.setAccountingRecordType(recordType);
        acr.setAccountingRecordNumber(recordNumber);
        return acr;
    }

    public synchronized void sndMessage(Message msg) throws IOException {
        if (!(msg instanceof ACR)) {
            super.sndMessage(msg);
            return;
        }

        if (isTerminated()) {
            throw new IllegalStateException("Session is terminated");
        }
        if (pending) {
            throw new IllegalStateException("Request is pending");
        }
        ACR acr = (ACR) msg;
        // This rejects an ACR built before an earlier answer advanced the counter.
        if (acr.getAccountingRecordNumber() != recordNumber) {
            throw new IllegalStateException("Request out of sequence");
        }

        recordType = acr.getAccountingRecordType();
        pending = true;
        try {
            acr.commit();
        } catch (IOException e) {
            // Clearing pending when the commit fails lets the caller send again.
            pending = false;
            throw e;
        }
    }

    protected synchronized void rcvAnswer(Answer ans) throws DiameterException, IOException {
        if (ans instanceof ACA) {
            handleACA((ACA)ans);
        } else {
            super.rcvAnswer(ans);
        }
    }

    private void handleACA(ACA aca) throws DiameterException, IOException {
        assert pending;
        this.pending = false;

        ResultCode rc = aca.getResultCode();
        if (rc.isSuccess()) {
            // A mismatch throws before the counter moves or the listener is told, but pending has
            // already been cleared by then.
            if (aca.getAccountingRecordNumber() != recordNumber)
                throw new DiameterException("ACA with invalid record number received (expected " + recordNumber
                        + " but got " + aca.getAccountingRecordNumber());
        }

        // A failed answer still advances the number, and it also terminates the session below.
        recordNumber++;
        if (!rc.isSuccess() || recordType == RecordType.EVENT || recordType == RecordType.STOP) {
            terminate();
        }

        notifyListener(aca);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The value -1 marks that no type has been sent yet, and RecordType.valueOf(-1) turns it
        // back into null on reading. Fields must be read in this same order.
        if (recordType == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(recordType.intValue());
        }
        out.writeInt(recordNumber);
        out.writeBoolean(pending);
    }

    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
        super.readExternal(is);
        recordType = RecordType.valueOf(is.readInt());
        recordNumber = is.readInt();
        pending = is.readBoolean();
    }

}
