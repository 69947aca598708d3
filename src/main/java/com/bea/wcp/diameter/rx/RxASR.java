/*
 * Builds and checks an Rx abort-session request that must carry an abort-cause AVP. The node
 * constructor fixes the application id, and the overridden setApplicationId ignores any later
 * change. setAbortCause creates and adds the AVP once and afterwards updates it in place, while
 * validateAvp records a received one under code 500.
 */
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
 * Rx-AS-Request.
 *
 */
public class RxASR extends Request {
  Avp abortCause;

  public RxASR(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  /**
   * Constructor.
   * @param node the Node which will handle the request
   * @param appId
   * @param sessionId The session Id will be used to correlate all related request messages.
   */
  public RxASR(Node node, int appId, String sessionId) {
    super(node, RxFactory.ASR, appId, sessionId);
    // super is called directly because this class's own setApplicationId does nothing.
    super.setApplicationId(new ApplicationId(16777236, true));
  }

  public void setApplicationId(ApplicationId id) {
    // do not allow setting application id
  }

  /**
   * Requires abortCause to be set first, by setAbortCause or by validation, since getInt is called
   * on it directly.
   */
  public final int getAbortCause() {
    return abortCause.getInt();
  }

  public final void setAbortCause(int abortCauseVal) {
    if (abortCause == null) {
      abortCause = new Avp(PCRFDefinitions.ABORT_CAUSE, Integer.valueOf(abortCauseVal));
      addAvp(abortCause);
    } else {
      abortCause.setValue(abortCauseVal);
    }
  }

  public void validate() throws MessageException {
    super.validate();
    if (abortCause == null) {
      throw AvpException.missingAvp(PCRFDefinitions.ABORT_CAUSE);
    }
  }

  protected void validateAvp(final Avp avp) throws AvpException {
    super.validateAvp(avp);

    switch (avp.getCode()) {
      case 500:
        // The identity test lets validation pass over the AVP that setAbortCause already stored,
        // while a second distinct code-500 AVP is rejected.
        if (abortCause != null && abortCause != avp) {
          throw AvpException.avpOccursTooManyTimes(avp);
        }
        abortCause = avp;
        break;

      default:
        break;
    }
  }
}
