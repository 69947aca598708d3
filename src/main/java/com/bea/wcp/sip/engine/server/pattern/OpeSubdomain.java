/*
 * Tests whether a message variable, read through getMessageVar, equals the configured domain or is
 * one of its subdomains, and renders the condition as text.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

/**
 * Case-sensitive suffix test, so "sip.example.com" matches the value "example.com". No ignoreCase
 * constructor is offered.
 */
public class OpeSubdomain extends ConditionOperator {
  
  public OpeSubdomain() {
    super();
  }
  
  public OpeSubdomain(String var, String value) {
    super(var, value);
  }
  
  public int getOpeCode() {
    return Operator.OPE_SUBDOMAIN;
  }
  
  public String getOpeName() {
    return "subdomain-of";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    String target = getMessageVar(msg);
    // A missing variable never matches. Otherwise the suffix must start at a label boundary:
    // "badexample.com" ends with "example.com" but fails because the character before it is 'd',
    // not '.'. An exact match, or a value that starts with ".", passes.
    if (target == null)
      return false;
    else
      return target.endsWith(value) && (target.length() == value.length()
          || value.startsWith(".") || target.charAt(target.length() - value.length() - 1) == '.');
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("subdomain-of[");
    sb.append(var);
    sb.append("]=[");
    sb.append(value);
    sb.append("]");
    return sb.toString();
  }

}
