/*
 * Gx credit-control request that carries a CC-Request-Type and a CC-Request-Number AVP in cached
 * fields. On the receive path, validate() clears the cache, lets the superclass validation run the
 * validateAvp hook to record each AVP once, and then requires the type, the session id and the
 * number. On the send path, the setters create each AVP on first use and update it in place
 * afterwards. GxClientSession stamps requests through these setters, and GxCCA copies the cached
 * AVPs into its answer.
 */
package com.bea.wcp.diameter.gx;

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

public class GxCCR extends Request {

    protected Avp ccRequestType;
    protected Avp ccRequestNumber;

    public GxCCR(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public GxCCR(Node node, int appId, String sessionId) {
        // Bound to the GXCCR command, so GxFactory's factory is the one used for this message's
        // code.
        super(node, GxFactory.GXCCR, appId, sessionId);
    }

    @Override
    public void validate() throws MessageException {
        // Reset so that only AVPs seen in this validation pass count and a repeated call does not
        // raise a false duplicate error.
        ccRequestType = null;
        ccRequestNumber = null;
        super.validate();

        // Checks run in this order, so a message lacking several items reports the missing
        // CC-Request-Type first.
        if (ccRequestType == null) {
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_TYPE);
        }
        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        if (ccRequestNumber == null) {
            throw AvpException.missingAvp(CreditControl.CC_REQUEST_NUMBER);
        }

        // valueOf returns null for an unknown value, and that case is rejected along with EVENT.
        RequestType reqType = RequestType.valueOf(ccRequestType.getInt());
        if (reqType == null || reqType == RequestType.EVENT) {
            throw AvpException.invalidAvpValue(ccRequestType);
        }
    }

    @Override
    protected void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        if (avp.isVendorSpecific()) {
            return;
        }
        switch (avp.getCode()) {
            // A repeated CC-Request-Number or CC-Request-Type makes validation fail with a
            // too-many-occurrences error.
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
        }
    }

    /**
     * The first call creates and adds the AVP, and later calls change its value, so the message
     * never holds two CC-Request-Type AVPs.
     */
    public void setCCRequestType(RequestType type) {
        if (ccRequestType == null) {
            ccRequestType = new Avp(CreditControl.CC_REQUEST_TYPE, type);
            addAvp(ccRequestType);
        } else {
            ccRequestType.setValue(type);
        }
    }

    public RequestType getCCRequestType() {
        return ccRequestType != null ? RequestType.valueOf(ccRequestType.getInt())
            : null;
    }

    /**
     * Same create-once pattern as setCCRequestType. Calling it twice, with 0 and then 1, leaves
     * one AVP holding 1.
     */
    public void setCCRequestNumber(int n) {
        if (ccRequestNumber == null) {
            ccRequestNumber = new Avp(CreditControl.CC_REQUEST_NUMBER, Integer.valueOf(n));
            addAvp(ccRequestNumber);
        } else {
            ccRequestNumber.setValue(n);
        }
    }

    /**
     * Returns -1 when no CC-Request-Number is present.
     */
    public int getCCRequestNumber() {
        return ccRequestNumber != null ? ccRequestNumber.getUnsigned32().intValue() : -1;
    }
}
