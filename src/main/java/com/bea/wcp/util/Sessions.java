/*
 * Lets callers run a WlssAction against an entry chosen by a string key, and ask whether that key
 * holds a lock.
 */
package com.bea.wcp.util;

import com.bea.wcp.sip.WlssAction;

public interface Sessions {
  public abstract Object doAction(String key,
      WlssAction action) throws Exception;

  public abstract boolean hasLock(String key);
}
