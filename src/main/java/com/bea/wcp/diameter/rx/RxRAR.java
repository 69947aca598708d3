package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Rx-RA-Request.
 *
 */
public class RxRAR extends Request {
  protected Avp specificAction;

  public RxRAR(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  /**
   * Constructor.
   * @param node the Node which will handle the request
   * @param appId
   * @param sessionId The session Id will be used to correlate all related request messages.
   */
  public RxRAR(Node node, int appId, String sessionId) {
    super(node, RxFactory.RAR, appId, sessionId);
    // Fixed application id set through super, since this class's override ignores callers.
    super.setApplicationId(new ApplicationId(16777236, true));
  }

  public void setApplicationId(ApplicationId id) {
    // do not allow setting application id
  }

  /**
   * Cleared so the duplicate check below starts fresh on each validation.
   */
  public void validate() throws MessageException {
    specificAction = null;

    super.validate();

    if (specificAction == null) {
      throw AvpException.missingAvp(PCRFDefinitions.SPECIFIC_ACTION);
    }
  }

  protected void validateAvp(final Avp avp) throws AvpException {
    super.validateAvp(avp);

    // Vendor-specific AVPs are skipped except code 513, which is tracked either way and must occur
    // exactly once.
    if (avp.isVendorSpecific() && avp.getCode() != 513) {
      return;
    }

    switch (avp.getCode()) {
      case 513:
        if (specificAction != null) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        specificAction = avp;
        break;

      default:
        break;
    }
  }
}
