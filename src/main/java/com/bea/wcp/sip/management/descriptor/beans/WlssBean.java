package com.bea.wcp.sip.management.descriptor.beans;

import weblogic.descriptor.DescriptorBean;

/**
 * Base of the SIP server configuration beans: a bean with a name, which is its key among its
 * siblings.
 */
public interface WlssBean extends DescriptorBean {
  public String getName();

  public void setName(String name);

  public boolean isNameSet();
}
