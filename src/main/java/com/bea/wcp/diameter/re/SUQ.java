/*
 * Models the ReConstants.SUQ request, whose non-vendor AVPs must include exactly one subscription
 * id, one service rating and one actual time. As AVPs are checked, validateAvp records each of
 * these by code and rejects a second occurrence. validate clears the records, runs the base
 * checks, demands all three, and checks the children of the first two through ReUtil. SUS copies
 * the recorded service rating into its answer.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class SUQ extends Request {
  protected Avp subscriptionId;
  protected Avp serviceRating;
  protected Avp actualTime;

  public SUQ(ByteBuffer message, Connection connection) {
    super(message, connection);
  }

  public SUQ(Node node, int appId, String sessionId) {
    super(node, ReConstants.SUQ, appId, sessionId);
  }

  /**
   * Clearing first keeps a repeated validate call from treating earlier AVPs as duplicates.
   */
  public void validate() throws MessageException {
    subscriptionId = null;
    serviceRating = null;
    actualTime = null;

    super.validate();

    if (subscriptionId == null) {
      throw AvpException.missingAvp(ReConstants.SUBSCRIPTION_ID);
    }
    if (subscriptionId != null) {
      ReUtil.validateSubscriptionId(subscriptionId);
    }
    if (serviceRating == null) {
      throw AvpException.missingAvp(ReConstants.SERVICE_RATING);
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

    // Vendor-specific AVPs are never recorded, even when their code matches a case below.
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
