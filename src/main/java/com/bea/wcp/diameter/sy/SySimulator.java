package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.util.Launcher;
import com.bea.wcp.diameter.util.Simulator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Simulator of the Sy server side.
 */
public class SySimulator extends Simulator {

	// Constructing SyFactory runs its static definitions, so the Sy commands and SL-Request-Type
	// exist before any message is decoded; the AVPs too, also when loaded as a node's application.
	static { new SyFactory(); defineOptionalAttributes(); }
	
	/**
	 * @return Application Id
	 */
	@Override
	public final ApplicationId getId()
	{
		return PCRFDefinitions.SY_APPLICATION_ID;
	}
	
	/**
	 * @param id of session
	 * @return ServerSession
	 *
	 */
	@Override
	public final ServerSession createSession( String id )
	{
		return new SyServerSession(this, id);
	}
	
	/**
	 * SyServerSession extends Simulator.ServerSession
	 *
	 */
	private static class SyServerSession extends ServerSession
	{
		/** Constructor **/
		public SyServerSession()
		{
			super();
		}
		
		/**
		 * Constructor to pass-in parent and id
		 * @param app SySimulator
		 * @param id String
		 */
		public SyServerSession( SySimulator app, String id )
		{
			super(app, id);
		}
		
		/**
		 * Create corresponding answer according to request type and send to client.
		 * @param req Request
		 * @throws DiameterException DiameterException
		 * @throws IOException IOException
		 */
		@Override
		public void rcvRequest( Request req )
			throws DiameterException, IOException
		{
			// Anything other than an SLR or SNR, STR included, is left to the base server session.
			if( !((req instanceof SySLR)||(req instanceof SySNR)) )
			{
				super.rcvRequest(req);
				return;
			}

			// The casts below match the instanceof test because the factory builds SySLR only for
			// CODE_SLR and SySNR only for CODE_SNR.
			switch ( req.getCode() ) {
			case SyFactory.CODE_SLR: {
				SySLR slr = (SySLR) req;
				// Null when the AVP is missing or out of range; validRequestType then fails, and
				// the request gets an unable-to-comply error instead of a success answer.
				SLRequestType type = slr.getSLRequestType();
				if(validRequestType(type))
					slr.createAnswer(ResultCode.SUCCESS).send();
				else
					throw MessageException.unableToComply("Bad request type");
				}
				break;
			case SyFactory.CODE_SNR: {	
				SySNR snr = (SySNR) req;
				snr.createAnswer(ResultCode.SUCCESS).send();
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * In Sy, valid request type is 0 or 1
		 * @param type SLRequestType for Sy
		 * @return boolean
		 */
		private boolean validRequestType(SLRequestType type) {
			// Null fails this test too, which is how missing or out-of-range values arrive here.
			if (type == SLRequestType.INITIAL_REQUEST ||
				type == SLRequestType.INTERMEDIATE_REQUEST)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Show message history details
	 * @param out PrintWriter
	 */
	public void dumpHistory( PrintWriter out )
	{
        // Nothing, not even the header, is printed while history is off.
        if (!historyEnabled())
        	return;
        
        out.println("=== message history ===");
        List<Message> history = getHistory();
        // The list's lock is held for the whole loop, so writers that lock the same list wait
        // until the dump ends.
        synchronized( history )
        {
        	for( Message msg : getHistory() )
	        {
	    	    if( msg instanceof SySLR )
	    	    {
	    	    	SySLR slr = (SySLR)msg;
	    	    	out.printf("SLR[id = %s, type = %s]",
	    	    			slr.getSessionId(),
	    	    			slr.getSLRequestType() );
	    	    }
	    	    else if( msg instanceof SySLA )
	    	    {
	    	    	SySLA sla = (SySLA)msg;
	    	    	out.printf("SLA[id = %s]",
	    	    			sla.getSessionId() );
	    	    }
	    	   
	    	    else if( msg instanceof SySNR )
	    	    {
	    	    	SySNR snr = (SySNR)msg;
	    	    	out.printf("SNR[id = %s]",
	    	    			snr.getSessionId() );
	    	    }
	    	    else if( msg instanceof SySNA )
	    	    {
	    	    	SySNA sna = (SySNA)msg;
	    	    	out.printf("SNA[id = %s]",
	    	    			sna.getSessionId() );
	    	    }
	    	    
	    	    else
	    	    {
	    	    	out.printf("%s[id = %s]", msg.getCommand().getName(), msg.getSessionId() );
	    	    }
	    	    out.println();
	        }
        }
        out.println("===end message history ===");
	}
	
	/**
	 * Display message details
	 * @param out
	 */
	public void dumpHistory(OutputStream out)
	{
		// Autoflush is on, so each println and printf reaches the stream immediately; the wrapper
		// is not closed, which leaves out open.
		dumpHistory(new PrintWriter(out, true));
	}
	
	/**
	 * Define optional AVP for simulator
	 */
	private static void defineOptionalAttributes() {
		
        // Registers names and types for these AVP codes; the class's static block calls this.
        com.bea.wcp.diameter.Attribute.define(2901, "Policy-Counter-Identifier", Type.STRING);
        com.bea.wcp.diameter.Attribute.define(2902, "Policy-Counter-Status", Type.STRING);
        com.bea.wcp.diameter.Attribute.define(2903, "Policy-Counter-Status-Report", Type.GROUPED);
        
        com.bea.wcp.diameter.Attribute.define(443, "Subscription-Id", Type.GROUPED);
        com.bea.wcp.diameter.Attribute.define(450, "Subscription-Id-Type", Type.INTEGER32);
        com.bea.wcp.diameter.Attribute.define(444, "Subscription-Id-Data", Type.STRING);

	}
	
	public static void main( String [] args )
	{
		SySimulator sySimulator = new SySimulator();
        // History has to be on, or dumpHistory prints nothing.
        sySimulator.setHistoryEnabled(true);
        Launcher launcher = new Launcher(sySimulator);

        // Exit status 1 when the launcher cannot start with the given arguments.
        if (!launcher.start(args))
            System.exit(1);
	}	
}
