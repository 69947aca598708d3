package com.bea.wcp.diameter.management.descriptor.beans;

/**
 * One named init parameter of an application (element "param"): its name and value.
 */
public interface ParamBean extends DiameterDescriptorBean {
  public String getValue();
  public void setValue(String value);
  public boolean isValueSet();
}
