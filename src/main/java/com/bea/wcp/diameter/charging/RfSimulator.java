package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.accounting.ACA;
import com.bea.wcp.diameter.accounting.ACR;
import com.bea.wcp.diameter.accounting.RecordType;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Simulates a Rf server application. 
 * The simulator keeps track of the record number and type for each session, so
 * messages will be validated. 
 */
public class RfSimulator extends Simulator  {

	/**
	 * The minimum acct interim interval.
	 */
	private int minInterval;

	/**
	 * Init parameter - the minimum acct interim interval.
	 */
	public static final String PARAM_MIN_INTERVAL= "min.interval";
	
	/**
	 * Rf server state, per session.
	 * The only state being captured is the current record number and type, to ensure messages are
	 * properly ordered. 
	 * Typically we would have to deal with the possibility of ACR messages being received out of order
	 * (due to network loss and retransmissions). However, a simulator has little need to deal
	 * with such situations.
	 */
	private static class RoServerSession extends ServerSession {

		/**
		 * -1 means no ACR has been accepted yet, so the first ACR may carry any record number.
		 */
		int recordNumber= -1;
		/**
		 * Null until the first ACR is accepted; validRecordType relies on this to allow only START
		 * or EVENT first.
		 */
		RecordType recordType;
		
		/**
		 * Required for externalization.
		 */
		public RoServerSession() {
		}
		
		/**
		 * Bundled with RfSimulator.
		 */
		public RoServerSession(RfSimulator app, String id) {
			super(app, id);
		}

		/* (non-Javadoc)
		 * @see com.bea.wcp.diameter.util.Simulator.ServerSession#rcvRequest(com.bea.wcp.diameter.Request)
		 */
		public void rcvRequest(Request req) throws DiameterException, IOException {
			// Non-ACR requests go to the default Simulator handling and leave the record state
			// untouched.
			if(!(req instanceof ACR)) {
				super.rcvRequest(req);
				return;
			}
			
			ACR acr= (ACR)req;
			RecordType type= acr.getAccountingRecordType();
			int n= acr.getAccountingRecordNumber();
			
			// Both checks run before the state update, so a rejected ACR leaves number and type
			// unchanged. Numbers must strictly increase: after 3, a 3 or 2 is rejected and a 5 is
			// accepted.
			if(!validRecordNumber(n)) {
				throw MessageException.unableToComply("Bad record number");
			}
			if(!validRecordType(type)) {
				throw MessageException.unableToComply("Bad record type");
			}
			recordNumber= n;
			recordType= type;
			
			ACA aca= (ACA)acr.createAnswer(ResultCode.SUCCESS);
			int interval= getAcctInterimInterval(acr);
			// The interval is only returned on START or INTERIM answers, and only when positive.
			if(interval > 0 && (type == RecordType.START || type == RecordType.INTERIM)) {
				aca.setAcctInterimInterval(interval);
			}
			aca.send();

			// STOP or EVENT ends the session, but only after the answer has been sent.
			if(type == RecordType.STOP || type == RecordType.EVENT) {
				terminate();
			}
		}
		
		private boolean validRecordNumber(int n) {
			return recordNumber == -1 || n > recordNumber;
		}
		
		/**
		 * Allowed order: START or EVENT first, then INTERIM or STOP only after START or INTERIM.
		 * An EVENT after START is rejected. A null type throws NullPointerException at the switch.
		 */
		private boolean validRecordType(RecordType type) {
			switch(type) {
			
			case EVENT:
			case START:
				return recordType == null;
				
			case INTERIM:
			case STOP:
				return recordType == RecordType.START || recordType == RecordType.INTERIM;
			
			}
			// Reached for any record type not listed above; such types are always rejected.
			return false;
		}
		
		/**
		 * Caps the client's requested interval at min.interval. A request of 600 with min.interval
		 * 300 gives 300. A request of 0, or min.interval unset (0), returns the request unchanged.
		 */
		private int getAcctInterimInterval(ACR acr) {
			RfSimulator app= (RfSimulator)getApplication();
			int interval= acr.getAcctInterimInterval();
			if(interval > 0 && app.minInterval > 0) {
				interval= Math.min(interval, app.minInterval);
			}
			return interval;
		}
	}

	/**
	 * Init parameters:
	 * <br><code>min.interval</code> Minimum acct interim interval.
	 */
	@Override
	public void init() {
		super.init();
		
		// The init parameter wins over a system property of the same name. If neither is set,
		// minInterval stays 0 and no cap applies. A non-numeric value throws
		// NumberFormatException.
		String s= getParameter(PARAM_MIN_INTERVAL);
		if(s == null) {
			s= System.getProperty(PARAM_MIN_INTERVAL);
		}
		if(s != null) {
			minInterval= Integer.parseInt(s);
		}
	}
	
	public ApplicationId getId() {
		return com.bea.wcp.diameter.charging.Charging.RF_APPLICATION_ID;
	}

	@Override
	public ServerSession createSession(String id) {
		return new RoServerSession(this, id);
	}

	public void dumpHistory(PrintWriter out) {
		// With history disabled, nothing is printed, not even the header lines.
		if(!historyEnabled()) {
			return;
		}
		
		out.println("=== Message History ===");
		List<Message> history= getHistory();
		// The history list is locked while it is iterated, so concurrent appends cannot break the
		// loop.
		synchronized(history) {
			for(Message msg : getHistory()) {
				if(msg instanceof ACR) {
					ACR acr= (ACR)msg;
					out.printf("ACR[id=%s,type=%s,num=%d]\n", 
							acr.getSessionId(), 
							acr.getAccountingRecordType(), 
							acr.getAccountingRecordNumber());
				} else if(msg instanceof ACA) {
					ACA aca= (ACA)msg;
					out.printf("ACA[id=%s,type=%s,num=%d]\n", 
							aca.getSessionId(), 
							aca.getAccountingRecordType(), 
							aca.getAccountingRecordNumber());
				} else {
					out.printf("%s[id=%s]\n", msg.getCommand().getName(), msg.getSessionId());
				}
			}
		}
		out.println("=======================");
	}

	/**
	 * @see RfSimulator#dumpHistory(PrintWriter)
	 */
	public void dumpHistory(OutputStream out) {
		// Autoflush makes each println and printf reach the stream immediately. The writer is
		// never closed, so the caller's stream stays open.
		dumpHistory(new PrintWriter(out, true));
	}
	
	/**
	 * Launches the simulator with the given arguments; exits with status 1 if it fails to start.
	 */
	public static void main(String[] args) {
		Launcher l= new Launcher(new RfSimulator());
		if(!l.start(args)) {
			System.exit(1);
		}
	}

}
