/*
 * Contract shared by every node of the message-matching tree: an opcode and name, child management
 * for logical nodes, validation, and matching against a SIP message. OperatorParser maps element
 * names to the opcodes.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.SipServletMessage;

public interface Operator {
  
  /**
   * Logical node codes are 1 to 3, and leaf condition codes start at 101.
   */
  public static final int OPE_AND = 1;
  public static final int OPE_OR = 2;
  public static final int OPE_NOT = 3;
  public static final int OPE_EQUAL = 101;
  public static final int OPE_EXISTS = 102;
  public static final int OPE_CONTAINS = 103;
  /**
   * Code used for the subdomain-of element.
   */
  public static final int OPE_SUBDOMAIN = 104;
  
  public abstract int getOpeCode();
  
  public abstract String getOpeName();
  
  public boolean isLeaf();
  
  /**
   * -1 means unbounded (and, or), 1 is used by not, and 0 by condition leaves.
   */
  public int maxChildren();
  
  public int countChildren();
  
  public Operator[] getChildren();
  
  public void clearChildren();
  
  public void addChild(Operator ope);
  
  public abstract void validate() throws IllegalStateException;
  
  public abstract boolean isMatch(SipServletMessage msg);

}
