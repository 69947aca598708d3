// Stand-in for the host server's utilities (weblogic.utils): stack trace text.
package weblogic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtils {
	private StackTraceUtils() {
	}

	public static String throwable2StackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
