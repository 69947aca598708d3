/*
 * Declares the configuration bean for overload protection as four nested child beans: event
 * handlers, collectors, actions and thresholds. Every child comes with the same five operations:
 * read it, replace it, ask whether it was set, create and attach a new empty one, and destroy the
 * current one. Replacing a child may throw InvalidAttributeValueException, while creating and
 * destroying declare no checked exceptions.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * Overload protection of the SIP server (element "overload-protection"): the event handlers,
 * statistics collectors, actions and thresholds it is built from.
 */
public interface OverloadProtectionBean extends WlssBean {
  public OverloadProtectionEventHandlersBean getEventHandlers();
  public void setEventHandlers(OverloadProtectionEventHandlersBean value) throws InvalidAttributeValueException;
  public boolean isEventHandlersSet();
  public OverloadProtectionEventHandlersBean createEventHandlers();
  public void destroyEventHandlers();

  public OverloadProtectionCollectorsBean getCollectors();
  public void setCollectors(OverloadProtectionCollectorsBean value) throws InvalidAttributeValueException;
  public boolean isCollectorsSet();
  public OverloadProtectionCollectorsBean createCollectors();
  public void destroyCollectors();

  public OverloadProtectionActionsBean getActions();
  public void setActions(OverloadProtectionActionsBean value) throws InvalidAttributeValueException;
  public boolean isActionsSet();
  public OverloadProtectionActionsBean createActions();
  public void destroyActions();

  public OverloadProtectionThresholdsBean getThresholds();
  public void setThresholds(OverloadProtectionThresholdsBean value) throws InvalidAttributeValueException;
  public boolean isThresholdsSet();
  public OverloadProtectionThresholdsBean createThresholds();
  public void destroyThresholds();
}
