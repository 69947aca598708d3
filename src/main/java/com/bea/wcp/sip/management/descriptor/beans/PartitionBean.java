package com.bea.wcp.sip.management.descriptor.beans;

/**
 * A data-tier partition (element "partition"): its name and the replica servers that hold it.
 */
public interface PartitionBean extends WlssBean {
  public String[] getServerNames();
  public void setServerNames(String[] value);
  public boolean isServerNamesSet();
}
