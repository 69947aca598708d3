package com.bea.wcp.sip.management.descriptor.beans;

/**
 * A statistics collector (element "collector"): its name, the collector type it runs and
 * its attributes.
 */
public interface OverloadProtectionCollectorBean extends WlssBean {
  public String getCollectorName();
  public void setCollectorName(String value);
  public boolean isCollectorNameSet();

  public String getCollectorType();
  public void setCollectorType(String value);
  public boolean isCollectorTypeSet();

  public String getAttributes();
  public void setAttributes(String value);
  public boolean isAttributesSet();
}
