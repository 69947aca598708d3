/*
 * Runs an S9 simulator that acts as server or client depending on isServer. Its static block runs
 * before any session or message exists, so the commands and AVP definitions are in place first.
 * createSession picks a server or a client session from the same flag. In client mode,
 * initialClientRequest builds its request through the session, sets both CC AVPs and sends it.
 * main enables message history, passes the arguments to a Launcher and exits with status 1 when
 * start fails.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;

public class S9Simulator extends Simulator {

    // Defines the commands with their factory, so received requests decode into their own classes,
    // and the AVPs, also when the simulator is loaded as a node's application.
    static { new S9Factory(); defineOptionalAttributes(); }

    public final ApplicationId getId() {
        return PCRFDefinitions.S9_APPLICATION_ID;
    }

    public final Session createSession(String sid) {
    	if ( isServer() ) {
    		return new S9SimulatorServerSession(this, sid);
    	} else {
    		return new S9SimulatorClientSession(this, sid);
    	}
    }

    protected final void initialClientRequest(Session session) throws IOException {
        // Each client session opens by sending an INITIAL S9CCR, number 0.
        S9CCR ccr = (S9CCR) session.createRequest(S9Factory.S9CCR);
        ccr.setCCRequestType(RequestType.INITIAL);
        ccr.setCCRequestNumber(0);
        ccr.send();
    }
    
    private static void defineOptionalAttributes() {
    	 // Codes 415 and 416 are the AVPs that S9CCR and S9CCA track; the Unsigned32 type here
    	 // matches the getUnsigned32 reads in their getters.
    	 Attribute.define(  416, "CC-Request-Type", Type.INTEGER32);
    	 Attribute.define(  415, "CC-Request-Number", Type.UNSIGNED32);
  
    	 Attribute.define(  443, "Subscription-Id", Type.GROUPED);
    	 Attribute.define(  450, "Subscription-Id-Type", Type.INTEGER32);
    	 Attribute.define(  444, "Subscription-Id-Data", Type.STRING);
    	 
    	 // The overloads with 10415 take a vendor id, so these AVPs are vendor-specific, and the
    	 // validateAvp switches in S9CCR and S9CCA skip them.
    	 Attribute.define( 1016, "QoS-Information", 10415, Type.GROUPED);
    	 Attribute.define(    8, "Framed-IP-Address", Type.STRING);
      
    	 Attribute.define( 1032, "RAT-Type", 10415, Type.INTEGER32);
      
    	 Attribute.define(2204, "Multiple-BBERF-Action", 10415, Type.INTEGER32);
    	 Attribute.define(2200, "Subsession-Decision-Info", 10415, Type.GROUPED);
    	 Attribute.define(2201, "Subsession-Enforcement-Info", 10415, Type.GROUPED);
    	 Attribute.define(2202, "Subsession-Id", 10415, Type.UNSIGNED32);
    	 Attribute.define(2203, "Subsession-Operation", 10415, Type.INTEGER32);
    }

    public static void main(String[] args) {
        S9Simulator s9Simulator = new S9Simulator();
        s9Simulator.setHistoryEnabled(true);
        Launcher launcher = new Launcher(s9Simulator);
        if (!launcher.start(args)) {
            System.exit(1);
        }
    }

}
