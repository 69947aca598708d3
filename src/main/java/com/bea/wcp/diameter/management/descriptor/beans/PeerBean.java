/*
 * Declares the descriptor properties of a configured peer: host, address, port, protocol and
 * watchdog flag, each with a getter, a setter and a query for whether it is set.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import weblogic.descriptor.DescriptorBean;

/**
 * A configured peer (element "peer"), keyed by its host (Origin-Host) name.
 */
public interface PeerBean extends DescriptorBean {
  /**
   * Protocol values a peer may carry; nothing in this interface checks them.
   */
  public static final String PROTOCOL_TCP = "tcp";
  public static final String PROTOCOL_SCTP = "sctp";

  public String getHost();
  public void setHost(String host);
  public boolean isHostSet();

  public String getAddress();
  public void setAddress(String address);
  public boolean isAddressSet();

  public int getPort();
  public void setPort(int port);
  public boolean isPortSet();

  public String getProtocol();
  public void setProtocol(String protocol);
  public boolean isProtocolSet();

  public boolean getWatchdogEnabled();
  public void setWatchdogEnabled(boolean enabled);
  public boolean isWatchdogEnabledSet();
}
