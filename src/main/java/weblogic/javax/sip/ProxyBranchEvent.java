/*
 * Event that carries the ProxyBranch it concerns as its source, for delivery to
 * ProxyBranchListener.
 */
package weblogic.javax.sip;

import java.util.EventObject;

import javax.servlet.sip.ProxyBranch;

@Deprecated
public class ProxyBranchEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  public ProxyBranchEvent(ProxyBranch source) {
    // EventObject throws IllegalArgumentException on a null source.
    super(source);
  }

  public ProxyBranch getProxyBranch() {
    // The cast cannot fail because the constructor accepts only a ProxyBranch.
    return (ProxyBranch) getSource();
  }
}
