package com.bea.wcp.diameter.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * A Diameter application loaded by a node (element "application"): its name, the class that
 * implements it, and the init parameters handed to it.
 */
public interface ApplicationBean extends DiameterDescriptorBean {
  public String getClassName();
  public void setClassName(String className);
  public boolean isClassNameSet();

  public ParamBean[] getParams();
  public void setParams(ParamBean[] params) throws InvalidAttributeValueException;
  public boolean isParamsSet();
  public void addParam(ParamBean param);
  public void removeParam(ParamBean param);
  public ParamBean createParam(String name);
  public void destroyParam(ParamBean param);
}
