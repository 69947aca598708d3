package com.bea.wcp.sip;

import javax.servlet.sip.SipSession;

/**
 * Separate flags for transactions this session started and those started by proxied child
 * sessions.
 */
public interface WlssSipSession extends SipSession
{
  /*
   * Returns true if this UA or one of its proxied session has initiated a
   * transaction that will terminate the dialog.
   */
  public boolean isDialogTerminationInitiated();

  /*
   * Returns true if a child session has initiated a transaction that will
   * terminate the dialog.
   */
  public boolean isProxiedDialogTerminationInitiated();
}
