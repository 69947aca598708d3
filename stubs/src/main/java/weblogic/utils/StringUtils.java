// Stand-in for the host server's utilities (weblogic.utils): string splitting.
package weblogic.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * Splits {@code s} at every character of {@code delims}. With {@code returnEmpty}, an empty
	 * piece between two adjacent delimiters is kept; otherwise it is dropped.
	 */
	public static String[] splitCompletely(String s, String delims, boolean returnEmpty) {
		List<String> parts = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(s, delims, true);
		boolean lastWasDelim = true;
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			boolean isDelim = tok.length() == 1 && delims.indexOf(tok.charAt(0)) >= 0;
			if (!isDelim) {
				parts.add(tok);
			} else if (lastWasDelim && returnEmpty) {
				parts.add("");
			}
			lastWasDelim = isDelim;
		}
		if (lastWasDelim && returnEmpty && s.length() > 0) {
			parts.add("");
		}
		return parts.toArray(new String[parts.size()]);
	}
}
