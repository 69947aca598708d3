/*
 * Conjunction node that matches only when every child matches. It checks children in insertion
 * order and stops at the first failure. With no list, or an empty one after clearChildren, it
 * matches every message. toString joins the children with && inside brackets.
 */
package com.bea.wcp.sip.engine.server.pattern;

import java.util.Iterator;

import javax.servlet.sip.SipServletMessage;

public class OpeAnd extends LogicalOperator {
  
  public OpeAnd() {
    super();
  }
  
  public int getOpeCode() {
    return Operator.OPE_AND;
  }
  
  public String getOpeName() {
    return "and";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    if (opeList == null)
      return true;
    Iterator iter = opeList.iterator();
    while(iter.hasNext()) {
      Operator ope = (Operator)iter.next();
      if (!ope.isMatch(msg))
        return false;
    }
    return true;
  }
  
  // toString
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    boolean isf = true;
    if (opeList != null)
    for(Iterator iter = opeList.iterator(); iter.hasNext();)
    {
      // isf marks the first child so the separator goes only between children, e.g. [a && b && c].
      if (isf)
        isf = false;
      else
        sb.append(" && ");
      sb.append(iter.next().toString());
    }
    sb.append("]");
    return sb.toString();
  }

}
