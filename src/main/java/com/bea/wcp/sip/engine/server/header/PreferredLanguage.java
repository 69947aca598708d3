package com.bea.wcp.sip.engine.server.header;

import java.util.Locale;

public class PreferredLanguage implements Comparable {
  private final Locale locale;
  private final double qval;
  private final int qint;

  public PreferredLanguage(Locale locale, double qval) {
    this.locale = locale;
    this.qval = qval;
    // q is scaled by 100000 and truncated. Example: q=0.8 gives 80000. equals, hashCode and
    // compareTo use only this value.
    this.qint = (int) (qval*100000);
  }
  
  public Locale getLocale() { return this.locale; }

  public double getQ() { return this.qval; }

  public int hashCode() { return this.qint; }

  public boolean equals(Object obj) {
    // allow same object
    if (obj == this) return true;
    // allow object of the same class and equivalent value
    if (obj != null && obj.getClass() == this.getClass()) {
      // Locale is ignored, so two languages with the same q are equal.
      return ((PreferredLanguage)obj).qint == this.qint;
    }
    // other objects are always not equal.
    return false;
  }
  
  // Reverse order.
  public int compareTo(Object obj) {
    if (obj!=null && obj.getClass() == this.getClass()) {
      // Higher q sorts first.
      return ((PreferredLanguage) obj).qint - this.qint;
    }
    return Integer.MIN_VALUE;
  }
}
