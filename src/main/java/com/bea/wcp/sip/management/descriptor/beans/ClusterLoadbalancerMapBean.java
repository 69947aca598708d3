package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Maps a cluster to its load balancer (element "cluster-loadbalancer-map").
 */
public interface ClusterLoadbalancerMapBean extends WlssBean {
  public String getClusterName();
  public void setClusterName(String value);
  public boolean isClusterNameSet();
}
