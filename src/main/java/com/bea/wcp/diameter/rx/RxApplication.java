/*
 * Rx client application that reports the fixed PCRFDefinitions.RX_APPLICATION_ID and creates
 * RxClientSession objects bound to itself, with or without a given session id and entity.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

public class RxApplication extends ClientApplication {
  public static final ApplicationId ID = PCRFDefinitions.RX_APPLICATION_ID;

  public final ApplicationId getId() {
    return ID;
  }

  public final RxClientSession createSession() {
    return new RxClientSession(this);
  }

  public RxClientSession createSession(final String id, Object entity) {
    return new RxClientSession(this, id, entity);
  }
}
