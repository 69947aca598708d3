/*
 * Base of a singly linked chain of header filters. Each filter transforms a request or response in
 * processMessage, then hands the result to nextFilter. The last filter's output returns back up
 * through the recursive filter calls. Links are joined with setNextFiter, and a filter whose
 * nextFilter is null ends the chain.
 */
package com.bea.wcp.sip.engine.server.messageheaderfilters;

import com.bea.wcp.sip.engine.server.FilterContext;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;

public abstract class MessageHeaderFilter {
  
  protected MessageHeaderFilter nextFilter = null;
  
  abstract protected SipServletRequestImpl processMessage(SipServletRequestImpl req, 
                                                 FilterContext context) throws Exception;
  
  abstract protected SipServletResponseImpl processMessage(SipServletResponseImpl res, 
      FilterContext context) throws Exception;
  

  public void setNextFiter(MessageHeaderFilter nextFilter) {
    this.nextFilter = nextFilter;
  }
  
  public MessageHeaderFilter getNextFilter() {
    return nextFilter;
  }
  
  public SipServletRequestImpl filter(SipServletRequestImpl req, FilterContext context) 
                                                                      throws Exception {
    // Each filter receives whatever message the previous filter returned, which need not be the
    // object the caller passed in.
    SipServletRequestImpl tmpReq = this.processMessage(req, context);
    if(nextFilter != null) {
      return nextFilter.filter(tmpReq, context);
    } else {
      return tmpReq;
    }
  }
  
  public SipServletResponseImpl filter(SipServletResponseImpl resp, FilterContext context) 
                                                              throws Exception {
    SipServletResponseImpl tmpResp = this.processMessage(resp, context);
    if(nextFilter != null) {
      return nextFilter.filter(tmpResp, context);
    } else {
      return tmpResp;
    }
  }

}
