package com.bea.wcp.diameter.management.descriptor.beans;

import weblogic.descriptor.DescriptorBean;

/**
 * Base of the Diameter configuration beans: a bean with a name, which is its key among its
 * siblings.
 */
public interface DiameterDescriptorBean extends DescriptorBean {
  public String getName();

  public void setName(String name);

  public boolean isNameSet();
}
