/*
 * Credit-control request, parsed from received bytes or built for a session. Its setters create
 * each credit-control AVP on first use and update it in place afterwards. The validate method
 * resets the three cached AVPs and lets super.validate record them through validateAvp. It then
 * requires a session id, Service-Context-Id, a type with a known code, a number, and an
 * authentication application id.
 */
package com.bea.wcp.diameter.cc;

import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class CCR extends Request {
    
    private Avp serviceContextId;
    /**
     * Package-private so that the CCA constructor can copy these AVPs into its answer.
     */
    Avp ccRequestType;
    Avp ccRequestNumber;

    public CCR(ByteBuffer bb, Connection c)
    {
	super(bb, c);
    }

    public CCR(Node node, int appId, String sessionId)
    {
	super(node, CreditControl.CCR, appId, sessionId);
    }

    public void validate()
	throws MessageException
    {
	// Cleared first, or a second validate would see the AVPs from the first pass and report them
	// as duplicates.
	serviceContextId = null;
	ccRequestType = null;
	ccRequestNumber = null;
	super.validate();

	if (getSessionId() == null) {
	    throw AvpException.missingAvp(Attribute.SESSION_ID);
	}

	if (serviceContextId == null) {
	    throw AvpException.missingAvp(CreditControl.SERVICE_CONTEXT_ID);
	}
	if (ccRequestType == null) {
	    throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
	}
	if (ccRequestNumber == null) {
	    throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
	}
	if (RequestType.valueOf(ccRequestType.getInt()) == null) {
	    throw AvpException.invalidAvpValue(ccRequestType);
	}

	// An application id without the authentication flag is reported as a missing
	// Auth-Application-Id AVP.
	if (!getApplicationId().isAuthentication()) {
	    throw AvpException.missingAvp(Attribute.AUTH_APPLICATION_ID);
	}
    }

    protected void validateAvp(Avp avp)
	throws AvpException
    {
	super.validateAvp(avp);

	if (avp.isVendorSpecific()) {
	    return;
	}

	switch (avp.getCode()) {
	case CreditControl.CODE_SERVICE_CONTEXT_ID:
	    if (serviceContextId != null) {
		throw AvpException.avpOccursTooManyTimes(avp);
	    }
	    serviceContextId = avp;
	    break;
            
	case CreditControl.CODE_CC_REQUEST_TYPE:
	    if (ccRequestType != null) {
		throw AvpException.avpOccursTooManyTimes(avp);
	    }
	    ccRequestType = avp;
	    break;
            
	case CreditControl.CODE_CC_REQUEST_NUMBER:
	    if (ccRequestNumber != null) {
		throw AvpException.avpOccursTooManyTimes(avp);
	    }
	    ccRequestNumber = avp;
	    break;
	}
    }

    public void setServiceContextId(String id)
    {
	// The first call creates and adds the AVP, and later calls only change its value. The message
	// therefore never carries two copies. The two other setters follow the same pattern.
	if (serviceContextId == null) {
	    serviceContextId =
		new Avp(CreditControl.SERVICE_CONTEXT_ID, id);
	    addAvp(serviceContextId);
	} else {
	    serviceContextId.setValue(id);
	}
    }

    public String getServiceContextId()
    {
	return serviceContextId != null ?
	    serviceContextId.getString() : null;
    }


    public void setCCRequestType(RequestType type)
    {
	if (ccRequestType == null) {
	    ccRequestType = new Avp(CreditControl.CC_REQUEST_TYPE, type);
	    addAvp(ccRequestType);
	} else {
	    ccRequestType.setValue(type);
	}
    }

    public RequestType getCCRequestType()
    {
	// Null both when the AVP is absent and when its code is outside 1 to 4.
	return ccRequestType != null ? 
	    RequestType.valueOf(ccRequestType.getInt()) : null;
    }

    public void setCCRequestNumber(int n)
    {
	if (ccRequestNumber == null) {
	    ccRequestNumber = new Avp(CreditControl.CC_REQUEST_NUMBER, n);
	    addAvp(ccRequestNumber);
	} else {
	    ccRequestNumber.setValue(n);
	}
    }

    public int getCCRequestNumber()
    {
	// Gives -1 when no number has been set or parsed.
	return ccRequestNumber != null ?
	    ccRequestNumber.getUnsigned32().intValue() : -1;
    }
    
}
