package com.bea.wcp.sip.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * Root of the data-tier configuration (element "data-tier"): the partitions and the replica
 * servers of each.
 */
public interface DataTierBean extends WlssBean {
  public PartitionBean[] getPartitions();
  public void setPartitions(PartitionBean[] partitions) throws InvalidAttributeValueException;
  public boolean isPartitionsSet();
  public void addPartition(PartitionBean partition);
  public void removePartition(PartitionBean partition);
  public PartitionBean createPartition(String name);
  public PartitionBean createPartition(String name, String[] serverNames);
  public PartitionBean lookupPartition(String name);
  public void destroyPartition(PartitionBean partition);
}
