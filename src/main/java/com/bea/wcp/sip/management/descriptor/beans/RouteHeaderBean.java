package com.bea.wcp.sip.management.descriptor.beans;

/**
 * The Route header the server puts on requests it sends on (element "route-header").
 */
public interface RouteHeaderBean extends WlssBean {
  public String getUri();
  public void setUri(String value);
  public boolean isUriSet();
}
