package com.bea.wcp.sip.management.descriptor.beans;

/**
 * One debug category of a server (element "debug-attribute"): its name and whether it is on.
 */
public interface ServerDebugAttributeBean extends WlssBean {
  public boolean getState();
  public void setState(boolean value);
  public boolean isStateSet();
}
