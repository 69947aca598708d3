/*
 * Disjunction node that matches as soon as any child matches, checking children in insertion
 * order. With no children it matches nothing, the opposite default from the and node. toString
 * joins the children with || inside brackets.
 */
package com.bea.wcp.sip.engine.server.pattern;

import java.util.Iterator;

import javax.servlet.sip.SipServletMessage;

public class OpeOr extends LogicalOperator {
  
  public OpeOr() {
    super();
  }
  
  public int getOpeCode() {
    return Operator.OPE_OR;
  }
  
  public String getOpeName() {
    return "or";
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    // No list means there is no alternative that could match, so the result is false.
    if (opeList == null)
      return false;
    Iterator iter = opeList.iterator();
    while(iter.hasNext()) {
      Operator ope = (Operator)iter.next();
      if (ope.isMatch(msg))
        return true;
    }
    return false;
  }
  
  // toString
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    boolean isf = true;
    if (opeList != null)
    for(Iterator iter = opeList.iterator(); iter.hasNext();)
    {
      // isf suppresses the separator before the first child, e.g. [a || b].
      if (isf)
        isf = false;
      else
        sb.append(" || ");
      sb.append(iter.next().toString());
    }
    sb.append("]");
    return sb.toString();
  }

}
