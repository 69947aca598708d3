package com.bea.wcp.sip.management.descriptor.beans;

/**
 * A threshold (element "threshold"): the collector it watches, how the samples are taken
 * and reduced (a StatsAlgorithm name), the value that raises it, and the actions run on the way
 * up and down (names separated as Threshold splits them).
 */
public interface OverloadProtectionThresholdBean extends WlssBean {
  public String getThresholdName();
  public void setThresholdName(String value);
  public boolean isThresholdNameSet();

  public String getCollector();
  public void setCollector(String value);
  public boolean isCollectorSet();

  public float getThresholdValue();
  public void setThresholdValue(float value);
  public boolean isThresholdValueSet();

  public String getSamplingMode();
  public void setSamplingMode(String value);
  public boolean isSamplingModeSet();

  public int getSamplingInterval();
  public void setSamplingInterval(int value);
  public boolean isSamplingIntervalSet();

  public int getSamplingNumber();
  public void setSamplingNumber(int value);
  public boolean isSamplingNumberSet();

  public String getAlgorithmName();
  public void setAlgorithmName(String value);
  public boolean isAlgorithmNameSet();

  public int getAlgorithmParameter();
  public void setAlgorithmParameter(int value);
  public boolean isAlgorithmParameterSet();

  public boolean getEnabled();
  public void setEnabled(boolean value);
  public boolean isEnabledSet();

  public String getUpActions();
  public void setUpActions(String value);
  public boolean isUpActionsSet();

  public String getDownActions();
  public void setDownActions(String value);
  public boolean isDownActionsSet();
}
