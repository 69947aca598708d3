package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

/**
 * Rx-AA-Request.
 *
 */
public class RxAAR extends Request {
  public RxAAR(final ByteBuffer message, final Connection connection) {
    super(message, connection);
  }

  /**
   * Constructor.
   * @param node the Node which will handle the request
   * @param appId
   * @param sessionId The session Id will be used to correlate all related request messages.
   */
  public RxAAR(Node node, int appId, String sessionId) {
    super(node, RxFactory.AAR, appId, sessionId);
    // Calls super because this class's own setApplicationId ignores every call. The id is fixed at
    // 16777236 with the flag true.
    super.setApplicationId(new ApplicationId(16777236, true));
  }

  /**
   * Ignores the argument, so the id set in the constructor always stays.
   */
  public void setApplicationId(ApplicationId id) {
    // do not allow setting application id
  }

  public void validate() throws MessageException {
    super.validate();
  }

  protected void validateAvp(final Avp avp) throws AvpException {
    super.validateAvp(avp);
  }
}
