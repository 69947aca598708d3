package com.bea.wcp.diameter.management.descriptor.beans;

/**
 * The route taken when no realm route matches (element "default-route"). The action takes the
 * same values as {@link RouteBean}'s.
 */
public interface DefaultRouteBean extends DiameterDescriptorBean {
  public String getAction();
  public void setAction(String action);
  public boolean isActionSet();

  public String[] getServers();
  public void setServers(String[] servers);
  public boolean isServersSet();
}
