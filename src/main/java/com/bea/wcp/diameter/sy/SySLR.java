/*
 * Sy Spending-Limit-Request carrying one mandatory SL-Request-Type AVP. validateAvp records that
 * AVP as each AVP is checked. validate clears it first so super.validate repopulates it, then
 * requires the AVP, a session id and a value of 0 or 1.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Sy Spending Limit Request class
 */
public class SySLR extends Request {
    /**
     * slRequestType is mandatory AVP
     * Type of a spending-limit-request
     */
    protected Avp slRequestType;
	
	public SySLR(ByteBuffer bb, Connection c) {
		super(bb, c);
	}

    public SySLR(Node node, int appId, String sessionId) {
        super(node, SyFactory.SySLR, appId, sessionId);
    }
    
	@Override
	public final void validate() throws MessageException {
		// The field is cleared so that a repeated validate does not see the previous pass's AVP
		// and reject it as a duplicate.
		slRequestType = null;

		super.validate();
		if (slRequestType == null)
			throw AvpException.missingAvp(SyFactory.SL_REQUEST_TYPE);
		else if (getSessionId() == null)
			throw AvpException.missingAvp(Attribute.SESSION_ID);
		else {
			// valueOf returns null outside 0 and 1, so a value of 2 is reported as invalid.
			SLRequestType reqType = SLRequestType.valueOf(slRequestType.getInt());
			if( reqType == null )
				throw AvpException.invalidAvpValue(slRequestType);
		}
	}
	
    @Override
    protected final void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        // 2904: SL-Request-Type
        if (avp.getCode() == 2904) {
	        // A second AVP with code 2904 in one message is rejected.
	        if (slRequestType != null)
	            throw AvpException.avpOccursTooManyTimes(avp);
	        slRequestType = avp;
        }
    }

    /**
     * set SL-Request-Type
     * @param type
     */
    public final void setSLRequestType(SLRequestType type) {
    	// The existing AVP is reused, so calling the setter again never adds a second one.
    	if (slRequestType == null) {
    		slRequestType = new Avp(SyFactory.SL_REQUEST_TYPE,type);
    		addAvp(slRequestType);
    	} else {
			slRequestType.setValue(type);
		}
    }

    /**
     * get SL-Request-Type
     * @return SLRequestType
     */
    public final SLRequestType getSLRequestType() {
		// The result is null when the AVP is absent or its value has no matching constant.
		return slRequestType != null  
					? SLRequestType.valueOf(slRequestType.getInt()) : null;
	}   
}
