/*
 * Credit-control answer, built either from received bytes or from a CCR whose request-type and
 * request-number AVPs it copies. The validate method clears the two cached AVP fields and then
 * calls super.validate. The checks that follow expect validateAvp to have recorded each AVP during
 * that call.
 */
package com.bea.wcp.diameter.cc;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class CCA extends Answer {

    private Avp ccRequestType;
    private Avp ccRequestNumber;

    public CCA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public CCA(CCR req, ResultCode rc) {
        super(req, rc);

        // The answer reuses the request's own Avp objects rather than new ones. This makes it echo
        // the request's type and number, and it leaves out any the request lacked.
        ccRequestType = req.ccRequestType;
        if (ccRequestType != null) {
            addAvp(ccRequestType);
        }
        ccRequestNumber = req.ccRequestNumber;
        if (ccRequestNumber != null) {
            addAvp(ccRequestNumber);
        }
    }

    public void validate() throws MessageException {
        // Reset so that a repeated validate does not see AVPs from an earlier pass and report them
        // as occurring too many times.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();

        ResultCode rc = getResultCode();
        // Protocol errors and permanent failures skip every check below, so such answers may lack
        // a session id, type or number.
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
        // valueOf gives null for any code outside 1 to 4 (for example 0 or 5), which is reported
        // as an invalid value.
        if (RequestType.valueOf(ccRequestType.getInt()) == null) {
            throw AvpException.invalidAvpValue(ccRequestType);
        }
    }

    protected void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);   

        // Vendor-specific AVPs are never matched against the credit-control codes below.
        if (avp.isVendorSpecific()) {
            return;
        }

        switch (avp.getCode()) {
                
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

    public RequestType getCCRequestType() {
        return ccRequestType != null ? 
            RequestType.valueOf(ccRequestType.getInt()) : null;
    }
    
    public int getCCRequestNumber() {
        // Gives -1 when no CC-Request-Number AVP was recorded.
        return ccRequestNumber != null ?
            ccRequestNumber.getUnsigned32().intValue() : -1;
    }

}
