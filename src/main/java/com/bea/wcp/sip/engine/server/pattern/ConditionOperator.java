/*
 * Leaf node of a message-matching expression tree. It holds a dotted variable path (var), a
 * comparison value and a case flag, and resolves the path against a SIP request or response to a
 * string that subclasses test. getMessageVar picks the request or response resolver by message
 * type. Those resolvers handle method, status, reason, From and To, and pass URI paths to
 * getURIVar, which dispatches on SipURI, TelURL or any other URI. A leaf takes no children: child
 * queries report none, and clearChildren and addChild throw.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.URI;

public abstract class ConditionOperator implements Operator {
  
  /**
   * Path such as request.from.uri.host; it must be set before matching, because the resolvers call
   * var.equals and var.startsWith on it directly.
   */
  protected String var;
  protected String value;
  protected boolean ignoreCase = false;
  
  public ConditionOperator() {
    ;
  }
  
  public ConditionOperator(String var) {
    this.var = var;
  }
  
  public ConditionOperator(String var, String value) {
    this.var = var;
    this.value = value;
  }
  
  public ConditionOperator(String var, String value, boolean ignoreCase) {
    this.var = var;
    this.value = value;
    this.ignoreCase = ignoreCase;
  }
  
  public abstract int getOpeCode();
  
  public abstract String getOpeName();
  
  public boolean isLeaf() {
    return true;
  }
  
  public int maxChildren() {
    return 0;
  }
  
  public int countChildren() {
    return 0;
  }
  
  /**
   * A leaf returns null here rather than an empty array.
   */
  public Operator[] getChildren() {
    return null;
  }
  
  public void clearChildren() {
    throw new IllegalStateException("illegal operation \"clearChildren\" for " + getOpeName());
  }
  
  public void addChild(Operator ope) {
    throw new IllegalStateException("illegal operation \"addChild\" for " + getOpeName());
  }
  
  public abstract void validate() throws IllegalStateException;
  
  public abstract boolean isMatch(SipServletMessage msg);
  
  public String getVar() {
    return var;
  }
  
  public void setVar(String var) {
    this.var = var;
  }
  
  public String getValue() {
    return value;
  }
  
  public void setValue(String value) {
    this.value = value;
  }
  
  public boolean isIgnoreCase() {
    return ignoreCase;
  }
  
  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }
  
  /**
   * Any message that is not a SipServletRequest is cast to SipServletResponse, and that cast is
   * outside the resolvers' try blocks.
   */
  public String getMessageVar(SipServletMessage msg) {
    if (msg instanceof SipServletRequest)
      return getRequestVar((SipServletRequest)msg);
    else
      return getResponseVar((SipServletResponse)msg);
  }
  
  public String getRequestVar(SipServletRequest req) {
    try {
      // URI paths are trimmed to start at uri before resolution, e.g. request.uri.port minus the
      // prefix request. gives uri.port.
      if (var.equals("request.method")) {
        return req.getMethod();
      } else if (var.startsWith("request.uri")) {
        return getURIVar(req.getRequestURI(), var.substring("request.".length()));
      } else if (var.startsWith("request.from")) {
        Address from = req.getFrom();
        // request.from.display-name yields the display name. Any request.from.uri path loses
        // request.from. (request.from.uri.host becomes uri.host). Every other var starting with
        // request.from, including plain request.from, returns the whole From address string.
        if (var.equals("request.from.display-name"))
          return from.getDisplayName();
        else if (var.startsWith("request.from.uri"))
          return getURIVar(from.getURI(), var.substring("request.from.".length()));
        else
          return from.toString();
      } else if (var.startsWith("request.to")) {
        Address to = req.getTo();
        // Same three-way split as From: display name, URI sub-path after stripping request.to., or
        // the whole To address text.
        if (var.equals("request.to.display-name"))
          return to.getDisplayName();
        else if (var.startsWith("request.to.uri"))
          return getURIVar(to.getURI(), var.substring("request.to.".length()));
        else
          return to.toString();
      } else {
        throw new IllegalArgumentException("unknown request var. var=[" +
          var + "], value=[" + value + "]");
      }
    } catch (ClassCastException ce) {
      // A ClassCastException raised while resolving is rethrown as a RuntimeException that names
      // the request's concrete class.
      throw new RuntimeException("req.class=[" + req.getClass().getName() + "]" , ce);
    }
  }
  
  public String getResponseVar(SipServletResponse resp) {
    try {
      if (var.equals("response.method")) {
        return resp.getMethod();
      } else if (var.equals("response.status")) {
        // Status is rendered as decimal text, e.g. 486 becomes "486", so conditions compare it as
        // a string.
        return String.valueOf(resp.getStatus());
      } else if (var.equals("response.reason")) {
        return resp.getReasonPhrase();
      } else if (var.startsWith("response.from")) {
        Address from = resp.getFrom();
        // Mirrors the request From handling, with the response.from. prefix stripped before URI
        // resolution.
        if (var.equals("response.from.display-name"))
          return from.getDisplayName();
        else if (var.startsWith("response.from.uri"))
          return getURIVar(from.getURI(), var.substring("response.from.".length()));
        else
          return from.toString();
      } else if (var.startsWith("response.to")) {
        Address to = resp.getTo();
        if (var.equals("response.to.display-name"))
          return to.getDisplayName();
        else if (var.startsWith("response.to.uri"))
          return getURIVar(to.getURI(), var.substring("response.to.".length()));
        else
          return to.toString();
      } else {
        throw new IllegalArgumentException("unknown response var. var=[" +
          var + "], value=[" + value + "]");
      }
    } catch (ClassCastException ce) {
      // Same rewrapping as for requests, naming the response's concrete class.
      throw new RuntimeException("resp.class=[" + resp.getClass().getName() + "]" , ce);
    }
  }
  
  /**
   * Every URI resolver expects uvar to begin with uri, as produced by the prefix stripping in the
   * request and response resolvers.
   */
  private static String getURIVar(URI uri, String uvar) {
    if (uri instanceof SipURI)
      return getSipURIVar((SipURI)uri, uvar);
    else if (uri instanceof TelURL)
      return getTelURLVar((TelURL)uri, uvar);
    else
      return getPlainURIVar(uri, uvar);
  }
  
  private static String getSipURIVar(SipURI uri, String uvar) {
    if (uvar.equals("uri")) {
      return uri.toString();
    } else if (uvar.equals("uri.scheme")) {
      return uri.getScheme();
    } else if (uvar.equals("uri.user")) {
      return uri.getUser();
    } else if (uvar.equals("uri.host")) {
      return uri.getHost();
    } else if (uvar.equals("uri.port")) {
      // getPort returns -1 when no port is set. That is reported as null, so exists fails and
      // equal or contains do not match; port 5060 gives "5060".
      return (uri.getPort() == -1) ? null : ("" + uri.getPort());
    } else if (uvar.equals("uri.tel")) {
      // A SIP URI has no telephone number to report, so uri.tel resolves to null.
      return null;
    } else if (uvar.startsWith("uri.param.")) {
      String pname = uvar.substring("uri.param.".length());
      return uri.getParameter(pname);
    } else {
      // Unknown sub-paths throw for SIP URIs, whereas TelURL and plain URIs return null for them.
      throw new IllegalArgumentException("unknown var. uvar=[" + uvar + "]");
    }
  }
  
  private static String getTelURLVar(TelURL uri, String uvar) {
    if (uvar.equals("uri")) {
      return uri.toString();
    } else if (uvar.equals("uri.scheme")) {
      return uri.getScheme();
    } else if (uvar.equals("uri.user")) {
      return null;
    } else if (uvar.equals("uri.host")) {
      return null;
    } else if (uvar.equals("uri.port")) {
      return null;
    } else if (uvar.equals("uri.tel")) {
      // Every hyphen is removed from the phone number, e.g. 555-0100 becomes 5550100, so values
      // are compared without separators.
      StringBuilder strBuff = new StringBuilder(uri.getPhoneNumber());
      int index = strBuff.indexOf("-");
      while(index != -1) {
        strBuff = strBuff.deleteCharAt(index);
        index = strBuff.indexOf("-");
      }
      return strBuff.toString();
    } else if (uvar.startsWith("uri.param.")) {
      String pname = uvar.substring("uri.param.".length());
      return uri.getParameter(pname);
    } else {
      return null;
    }
  }
  
  /**
   * A URI that is neither SIP nor tel supports only uri and uri.scheme; every other path resolves
   * to null.
   */
  private static String getPlainURIVar(URI uri, String uvar) {
    if (uvar.equals("uri")) {
      return uri.toString();
    } else if (uvar.equals("uri.scheme")) {
      return uri.getScheme();
    } else {
      return null;
    }
  }
}
