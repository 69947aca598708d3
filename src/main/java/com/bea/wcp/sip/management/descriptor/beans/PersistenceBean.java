package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Persistence of call state (element "persistence").
 */
public interface PersistenceBean extends WlssBean {
  public boolean getDbEnabled();
  public void setDbEnabled(boolean value);
  public boolean isDbEnabledSet();
}
