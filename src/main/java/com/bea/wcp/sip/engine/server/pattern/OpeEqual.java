/*
 * Leaf that matches when the value resolved from the message equals the configured value, either
 * exactly or ignoring case. Both var and value must be set, otherwise isMatch throws
 * IllegalStateException. That check runs on every isMatch call, since validate does nothing. A var
 * that resolves to null simply fails to match.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

public class OpeEqual extends ConditionOperator {
  
  public OpeEqual() {
    super();
  }
  
  public OpeEqual(String var, String value) {
    super(var, value);
  }
  
  public OpeEqual(String var, String value, boolean ignoreCase) {
    super(var, value, ignoreCase);
  }
  
  public int getOpeCode() {
    return Operator.OPE_EQUAL;
  }
  
  public String getOpeName() {
    return "equal";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    if (var == null || value == null)
      throw new IllegalStateException("illegal setup. var=[" + var + "], value=[" + value + "]");
    String target = getMessageVar(msg);
    if (target == null)
      return false;
    if (ignoreCase)
      return target.equalsIgnoreCase(value);
    else
      return target.equals(value);
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("equal[");
    sb.append(var);
    sb.append("]=[");
    sb.append(value);
    sb.append("]");
    // The suffix marks case-insensitive comparison, e.g. equal[request.method]=[invite](ignore).
    if (ignoreCase)
      sb.append("(ignore)");
    return sb.toString();
  }

}
