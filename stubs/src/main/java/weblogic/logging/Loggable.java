// Stand-in for the host server's logging API (weblogic.logging).
package weblogic.logging;

/**
 * A catalog message built but not written: its text, for exceptions and answers.
 */
public class Loggable {
	private final String message;

	public Loggable(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageText() {
		return message;
	}
}
