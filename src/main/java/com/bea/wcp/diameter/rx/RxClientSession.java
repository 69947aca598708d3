/*
 * Session type created by RxApplication; every constructor and both externalization methods only
 * delegate to Session, so it writes and reads no state of its own.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RxClientSession extends Session {
  public RxClientSession() {
  }

  public RxClientSession(final RxApplication app) {
    super(app);
  }

  public RxClientSession(RxApplication app, String id, Object entity) {
    super(app, id, entity);
  }

  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
  }

  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
  }
}
