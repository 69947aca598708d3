/*
 * Models the ReConstants.TRQ request with the same rules as SUQ: one subscription id, one service
 * rating and one actual time among the non-vendor AVPs. validateAvp records them by code and
 * rejects repeats, and validate clears the records, runs the base checks, then demands and checks
 * them. TRS copies the recorded service rating into its answer.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class TRQ extends Request {
  protected Avp subscriptionId;
  protected Avp serviceRating;
  protected Avp actualTime;

  public TRQ(ByteBuffer message, Connection connection) {
    super(message, connection);
  }

  public TRQ(Node node, int appId, String sessionId) {
    super(node, ReConstants.TRQ, appId, sessionId);
  }

  /**
   * Clearing first keeps a repeated call from reporting duplicates.
   */
  public void validate() throws MessageException {
    subscriptionId = null;
    serviceRating = null;
    actualTime = null;

    super.validate();

    // Unlike in SUQ, both presence checks run before either ReUtil check, so a missing service
    // rating is reported ahead of an incomplete subscription id.
    if (subscriptionId == null) {
      throw AvpException.missingAvp(ReConstants.SUBSCRIPTION_ID);
    }
    if (serviceRating == null) {
      throw AvpException.missingAvp(ReConstants.SERVICE_RATING);
    }

    if (subscriptionId != null) {
      ReUtil.validateSubscriptionId(subscriptionId);
    }
    if (serviceRating != null) {
      ReUtil.validateServiceRating(serviceRating);
    }
    if (actualTime == null) {
      throw AvpException.missingAvp(ReConstants.ACTUAL_TIME);
    }
  }

  protected void validateAvp(Avp avp) throws AvpException {
    super.validateAvp(avp);

    if (avp.isVendorSpecific()) {
      return;
    }

    switch (avp.getCode()) {
      case 443:
        if (subscriptionId != null) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        subscriptionId = avp;
        break;

      case 10004:
        if (serviceRating != null) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        serviceRating = avp;
        break;

      case 10001:
        if (actualTime != null) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        actualTime = avp;
        break;

      default:
        break;
    }
  }
}
