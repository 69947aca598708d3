/*
 * Represents the S9 credit-control answer, either decoded from a buffer or built from an S9CCR
 * whose CC-Request-Type and CC-Request-Number AVP objects it reuses. validate clears both fields,
 * runs the base validation, during which validateAvp records each AVP and rejects a second
 * occurrence, and then applies its own checks. A protocol error or permanent failure returns
 * early. Otherwise the answer needs a Session-Id, both AVPs, and a request type that is known and
 * not EVENT.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.cc.CreditControl;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class S9CCA extends Answer {

    /**
     * Both fields stay null until they are taken from the request or set by validateAvp; the
     * getters turn null into null and -1.
     */
    protected Avp ccRequestType;
    protected Avp ccRequestNumber;

    public S9CCA(final ByteBuffer bb, Connection c) { super(bb, c); }
    
    public S9CCA(final S9CCR req, final ResultCode rc) {
        super(req, rc);
        
        // The answer takes the request's own AVP objects, so it echoes their values; a request
        // missing either AVP gives an answer without it.
        ccRequestType = req.ccRequestType;
        if (ccRequestType != null) addAvp(ccRequestType);
        
        ccRequestNumber = req.ccRequestNumber;
        if (ccRequestNumber != null) addAvp(ccRequestNumber);

    }

    public final void validate() throws MessageException {
        // Resetting lets validate run more than once; otherwise validateAvp would still see the
        // earlier AVPs and report them as occurring too many times.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();
        ResultCode rc = getResultCode();
        // As in CCA, protocol errors and permanent failures skip the mandatory-AVP checks below.
        if (rc.isProtocolError() || rc.isPermanentFailure()) {
            return;
        }
        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        if (ccRequestType == null) {
           throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
        }
        if (ccRequestNumber == null) {
           throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
        }    
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        // valueOf gives null for a code with no RequestType constant, so an unknown type fails
        // here just as EVENT does.
        if (reqType == null || reqType == RequestType.EVENT) {
            throw AvpException.invalidAvpValue(ccRequestType);
        }
    }

    public final RequestType getCCRequestType() {
        return ccRequestType != null ? RequestType.valueOf(ccRequestType.getInt()) : null;
    }

    public final int getCCRequestNumber() {
        // -1 marks an absent AVP; otherwise the Unsigned32 value is narrowed to int.
        return ccRequestNumber != null ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }

    protected final void validateAvp(final Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Skipping vendor-specific AVPs keeps a vendor AVP with code 415 or 416 from being taken
        // for the standard one.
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

}
