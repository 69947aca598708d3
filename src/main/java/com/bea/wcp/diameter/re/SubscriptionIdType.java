package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Enumerated;

public enum SubscriptionIdType implements Enumerated {

  /** End user phone number specified in E.164 format. */
  END_USER_E164,
  /** End user IMSI. */
  END_USER_IMSI,
  /** End user SIP URI. */
  END_USER_SIP_URI,
  /** End user Network Access Identifier. */
  END_USER_NAI,
  /** End user Private Identification. */
  END_USER_PRIVATE;

  /**
   * Get the int value associated with this enumerated value.
   * @return int
   */
  public int intValue() {
    // Wire values start at 0 in declaration order: END_USER_E164 is 0 and END_USER_PRIVATE is 4.
    return ordinal();
  }

  /**
   * Convert type into enumeration.
   * @param val the int value of the type
   * @return enumeration
   */
  public static SubscriptionIdType valueOf(int val) {
    // Any value outside 0 to 4 yields null.
    return (val >= 0 && val < values().length ? values()[val] : null);
  }
}
