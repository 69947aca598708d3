/*
 * Carries a message's initial local interface through an INIT-LOCAL-INTERFACE header. On incoming
 * messages it builds an InitialLocalInterfaceInfo from the message, stores it on the message and
 * strips the header. On outgoing messages it writes the stored info back as that header. Request
 * and response entry points both go through one shared process method, which returns the same
 * object it received.
 */
package com.bea.wcp.sip.engine.server.messageheaderfilters;

import com.bea.wcp.sip.engine.server.FilterContext;
import com.bea.wcp.sip.engine.server.InitialLocalInterfaceInfo;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class InitialLocalAddrHeaderFilter extends MessageHeaderFilter {

  private final static DebugCategory DEBUG = Debug.getCategory("wlss.Filters");

  protected SipServletRequestImpl processMessage(SipServletRequestImpl req,
      FilterContext context) throws Exception {
    // The cast holds because process returns the very message object it was given.
    return (SipServletRequestImpl) process(req, context);
  }

  protected SipServletResponseImpl processMessage(SipServletResponseImpl res, FilterContext context)
      throws Exception {
    return (SipServletResponseImpl) process(res, context);
  }
  
  private SipServletMessageImpl process(SipServletMessageImpl msg, FilterContext context)
      throws Exception {
    if (DEBUG.isEnabled()) {
      Debug.say("InitialLocalAddrHeaderFilter filter message: " + msg.summary());
    }
    SipServletMessageImpl tmpMsg = msg;

    if (context.isIncoming()) {
      InitialLocalInterfaceInfo appChainInfo = InitialLocalInterfaceInfo.getInstance(tmpMsg);
      tmpMsg.setInitLocalInterface(appChainInfo);
      // The header is removed only after getInstance(tmpMsg) and setInitLocalInterface have run,
      // so the header is still on the message during that call.
      tmpMsg.removeHeader("INIT-LOCAL-INTERFACE");
    } else {
      InitialLocalInterfaceInfo appChainInfo = tmpMsg.getInitLocalInterface();
      // Outgoing messages get the header only when info is attached and carries an initial local
      // address; otherwise the message passes through unchanged.
      if (appChainInfo != null && appChainInfo.getInitialLocalAddr() != null) {
        String appChainInfoStr = appChainInfo.toString();
        tmpMsg.addHeader("INIT-LOCAL-INTERFACE", appChainInfoStr);
      }
    }
    return tmpMsg;
  }

}
