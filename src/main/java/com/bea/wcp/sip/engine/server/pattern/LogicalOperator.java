/*
 * Inner node of the matching tree that keeps its children in a lazily created list. Until addChild
 * first runs, opeList is null, so countChildren reports 0, getChildren returns null and subclasses
 * must treat null as no children. A maxChildren of -1 means no limit.
 */
package com.bea.wcp.sip.engine.server.pattern;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipServletMessage;

public abstract class LogicalOperator implements Operator {
  
  protected List opeList;
  
  public LogicalOperator() {
    ;
  }
  
  public abstract int getOpeCode();
  
  public abstract String getOpeName();
  
  public boolean isLeaf() {
    return false;
  }
  
  public int maxChildren() {
    return -1;
  }
  
  public int countChildren() {
    return (opeList != null) ? opeList.size() : 0;
  }
  
  public Operator[] getChildren() {
    // Returns a new array built from the list, so writes to the array leave the list unchanged.
    return (opeList != null) ?
        (Operator[])opeList.toArray(new Operator[0]) : null;
  }
  
  public void clearChildren() {
    if (opeList != null)
      opeList.clear();
  }
  
  public void addChild(Operator ope) {
    if (opeList == null)
      opeList = new ArrayList(2);
    opeList.add(ope);
  }
  
  public abstract void validate() throws IllegalStateException;
  
  public abstract boolean isMatch(SipServletMessage msg);

}
