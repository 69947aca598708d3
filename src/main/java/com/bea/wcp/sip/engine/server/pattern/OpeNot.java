/*
 * Negation node with at most one child, held both in ope and in a one-slot array that getChildren
 * returns directly. It does not use the inherited list. addChild rejects a second child until
 * clearChildren resets both fields. isMatch and toString dereference the child, so one must be
 * added first.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

public class OpeNot extends LogicalOperator {
  
  private Operator ope;
  /**
   * One-slot array kept in step with ope, so getChildren returns it without building a new array.
   */
  private Operator[] opes = new Operator[1];
  
  public OpeNot() {
    super();
  }
  
  public int getOpeCode() {
    return Operator.OPE_NOT;
  }
  
  public String getOpeName() {
    return "not";
  }
  
  public int maxChildren() {
    return 1;
  }
  
  public int countChildren() {
    return (ope != null) ? 1 : 0;
  }
  
  public Operator[] getChildren() {
    return (ope != null) ?  opes : null;
  }
  
  public void clearChildren() {
    ope = null;
    opes[0] = null;
  }
  
  public void addChild(Operator ope) {
    // A second addChild throws even if the first child was null-free; only clearChildren frees the
    // slot.
    if (this.ope != null)
      throw new IllegalStateException("target operation is already set.");
    this.ope = ope;
    opes[0] = ope;
  }
  
  public void validate() throws IllegalStateException {
  }
  
  public boolean isMatch(SipServletMessage msg) {
    return !(ope.isMatch(msg));
  }
  
  // toString
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[! ");
    sb.append(ope.toString());
    sb.append("]");
    return sb.toString();
  }

}
