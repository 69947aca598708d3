package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Sy Session Termination Request (STR) class
 *
 */
public class SySTR  extends Request {
	
	Avp terminationCause;
	
	/**
	 * Constructor of ByteBuffer and Connection
	 * @param bb ByteBuffer
	 * @param c Connection
	 */
	public SySTR(ByteBuffer bb, Connection c) {
		super(bb, c);
	}
	
	/**
	 * Constructor of Node, Application Id and Session Id
	 * @param node Node
	 * @param appId int
	 * @param sessionId String
	 */
	public SySTR (Node node, int appId, String sessionId) {
		super(node, Command.STR, appId, sessionId);
		terminationCause = null;
		// STR is the base command, so the Sy application id is set through super. The overridden
		// setApplicationId ignores every later call, which keeps this value.
		super.setApplicationId(new ApplicationId(16777302, true));
	}
	
	/**
	 * Override setApplicationId method.
	 * In Sy, AppId is 16777302 in the STR/STA message
	 */
	@Override
	public void setApplicationId(ApplicationId id) {
		//cannot change applicationId, do nothing
	}
	
	/**
	 * validate mandatory AVPs
	 */
	@Override
	public void validate() throws MessageException {
		// Termination-Cause is picked up again from the message AVPs during validation.
		terminationCause = null;
		super.validate();

		if (terminationCause == null)
			throw AvpException.missingAvp(Attribute.TERMINATION_CAUSE);
	}
	
	public final int getTerminationCause()
	{
		// Requires Termination-Cause to have been set or seen during validation; otherwise
		// terminationCause is null.
		return terminationCause.getInt();
	}
	
	public final void setTerminationCause( int termCauseVal )
	{
		if (terminationCause == null)
		{
			terminationCause = new Avp(Attribute.TERMINATION_CAUSE, Integer.valueOf(termCauseVal));
			addAvp(terminationCause);
		}
		else
		{
			terminationCause.setValue(termCauseVal);
		}
	}
	
	@Override
	protected void validateAvp(Avp avp) throws AvpException
	{
		super.validateAvp(avp);

		// Vendor-specific AVPs are skipped, so a vendor AVP with code 295 is never taken for
		// Termination-Cause.
		if (avp.isVendorSpecific())
			return; // not validate vendor specific attribute here
		
		switch(avp.getCode())
		{
		case 295: // Termination-Cause
		{
			// A second Termination-Cause in one message is rejected.
			if( terminationCause != null )
				throw AvpException.avpOccursTooManyTimes(avp);
			else
				terminationCause = avp;
			break;
		}
		default:
			break;
		}
	}
}
