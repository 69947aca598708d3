package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Descriptor bean whose only own property is the extension's class name.
 */
public interface ExtensionBean extends WlssBean
{
  /**
   * Gets the class-name property
   * @return the property value
   */
  public String getClassName();

  /**
   * Sets the class-name property
   * @param className -  New value for property
   */
  public void setClassName(String className);
}
