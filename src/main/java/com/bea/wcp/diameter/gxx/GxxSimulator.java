/*
 * Simulates the Gxx server side, answering every received Re-Auth and Credit-Control request with
 * SUCCESS and passing other codes to the base Simulator. The static block initializes GxxFactory,
 * so incoming messages decode into Gxx classes, and defines AVPs 415 and 416. dumpHistory prints
 * the command name and session id of each recorded message when history is on. main enables
 * history and starts a Launcher, exiting with status 1 if start fails.
 */
package com.bea.wcp.diameter.gxx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The <b>GxxSimulator</b> class extends the com.bea.wcp.diameter.util.Simulator
 * class to provide Gxx simulation support.
 */
public class GxxSimulator extends Simulator {

    // Defines the commands with their factory, so received requests decode into their own classes,
    // and the AVPs, also when the simulator is loaded as a node's application.
    static { new GxxFactory(); defineOptionalAttributes(); }
    @Override
    public final ApplicationId getId() {
        return PCRFDefinitions.GXX_APPLICATION_ID;
    }

    @Override
    public final ServerSession createSession(String id) {
        return new SimulatedGxxServerSession(this, id);
    }

    /**
     * One instance is created per session id by createSession.
     */
    private static class SimulatedGxxServerSession extends ServerSession {
        /**
         * Last re-auth type received; set here and never read in this class.
         */
        PCRFDefinitions.ReAuthRequestType requestType;

        public SimulatedGxxServerSession() {
            super();
        }

        public SimulatedGxxServerSession(GxxSimulator app, String id) {
            super(app, id);
        }

        @Override
        public void rcvRequest(Request req) throws DiameterException, IOException {
            switch (req.getCode()) {

            case 258: { // Re-Auth
                GxxRAR rar = (GxxRAR) req;
                PCRFDefinitions.ReAuthRequestType type = PCRFDefinitions.ReAuthRequestType.valueOf(rar.getReAuthRequestType());
                System.out.println("** Received Request Type = " + type);
                this.requestType = type;
                // Replies SUCCESS whatever the type; the answer is built through GxxFactory as a
                // GxxRAA.
                rar.createAnswer(ResultCode.SUCCESS).send();
            }
                break;

              case 272: { // Credit-Control
                  GxxCCR ccr = (GxxCCR) req;
                  // The GxxCCA built here echoes the request's CC-Request-Type and
                  // CC-Request-Number.
                  ccr.createAnswer(ResultCode.SUCCESS).send();
              }
                  break;


            // Codes other than 258 and 272 fall through to the base Simulator handling.
            default:
                super.rcvRequest(req);
            }
        }
    }

    /**
     * The header and entries print only when history is enabled, but the closing line always
     * prints.
     */
    public final void dumpHistory(PrintWriter out) {
        if (historyEnabled()) {
            out.println("=== GxxRAR Message History ===");
            for (Message msg : getHistory()) {
                out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
            }
        }
        out.println("=== GxxRAR ====================");
    }

    public final void dumpHistory(OutputStream out) {
        // The PrintWriter autoflushes on println and is not closed, so the caller's stream stays
        // open.
        dumpHistory(new PrintWriter(out, true));
    }

    private static void defineOptionalAttributes() {
        // Types match the readers used by the messages: getInt for INTEGER32 type and
        // getUnsigned32 for UNSIGNED32 number.
        com.bea.wcp.diameter.Attribute.define(416, "CC-Request-Type", com.bea.wcp.diameter.Type.INTEGER32);
        com.bea.wcp.diameter.Attribute.define(415, "CC-Request-Number", com.bea.wcp.diameter.Type.UNSIGNED32);
    }

    public static void main(String[] args) {
        GxxSimulator gxxSimulator = new GxxSimulator();
        // History must be on for dumpHistory to list any messages.
        gxxSimulator.setHistoryEnabled(true);
        Launcher launcher = new Launcher(gxxSimulator);
        // A false return from start ends the process with exit status 1.
        if (!launcher.start(args))
            System.exit(1);
    }
}
