package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.cc.CCA;
import com.bea.wcp.diameter.cc.CCR;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Simulates a Ro server application. 
 * The simulator keeps track of the request number and type for each session, so
 * messages will be validated. 
 */
public class RoSimulator extends Simulator  {

	/**
	 * Ro server state, per session.
	 * The only state being captured is the current request number and type, to ensure messages are
	 * properly ordered. 
	 * Typically we would have to deal with the possibility of CCR messages being received out of order
	 * (due to network loss and retransmissions). However, a simulator has little need to deal
	 * with such situations.
	 */
	private static class RoServerSession extends ServerSession {

		/**
		 * -1 means no CCR has been accepted yet, so the first CCR may carry any request number.
		 */
		int requestNumber= -1;
		RequestType requestType;
		
		/**
		 * Required for externalization.
		 */
		public RoServerSession() {
		}
		
		/**
		 * Bundled with RoSimulator.
		 */
		public RoServerSession(RoSimulator app, String id) {
			super(app, id);
		}

		/* (non-Javadoc)
		 * @see com.bea.wcp.diameter.util.Simulator.ServerSession#rcvRequest(com.bea.wcp.diameter.Request)
		 */
		public void rcvRequest(Request req) throws DiameterException, IOException {
			// Non-CCR requests go to the default Simulator handling and leave the request state
			// untouched.
			if(!(req instanceof CCR)) {
				super.rcvRequest(req);
				return;
			}
			
			CCR ccr= (CCR)req;
			RequestType type= ccr.getCCRequestType();
			int n= ccr.getCCRequestNumber();
			
			// Both checks run before the state update, so a rejected CCR changes nothing. Numbers
			// must strictly increase: after 2, a 2 is rejected and a 3 is accepted.
			if(!validRequestNumber(n)) {
				throw MessageException.unableToComply("Bad request number");
			}
			if(!validRequestType(type)) {
				throw MessageException.unableToComply("Bad request type");
			}
			requestNumber= n;
			requestType= type;
			
			// Every accepted CCR gets SUCCESS. Unlike the Rf simulator, no interval is set on the
			// answer.
			ccr.createAnswer(ResultCode.SUCCESS).send();

			// TERMINATION or EVENT ends the session, but only after the answer has been sent.
			if(type == RequestType.TERMINATION || type == RequestType.EVENT) {
				terminate();
			}
		}
		
		/**
		 * Send an ASR to the client.
		 */
		public void sendASR() throws IOException {
			createRequest(Command.ASR).send();
		}
		
		private boolean validRequestNumber(int n) {
			return requestNumber == -1 || n > requestNumber;
		}
		
		/**
		 * Allowed order: INITIAL or EVENT first, then UPDATE or TERMINATION only after INITIAL or
		 * UPDATE. A null type throws NullPointerException at the switch.
		 */
		private boolean validRequestType(RequestType type) {
			switch(type) {
			
			case EVENT:
			case INITIAL:
				return requestType == null;
				
			case UPDATE:
			case TERMINATION:
				return requestType == RequestType.INITIAL || requestType == RequestType.UPDATE;
			
			}
			return false;
		}
	}

	public ApplicationId getId() {
		return com.bea.wcp.diameter.charging.Charging.RO_APPLICATION_ID;
	}

	@Override
	public ServerSession createSession(String id) {
		return new RoServerSession(this, id);
	}

	public void dumpHistory(PrintWriter out) {
		if(!historyEnabled()) {
			return;
		}
		
		out.println("=== Message History ===");
		List<Message> history= getHistory();
		// The history list is locked while it is iterated, so concurrent appends cannot break the
		// loop.
		synchronized(history) {
			for(Message msg : getHistory()) {
				if(msg instanceof CCR) {
					CCR ccr= (CCR)msg;
					out.printf("CCR[id=%s,type=%s,num=%d]\n", 
							ccr.getSessionId(), 
							ccr.getCCRequestType(), 
							ccr.getCCRequestNumber());
				} else if(msg instanceof CCA) {
					CCA cca= (CCA)msg;
					out.printf("CCA[id=%s,type=%s,num=%d]\n", 
							cca.getSessionId(), 
							cca.getCCRequestType(), 
							cca.getCCRequestNumber());
				} else {
					out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
				}
			}
		}
		out.println("=======================");
	}

	/**
	 * @see RoSimulator#dumpHistory(PrintWriter)
	 */
	public void dumpHistory(OutputStream out) {
		dumpHistory(new PrintWriter(out, true));
	}
	
	/**
	 * Launches the simulator with the given arguments; exits with status 1 if it fails to start.
	 */
	public static void main(String[] args) {
		Launcher l= new Launcher(new RoSimulator());
		if(!l.start(args)) {
			System.exit(1);
		}
	}

}
