package com.bea.wcp.sip.i18n;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.logging.Loggable;

/**
 * Shared body of the catalog loggers. A message's text is its key spelt out in words, followed by
 * its arguments: key "FailedToLoadServlet" with ("a", "b") reads "Failed to load servlet: a, b".
 * The level follows the words of the key: faults are SEVERE, doubtful settings WARNING, the rest
 * INFO.
 */
final class CatalogSupport {
	private static final List<String> SEVERE_WORDS = Arrays.asList("fatal", "error", "exception",
			"failed", "failure", "fail");
	private static final List<String> WARNING_WORDS = Arrays.asList("invalid", "illegal", "warning",
			"missing", "miss", "not", "no", "unmapped", "undeclared", "disabled", "overlapped",
			"wrong", "must", "only", "zero", "too", "could", "unlimited", "non", "without");

	private CatalogSupport() {
	}

	static String text(String key, Object... args) {
		StringBuilder sb = new StringBuilder();
		for (String word : words(key)) {
			if (sb.length() == 0) {
				sb.append(word);
			} else {
				sb.append(' ').append(word.equals(word.toUpperCase()) ? word : word.toLowerCase());
			}
		}
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? ": " : ", ").append(args[i]);
		}
		return sb.toString();
	}

	static String log(Logger logger, String key, Object... args) {
		String text = text(key, args);
		Throwable thrown = null;
		for (Object arg : args) {
			if (arg instanceof Throwable) {
				thrown = (Throwable) arg;
				break;
			}
		}
		logger.logp(level(key), logger.getName(), "log" + key, text, thrown);
		return text;
	}

	/**
	 * The message of catalog (a logger class) without writing it: its id is the key, its text
	 * the one above. The catalog's localizer bundle is looked up by name and, as there is none,
	 * the text is used as it is.
	 */
	static Loggable loggable(Class<?> catalog, String key, Object... args) {
		return new Loggable(key, new Object[] { text(key, args) }, catalog.getName() + "Localizer", null,
				catalog.getClassLoader());
	}

	private static Level level(String key) {
		Level level = Level.INFO;
		for (String word : words(key)) {
			String w = word.toLowerCase();
			if (SEVERE_WORDS.contains(w)) {
				return Level.SEVERE;
			}
			if (WARNING_WORDS.contains(w)) {
				level = Level.WARNING;
			}
		}
		return level;
	}

	private static String[] words(String key) {
		return key.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
	}
}
