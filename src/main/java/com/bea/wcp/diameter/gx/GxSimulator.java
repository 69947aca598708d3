/*
 * Gx server simulator. Each session is a GxServerSession that accepts CCRs in order (INITIAL, then
 * UPDATE or TERMINATION) with increasing numbers, answers each one with SUCCESS, and terminates
 * after a TERMINATION. Other requests go to the base server session. When history is enabled,
 * dumpHistory prints one summary line per recorded message. main starts it through Launcher with
 * history turned on.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class GxSimulator extends Simulator {

    // Defines the commands with their factory, so received requests decode into their own classes,
    // and the AVPs, also when the simulator is loaded as a node's application.
    static { new GxFactory(); defineOptionalAttributes(); }

    @Override
    public ApplicationId getId() {
        return PCRFDefinitions.GX_APPLICATION_ID;
    }

    @Override
    public ServerSession createSession(String id) {
        return new GxServerSession(this, id);
    }

    /**
     * Tracks the last accepted type and number per session, and refuses an out-of-order CCR with
     * an unable-to-comply error.
     */
    private static class GxServerSession extends ServerSession {

        RequestType requestType;
        /**
         * A value of -1 means no CCR has been accepted yet.
         */
        int requestNumber = -1;

        public GxServerSession() {
            super();
        }

        public GxServerSession(GxSimulator app, String id) {
            super(app, id);
        }

        @Override
        public void rcvRequest(Request req) throws DiameterException, IOException {
            if (!(req instanceof GxCCR)) {
                super.rcvRequest(req);
                return;
            }
            GxCCR ccr = (GxCCR) req;
            RequestType type = ccr.getCCRequestType();
            int n = ccr.getCCRequestNumber();
            // Both checks run before the state is updated, so a rejected CCR leaves the session's
            // sequence unchanged.
            if (!validRequestNumber(n)) {
                throw MessageException.unableToComply("Bad request number");
            }
            if (!validRequestType(type)) {
                throw MessageException.unableToComply("Bad request type");
            }
            requestNumber = n;
            requestType = type;
            ccr.createAnswer(ResultCode.SUCCESS).send();
            // The session terminates only after the answer has been sent, so the TERMINATION still
            // gets its reply.
            if (type == RequestType.TERMINATION) {
                terminate();
            }
        }

        private boolean validRequestNumber(int n) {
            // Numbers must rise but may skip values. After 3, a 3 is refused and a 5 is accepted.
            return requestNumber == -1 || n > requestNumber;
        }

        private boolean validRequestType(RequestType type) {
            // EVENT falls to the default and is refused. After a TERMINATION, INITIAL is refused
            // because a type is recorded, and UPDATE is refused because that type is TERMINATION.
            switch (type) {
                case INITIAL:
                    return requestType == null;
                case UPDATE:
                case TERMINATION:
                    return requestType == RequestType.INITIAL || requestType == RequestType.UPDATE;
                default:
                    return false;
            }
        }

    }

    public void dumpHistory(PrintWriter out) {
        if (!historyEnabled()) {
            return;
        }
        out.println("=== Message History ===");
        List<Message> msgs = getHistory();
        // Holds the list's lock while iterating, so other code that also locks the list cannot add
        // to it during the dump.
        synchronized (msgs) {
            for (Message msg : getHistory()) {
                if (msg instanceof GxCCR) {
                    GxCCR ccr = (GxCCR) msg;
                    out.printf("CCR[id=%s,type=%s,num=%d]\n",
                        ccr.getSessionId(), ccr.getCCRequestType(), ccr.getCCRequestNumber());
                } else if (msg instanceof GxCCA) {
                    GxCCA cca = (GxCCA) msg;
                    out.printf("CCA[id=%s,type=%s,num=%d]\n", cca.getSessionId(),
                        cca.getCCRequestType(), cca.getCCRequestNumber());
                } else {
                    // For any other message, only the command name and session id are printed.
                    out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
                }
            }
        }
        out.println("=======================");
    }

    public void dumpHistory(OutputStream out) {
        // The PrintWriter is created with autoflush, so each println and printf reaches the stream
        // at once.
        dumpHistory(new PrintWriter(out, true));
    }

    private static void defineOptionalAttributes() {
        // CC-Request-Number is typed UNSIGNED32 to match the getUnsigned32 reads in GxCCR and
        // GxCCA.
        Attribute.define(416, "CC-Request-Type", Type.INTEGER32);
        Attribute.define(415, "CC-Request-Number", Type.UNSIGNED32);
        Attribute.define(443, "Subscription-Id", Type.GROUPED);
        Attribute.define(450, "Subscription-Id-Type", Type.INTEGER32);
        Attribute.define(444, "Subscription-Id-Data", Type.STRING);
    }

    public static void main(String[] args) {
        GxSimulator gxsim = new GxSimulator();
        gxsim.setHistoryEnabled(true);
        Launcher launcher = new Launcher(gxsim);
        gxsim.setHistoryEnabled(true);
        // A failed launch exits with status 1.
        if (!launcher.start(args)) {
            System.exit(1);
        }
    }
}
