// Stand-in for the host server's utilities (weblogic.utils).
package weblogic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtils {
  private StackTraceUtils() {
  }

  public static String throwable2StackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
