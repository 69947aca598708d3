/*
 * Represents the Gxx Credit-Control-Answer, either decoded from a received buffer or built as the
 * reply to a GxxCCR. The send constructor echoes the request's CC-Request-Type and
 * CC-Request-Number AVPs into the answer. validate clears both fields and relies on super.validate
 * calling validateAvp for each AVP to fill them again. It then checks them only when the result
 * code is neither a protocol error nor a permanent failure.
 */
package com.bea.wcp.diameter.gxx;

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

/**
 * The <b>GxxCCA</b> class extends the com.bea.wcp.diameter.Answer class
 * to provide the interface for the Gxx Credit-Control-Answer message.
 */
public class GxxCCA extends Answer {
    protected Avp ccRequestType;
    protected Avp ccRequestNumber;

    /**
     * Both AVP fields stay null until validate runs, so until then the getters return null and -1.
     */
    public GxxCCA(ByteBuffer bb, Connection c) { // Receive
        super(bb, c);
    }

    public GxxCCA(GxxCCR req, ResultCode rc) { // Send
        super(req, rc);
        // Takes the request's AVP references, so the answer carries the same type and number; if
        // the request lacked either one, the answer omits it.
        ccRequestType = req.ccRequestType;
        if (ccRequestType != null)
            this.addAvp(ccRequestType);
        ccRequestNumber = req.ccRequestNumber;
        if (ccRequestNumber != null)
            this.addAvp(ccRequestNumber);
    }

    @Override
    public final void validate() throws MessageException {
        // Resetting first stops a repeated validate, or AVPs set by the send constructor, from
        // looking like duplicates to validateAvp.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();
        ResultCode rc = getResultCode();
        // As in CCA, protocol errors and permanent failures skip the mandatory-AVP checks below.
        if (rc.isProtocolError() || rc.isPermanentFailure())
            return;
        if (getSessionId() == null)
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        if (ccRequestType == null)
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
        if (ccRequestNumber == null)
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
        // Unknown integers map to null and are rejected, as is EVENT, so only session-based
        // request types pass.
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        if (reqType == null || reqType == RequestType.EVENT)
            throw AvpException.invalidAvpValue(ccRequestType);
    }

    public final RequestType getCCRequestType() {
        return (ccRequestType != null) ? RequestType.valueOf(ccRequestType.getInt()) : null;
    }

    public final int getCCRequestNumber() {
        // Returns -1 when the AVP is absent; an unsigned value of 4294967295 also yields -1
        // through intValue.
        return (ccRequestNumber != null) ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }

    @Override
    protected final void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Vendor-specific AVPs never fill these fields, even when their code is 415 or 416.
        if (avp.isVendorSpecific())
            return;
        // Any other base AVP code is accepted here without being tracked.
        switch (avp.getCode()) {
        case 416: // CC-Request-Type
            if (ccRequestType != null)
                throw AvpException.avpOccursTooManyTimes(avp);
            ccRequestType = avp;
            break;
        case 415: // CC-Request-Number
            if (ccRequestNumber != null)
                throw AvpException.avpOccursTooManyTimes(avp);
            ccRequestNumber = avp;
            break;
        }
    }
}
