// Stand-in for the host server's descriptor bean generator runtime (weblogic.descriptor.beangen): value checks of setters.
package weblogic.descriptor.beangen;

import java.util.Arrays;

public final class LegalChecks {
  private LegalChecks() {
  }

  public static void checkInRange(String prop, long value, long min, long max) {
    if (value < min || value > max) {
      throw new IllegalArgumentException(prop + " " + value + " is not in the range [" + min + ", " + max + "]");
    }
  }

  public static void checkMin(String prop, long value, long min) {
    if (value < min) throw new IllegalArgumentException(prop + " " + value + " is below the minimum " + min);
  }

  /** Returns the value when it is null or one of the legal values. */
  public static String checkInEnum(String prop, String value, String[] legalValues) {
    if (value == null) return null;
    for (String legal : legalValues) {
      if (legal.equals(value)) return value;
    }
    throw new IllegalArgumentException(prop + " \"" + value + "\" is not one of " + Arrays.toString(legalValues));
  }

  public static void checkIsSet(String prop, boolean isSet) {
    if (!isSet) throw new IllegalArgumentException(prop + " must be set");
  }
}
