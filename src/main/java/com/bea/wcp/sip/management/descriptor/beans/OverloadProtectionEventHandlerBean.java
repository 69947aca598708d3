package com.bea.wcp.sip.management.descriptor.beans;

/**
 * An event handler (element "event-handler"): the handler by name and its attributes
 * ("name=value" pairs as the handler parses them).
 */
public interface OverloadProtectionEventHandlerBean extends WlssBean {
  public String getEventHandlerName();
  public void setEventHandlerName(String value);
  public boolean isEventHandlerNameSet();

  public String getAttributes();
  public void setAttributes(String value);
  public boolean isAttributesSet();
}
