/*
 * Answers SUQ and requires a service rating unless the result code is a protocol error or a
 * permanent failure. When built from a request, it echoes that request's recorded service rating;
 * when parsed, validateAvp records the rating and validate checks its children.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SUS extends Answer {
  protected Avp serviceRating;

  public SUS(ByteBuffer message, Connection connection) {
    super(message, connection);
  }

  public SUS(SUQ req, ResultCode resultCode) {
    super(req, resultCode);
    // This is non-null only after the request was validated, because SUQ sets the field in
    // validateAvp alone; otherwise no AVP is added.
    serviceRating = req.serviceRating;
    if (serviceRating != null) {
      addAvp(serviceRating);
    }
  }

  public void validate() throws MessageException {
    // Cleared so that a repeated validate call does not count the existing rating as a duplicate.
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

  protected void validateAvp(Avp avp) throws AvpException {
    super.validateAvp(avp);

    if (avp.isVendorSpecific()) {
      return;
    }

    switch (avp.getCode()) {
      case 10004:
        if (serviceRating != null) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        serviceRating = avp;
        break;

      default:
        break;
    }
  }
}
