/*
 * Leaf that matches when the value resolved from the message contains the configured value as a
 * substring. It can ignore case by lowercasing both sides. A var that resolves to null never
 * matches.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

public class OpeContains extends ConditionOperator {
  
  public OpeContains() {
    super();
  }
  
  public OpeContains(String var, String value) {
    super(var, value);
  }
  
  public OpeContains(String var, String value, boolean ignoreCase) {
    super(var, value, ignoreCase);
  }
  
  public int getOpeCode() {
    return Operator.OPE_CONTAINS;
  }
  
  public String getOpeName() {
    return "contains";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    String target = getMessageVar(msg);
    if (target == null)
      return false;
    // value must be set here. An empty value matches any non-null target, because indexOf of an
    // empty string returns 0.
    if (ignoreCase)
      return (target.toLowerCase().indexOf(value.toLowerCase()) >= 0);
    else
      return (target.indexOf(value) >= 0);
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("contains[");
    sb.append(var);
    sb.append("]=[");
    sb.append(value);
    sb.append("]");
    return sb.toString();
  }

}
