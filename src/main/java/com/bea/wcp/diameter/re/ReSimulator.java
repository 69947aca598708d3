/*
 * Simulated Re server that answers every price, SUQ and TRQ request with SUCCESS and passes other
 * requests to the base simulator. Each incoming session becomes a ReServerSession, and the
 * optional message history can be printed with each command name and session id. main turns
 * history on, hands the simulator to a Launcher and exits with status 1 if starting fails.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * 3GPP Re simulator
 */

public class ReSimulator extends Simulator {
    public ApplicationId getId() {
        return ReConstants.RE_APPLICATION_ID;
    }

    public Simulator.ServerSession createSession(String sessionId) {
        return new ReServerSession(this, sessionId);
    }

    private static class ReServerSession extends Simulator.ServerSession {
        public ReServerSession() {
        }

        public ReServerSession(Simulator app, String id) {
            super(app, id);
        }

        public void rcvRequest(Request req) throws DiameterException, IOException {
            // The casts below depend on the factories in ReConstants mapping each code to its PRQ,
            // SUQ or TRQ class.
            int code = req.getCode();
            switch (code) {
            case ReConstants.CODE_PRQ:
                PRQ prq = (PRQ)req;
                // The answer is built from the request, so for PRQ it echoes the request's
                // Service-Rating AVP.
                prq.createAnswer(ResultCode.SUCCESS).send();
                break;
            case ReConstants.CODE_SUQ:
                SUQ suq = (SUQ)req;
                suq.createAnswer(ResultCode.SUCCESS).send();
                break;
            case ReConstants.CODE_TRQ:
                TRQ trq = (TRQ)req;
                trq.createAnswer(ResultCode.SUCCESS).send();
                break;
            default:
                super.rcvRequest(req);
            }
        }
    }

    /**
     * Dump history of simulator to given <tt>PrintWriter</tt>.
     * 
     * @param out The <tt>PrintWriter</tt>
     */

    public void dumpHistory(PrintWriter out) {
        if (!historyEnabled()) {
            return;
        }

        out.println("=== Message History ===");
        List<Message> history = getHistory();
        // Held while iterating so the history list is read as a whole rather than while it is
        // being changed under the same lock.
        synchronized (history) {
            for (Message msg : getHistory()) {
                out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
            }
        }
        out.println("=======================");
    }

    public void dumpHistory(OutputStream out) {
        // Auto-flush is on, so each println and printf line is pushed out at once.
        dumpHistory(new PrintWriter(out, true));
    }

    public static void main(String[] args) {
        ReSimulator reSim = new ReSimulator();

        reSim.setHistoryEnabled(true);

        Launcher launch = new Launcher(reSim);

        reSim.setHistoryEnabled(true);

        // A false result from start makes the process exit with status 1.
        if (!launch.start(args)) {
            System.exit(1);
        }

    }

}
