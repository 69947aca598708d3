/*
 * Represents the S9 credit-control request, either decoded from a buffer or built for a node under
 * the S9CCR command. Callers fill in the CC-Request-Type and CC-Request-Number through setters
 * that add each AVP on the first call and change its value in place on later calls. validate
 * resets both fields and runs the base validation, during which validateAvp records them and
 * rejects duplicates. It then requires both AVPs and a Session-Id, and rejects an unknown or EVENT
 * type. Unlike S9CCA, no result code excuses a request from these checks.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.cc.CreditControl;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class S9CCR extends Request {

    protected Avp ccRequestType;
    protected Avp ccRequestNumber;


    public S9CCR(final ByteBuffer bb, Connection c) { super(bb, c); }
    
    public S9CCR(Node node, int appId, String sessionId) {
        super(node, S9Factory.S9CCR, appId, sessionId);
    }
    
    public final void validate() throws MessageException {
        // Cleared so that revalidation does not count AVPs found by an earlier run as duplicates.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();
        if (ccRequestType == null) {
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
        }
        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        if (ccRequestNumber == null) {
           throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
        }    
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        // For example, a type value with no RequestType constant makes valueOf return null and
        // fails just like EVENT.
        if (reqType == null || reqType == RequestType.EVENT) {
            throw AvpException.invalidAvpValue(ccRequestType);
        }
    }

    protected final void validateAvp(final Avp avp) throws AvpException {
        super.validateAvp(avp);
        if (avp.isVendorSpecific()) {
            return;
        }
        switch (avp.getCode()) {
                
            case 415: // CC-Request-Number
                if (ccRequestNumber != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                ccRequestNumber = avp;
                break;
               
            case 416: // CC-Request-Type
                if (ccRequestType != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                ccRequestType = avp;
                break;
               
            default:
                break;
        }
    }

    /**
     * A second call keeps the single AVP already added and only overwrites its value, so the
     * message never carries two request types.
     */
    public final void setCCRequestType(RequestType type) {
        if (ccRequestType == null) {
            ccRequestType = new Avp(CreditControl.CC_REQUEST_TYPE, type);
            addAvp(ccRequestType);
            
        } else {
            ccRequestType.setValue(type);
        }
    }

    public final RequestType getCCRequestType() {
        return ccRequestType != null ? RequestType.valueOf(ccRequestType.getInt()) : null;
    }

    public final void setCCRequestNumber(int num) {
        if (ccRequestNumber == null) {
            // Stored as an Integer, and read back through getUnsigned32, which matches the
            // Unsigned32 type that S9Simulator defines for code 415.
            ccRequestNumber = new Avp(CreditControl.CC_REQUEST_NUMBER, Integer.valueOf(num));
            addAvp(ccRequestNumber);
            
        } else {
            ccRequestNumber.setValue(num);
        }
    }

    public final int getCCRequestNumber() {
        // Returns -1 when no number has been set or decoded.
        return ccRequestNumber != null ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }

}
