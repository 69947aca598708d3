/*
 * Represents the Gxx Credit-Control-Request, either decoded from a buffer or built for sending
 * under the GXXCCR command. The setters create each AVP on first use and append it, and later
 * calls change its value in place, so a built request holds at most one of each. validate clears
 * the fields, lets super.validate repopulate them through validateAvp, and then requires
 * CC-Request-Type, Session-Id and CC-Request-Number with a non-EVENT type. Unlike the answer, no
 * result code can skip these checks.
 */
package com.bea.wcp.diameter.gxx;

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

/**
 * The <b>GxxCCR</b> class extends the com.bea.wcp.diameter.Request class
 * to provide the interface for the Gxx Credit-Control-Request message.
 */
public class GxxCCR extends Request {
    protected Avp ccRequestType;
    protected Avp ccRequestNumber;

    public GxxCCR(ByteBuffer bb, Connection c) { // Receive
        super(bb, c);
    }

    /**
     * Referencing GxxFactory.GXXCCR initializes GxxFactory, so the command exists before the
     * superclass uses it.
     */
    public GxxCCR(Node node, int appId, String sessionId) { // Send
        super(node, GxxFactory.GXXCCR, appId, sessionId);
    }

    @Override
    public final void validate() throws MessageException {
        // Cleared so a second validate call, or AVPs added by the setters, are not counted as
        // duplicates.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();
        // Checked before Session-Id, so a request missing both reports CC-Request-Type.
        if (ccRequestType == null)
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
        if (getSessionId() == null)
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        if (ccRequestNumber == null)
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
        // An unknown value gives null and is rejected together with EVENT.
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        if (reqType == null || reqType == RequestType.EVENT)
            throw AvpException.invalidAvpValue(ccRequestType);
    }

    @Override
    protected final void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        if (avp.isVendorSpecific())
            return;
        switch (avp.getCode()) {
        case 415: // CC-Request-Number
            if (ccRequestNumber != null)
                throw AvpException.avpOccursTooManyTimes(avp);
            ccRequestNumber = avp;
            break;
        case 416: // CC-Request-Type
            if (ccRequestType != null)
                throw AvpException.avpOccursTooManyTimes(avp);
            ccRequestType = avp;
            break;
        }
    }

    public final void setCCRequestType(RequestType type) {
        // Updating the existing AVP instead of adding a second one keeps validateAvp from
        // rejecting the message for a repeated code.
        if (ccRequestType == null) {
            ccRequestType = new Avp(CreditControl.CC_REQUEST_TYPE, type);
            this.addAvp(ccRequestType);
        } else
            ccRequestType.setValue(type);
    }

    public final RequestType getCCRequestType() {
        return (ccRequestType != null) ? RequestType.valueOf(ccRequestType.getInt()) : null;
    }

    public final void setCCRequestNumber(int n) {
        if (ccRequestNumber == null) {
            // Stored as a boxed Integer but read back by getCCRequestNumber through
            // getUnsigned32().intValue().
            ccRequestNumber = new Avp(CreditControl.CC_REQUEST_NUMBER, Integer.valueOf(n));
            this.addAvp(ccRequestNumber);
        } else
            ccRequestNumber.setValue(n);
    }

    public final int getCCRequestNumber() {
        // Returns -1 when no number has been set or decoded.
        return (ccRequestNumber != null) ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }
}
