/*
 * Runs an Rx simulator whose server sessions answer abort-session (code 274) and
 * session-termination (code 275) requests with SUCCESS, and hand any other code to the base
 * ServerSession. The casts in rcvRequest rely on the static block having loaded RxFactory before
 * any request arrives. createSession builds an RxServerSession for the given session id.
 * dumpHistory prints the recorded messages only when history is enabled. main enables history,
 * starts a Launcher with the command-line arguments and exits with status 1 when start fails.
 */
package com.bea.wcp.diameter.rx;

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
import java.util.List;

public class RxSimulator extends Simulator {

    // Defines the commands with their factory, so received requests decode into their own classes.
    static { new RxFactory(); }

    public final ApplicationId getId() {
        return PCRFDefinitions.RX_APPLICATION_ID;
    }

    // Server Session
    // =================
    public final ServerSession createSession(String sid) {
		// Every session this simulator creates is an RxServerSession, whatever role the simulator
		// runs in.
		return new RxServerSession(this, sid);
	}

    
    
    // Server Session
    // =================
    private static class RxServerSession extends ServerSession {
        
        public RxServerSession() {}

        public RxServerSession(Simulator app, String sid) {
            super(app, sid);
        }
        
        public void rcvRequest(final Request req) throws DiameterException, IOException {
            switch (req.getCode()) {
                case 274: { // ASR
                    // The cast holds only if the factory decoded code 274 into an RxASR; any other
                    // class for that code raises ClassCastException here.
                    RxASR asr = (RxASR)req;
                    asr.createAnswer(ResultCode.SUCCESS).send();
                    break;
                }

                case 275: { // STR
                    RxSTR str = (RxSTR)req;
                    str.createAnswer(ResultCode.SUCCESS).send();
                    break;
                }

               default: {
                   super.rcvRequest(req);
                   return;
               }
            }
        }



    }// end of RxServerSession



    
    // Utilities
    // =============
    
    public final void dumpHistory(PrintWriter out) {
        if (!historyEnabled()) {
            return;
        }
        out.println("=== Message History ===");
        List<Message> history = getHistory();
        // Locks the history list so the loop doesn't interleave with other code that synchronizes
        // on the same list.
        synchronized (history)  {
            for (Message msg: getHistory()) {
                // Prints one line per message; for example, a command named X in session s1 prints
                // as X[id=s1].
                out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
            }
        }
        out.println("=======================");
    }
    
    public final void dumpHistory(OutputStream out) {
        // The writer flushes on each println and printf, and it is never closed, so the caller's
        // stream stays open.
        dumpHistory (new PrintWriter(out, true));
    }

    public static void main(String[] args) {
        RxSimulator reSim = new RxSimulator();
        reSim.setHistoryEnabled(true);
        Launcher launcher = new Launcher(reSim);
        reSim.setHistoryEnabled(true);
        if (!launcher.start(args)) {
            System.exit(1);
        }
    }
   
    
}
