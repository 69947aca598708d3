package com.bea.wcp.sip.management.descriptor.beans;

/**
 * An action (element "action"): its name, the event handler that carries it out, the
 * action type of that handler and its attributes.
 */
public interface OverloadProtectionActionBean extends WlssBean {
  public String getActionName();
  public void setActionName(String value);
  public boolean isActionNameSet();

  public String getEventHandler();
  public void setEventHandler(String value);
  public boolean isEventHandlerSet();

  public String getActionType();
  public void setActionType(String value);
  public boolean isActionTypeSet();

  public String getAttributes();
  public void setAttributes(String value);
  public boolean isAttributesSet();
}
