/*
 * Declares a list of statistics collector beans with whole-array get and set, a set test, and
 * per-item add, remove, create, lookup by name and destroy. Only setCollectors declares
 * InvalidAttributeValueException.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * The statistics collectors of overload protection (element "collectors").
 */
public interface OverloadProtectionCollectorsBean extends WlssBean {
  public OverloadProtectionCollectorBean[] getCollectors();
  public void setCollectors(OverloadProtectionCollectorBean[] value) throws InvalidAttributeValueException;
  public boolean isCollectorsSet();
  public void addCollector(OverloadProtectionCollectorBean value);
  public void removeCollector(OverloadProtectionCollectorBean value);
  public OverloadProtectionCollectorBean createCollector(String name);
  public OverloadProtectionCollectorBean lookupCollector(String name);
  public void destroyCollector(OverloadProtectionCollectorBean value);
}
