package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Enumerated;

public enum RequestSubType implements Enumerated {

  AOC,
  /** Reserve. */
  RESERVE,
  /** Debit. */
  DEBIT,
  /** Release. */
  RELEASE;

  /**
   * Get the int value associated with this enumerated value.
   * @return int
   */
  public int intValue() {
    // Wire values start at 1 in declaration order: AOC is 1 and RELEASE is 4.
    return ordinal() + 1;
  }

  /**
   * Convert type into enumeration.
   * @param val the int value of the type
   * @return enumeration
   */
  public static RequestSubType valueOf(int val) {
    // Inverse of intValue. Zero, negatives and values above 4 give null rather than throwing.
    return (val > 0 && val <= values().length ? values()[val - 1] : null);
  }
}
