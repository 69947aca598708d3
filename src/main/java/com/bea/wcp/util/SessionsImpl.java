package com.bea.wcp.util;

import com.bea.wcp.sip.WlssAction;
import com.bea.wcp.sip.engine.SipSessionsUtilImpl;
import com.bea.wcp.sip.engine.server.CanaryContext;

/**
 * The application's access to its sessions by key: work done with a session's call state locked.
 */
public final class SessionsImpl implements Sessions {

  private final SipSessionsUtilImpl util;

  public SessionsImpl(CanaryContext context) {
    this.util = new SipSessionsUtilImpl(context);
  }

  public Object doAction(String key, WlssAction action) throws Exception {
    return util.doAction(key, action);
  }

  public boolean hasLock(String key) {
    return util.hasLock(key);
  }
}
