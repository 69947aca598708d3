/*
 * Leaf that matches when its var resolves to a non-null value for the message, e.g. a URI port
 * that was set or a URI parameter that is present. It uses no comparison value or case flag.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

public class OpeExists extends ConditionOperator {
  
  public OpeExists() {
    super();
  }
  
  public OpeExists(String var) {
    super(var);
  }
  
  public int getOpeCode() {
    return Operator.OPE_EXISTS;
  }
  
  public String getOpeName() {
    return "exists";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    String target = getMessageVar(msg);
    return (target != null);
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("exists[");
    sb.append(var);
    sb.append("]");
    return sb.toString();
  }

}
