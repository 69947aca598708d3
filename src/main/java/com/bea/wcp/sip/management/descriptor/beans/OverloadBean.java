package com.bea.wcp.sip.management.descriptor.beans;

/**
 * Overload control of the SIP server (element "overload"): the policy and the values at which
 * the server starts and stops refusing new work.
 */
public interface OverloadBean extends WlssBean {
  public static final String POLICY_QUEUE_LENGTH = "queue-length";
  public static final String POLICY_SESSION_RATE = "session-rate";
  public String getThresholdPolicy();
  public void setThresholdPolicy(String value);
  public boolean isThresholdPolicySet();

  public long getThresholdValue();
  public void setThresholdValue(long value);
  public boolean isThresholdValueSet();

  public long getReleaseValue();
  public void setReleaseValue(long value);
  public boolean isReleaseValueSet();
}
