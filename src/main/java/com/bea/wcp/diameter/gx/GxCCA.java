/*
 * Answer to a Gx credit-control request, built either by parsing a received buffer or from a
 * GxCCR, whose CC-Request-Type and CC-Request-Number AVPs it echoes. The two fields cache those
 * AVPs: the request-based constructor fills them directly, and when a message is validated the
 * validateAvp hook fills them as AVPs are checked. validate() then demands the session id and both
 * AVPs unless the result code is a protocol error or a permanent failure. The getters read the
 * cached AVPs.
 */
package com.bea.wcp.diameter.gx;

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

public class GxCCA extends Answer {

    protected Avp ccRequestType;
    protected Avp ccRequestNumber;

    public GxCCA(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public GxCCA(GxCCR req, ResultCode rc) {
        super(req, rc);
        // The request's own Avp objects are added, so the answer carries the same type and number;
        // an AVP missing from the request is simply left out.
        ccRequestType = req.ccRequestType;
        if (ccRequestType != null) {
            addAvp(ccRequestType);
        }
        ccRequestNumber = req.ccRequestNumber;
        if (ccRequestNumber != null) {
            addAvp(ccRequestNumber);
        }
    }

    @Override
    public void validate() throws MessageException {
        // Cleared before each pass so a second validate() does not find the previous pass's AVP
        // and report a false duplicate.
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

        // An unknown integer gives null from valueOf and is rejected together with EVENT, which
        // this Gx answer does not accept.
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        if (reqType == null || reqType == RequestType.EVENT) {
            throw AvpException.invalidAvpValue(ccRequestType);
        }
    }

    public RequestType getCCRequestType() {
        return ccRequestType != null ? RequestType.valueOf(ccRequestType.getInt())
            : null;
    }

    public int getCCRequestNumber() {
        // Returns -1 when the AVP is absent, so callers comparing against a sequence number never
        // match a missing value.
        return ccRequestNumber != null ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }

    @Override
    protected void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Vendor-specific AVPs are skipped because codes 415 and 416 identify these attributes
        // only in the base space.
        if (avp.isVendorSpecific()) {
            return;
        }
        switch (avp.getCode()) {
            case 415: // CC-Request-Number
                // A second CC-Request-Number in one message fails validation instead of silently
                // replacing the first.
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
        }
    }
}
