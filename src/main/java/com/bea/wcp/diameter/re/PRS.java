package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class PRS extends Answer {
    protected Avp serviceRating;

    public PRS(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    /**
     * Reuses the request's Service-Rating AVP object, so the answer echoes it. If the request had
     * none, nothing is added and validate() fails unless the result is an error.
     */
    public PRS(PRQ request, ResultCode result) {
        super(request, result);
        this.serviceRating = request.serviceRating;
        if (this.serviceRating != null)
            addAvp(serviceRating);

    }

    @Override
    public final void validate() throws MessageException {
        // Reset so only a Service-Rating seen during super.validate() counts, not the one copied
        // from the request.
        serviceRating = null;
        super.validate();
        ResultCode rc = getResultCode();
        // As in CCA, protocol errors and permanent failures skip the mandatory-AVP checks below.
        if (rc.isProtocolError() || rc.isPermanentFailure()) {
            return;
        }
        if (serviceRating == null) {
            throw AvpException.missingAvp(ReConstants.SERVICE_RATING);
        }
        if (serviceRating != null) {
            ReUtil.validateServiceRating(serviceRating);
        }
    }

    @Override
    protected final void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Vendor-specific AVPs are not cached or counted.
        if (avp.isVendorSpecific()) {
            return;
        }

        switch (avp.getCode()) {
            case ReConstants.CODE_SERVICE_RATING:
                if (serviceRating != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                serviceRating = avp;
                break;
            default:
        }
    }
}
