/*
 * A callback that receives a ProxyBranchEvent when a proxy branch expires.
 */
package weblogic.javax.sip;

import java.util.EventListener;

@Deprecated
public abstract interface ProxyBranchListener extends EventListener {
  public abstract void branchExpired(ProxyBranchEvent event);
}
