package com.bea.wcp.diameter.management.descriptor.beans;

import javax.management.InvalidAttributeValueException;

/**
 * Root of a Diameter descriptor (element "diameter"): one or more configurations, one of them the
 * default (without targets).
 */
public interface DiameterBean extends DiameterDescriptorBean {
  public ConfigurationBean[] getConfigurations();

  public void setConfigurations(ConfigurationBean[] configurations) throws InvalidAttributeValueException;

  public boolean isConfigurationsSet();

  public void addConfiguration(ConfigurationBean configuration);

  public void removeConfiguration(ConfigurationBean configuration);

  public ConfigurationBean createConfiguration();

  public ConfigurationBean createConfiguration(String name);

  public void destroyConfiguration(ConfigurationBean configuration);
}
