/*
 * Writes a trace line to the access log for each message passed to count. setLogFormat has to run
 * first: it sets the level, pattern and tokens and enables the logger. count writes nothing while
 * the logger is disabled or no level is set. To build a line, format resolves each token to a
 * value taken from the message, then fills the pattern with those values or joins them with
 * commas.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.tracing.TraceLogConstants;
import com.bea.wcp.sip.engine.tracing.TraceLogLevel;
import com.bea.wcp.sip.engine.tracing.listener.AccessLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.sip.SipServletMessage;

/**
 * Message tracing: while it is on, each message in or out is written to the access log in the configured format (level, pattern over tokens).
 */
public final class TrafficInfoManager {

	private final AccessLogger accessLogger;
	private volatile TraceLogLevel level;
	private volatile String pattern;
	private volatile List<String> tokens;
	/**
	 * Lowercase media types without parameters. The message token prints bodies of these types in
	 * full.
	 */
	private volatile List<String> stringContentTypes = new ArrayList<String>();

	public TrafficInfoManager(AccessLogger accessLogger) {
		this.accessLogger = accessLogger;
	}

	/**
	 * Sets the trace format and turns tracing on.
	 */
	@SuppressWarnings("unchecked")
	public void setLogFormat(TraceLogLevel level, String pattern, List tokens, List<String> stringContentTypes) {
		this.level = level;
		this.pattern = pattern;
		// The token list is copied, so later changes to the caller's list do not alter the trace.
		// The content-type list is kept as given.
		this.tokens = new ArrayList<String>(tokens);
		this.stringContentTypes = stringContentTypes;
		accessLogger.setEnabled(true);
	}

	public void setLogEnabled(boolean enabled) {
		accessLogger.setEnabled(enabled);
	}

	/**
	 * Counts a message of an application (appName may be null): it goes to the trace.
	 */
	public void count(boolean incoming, SipServletMessage msg, String appName) {
		// Calling setLogEnabled(true) without a prior setLogFormat leaves level null, so nothing
		// is logged.
		if (accessLogger.isEnabled() && level != null) {
			accessLogger.log(format(incoming, msg, appName));
		}
	}

	private String format(boolean incoming, SipServletMessage msg, String appName) {
		Object[] values = new Object[tokens.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(tokens.get(i), incoming, msg, appName);
		}
		// With a blank or null pattern the values are joined with ", ". For example, tokens
		// direction then call id give "in, abc".
		if (pattern == null || pattern.trim().length() == 0) {
			StringBuilder sb = new StringBuilder();
			for (Object v : values) {
				sb.append(sb.length() == 0 ? "" : ", ").append(v);
			}
			return sb.toString();
		}
		// Placeholder {0} takes the first token's value, {1} the second, and so on.
		return MessageFormat.format(pattern, values);
	}

	private Object value(String token, boolean incoming, SipServletMessage msg, String appName) {
		if (TraceLogConstants.TOKEN_TIME.equals(token)) {
			// This is the time of formatting, not of the message's arrival.
			return new Date().toString();
		} else if (TraceLogConstants.TOKEN_DIRECTION.equals(token)) {
			return incoming ? "in" : "out";
		} else if (TraceLogConstants.TOKEN_APPLICATION.equals(token)) {
			return appName;
		} else if (TraceLogConstants.TOKEN_CALL_ID.equals(token)) {
			return msg.getCallId();
		} else if (TraceLogConstants.TOKEN_FROM.equals(token)) {
			return msg.getFrom();
		} else if (TraceLogConstants.TOKEN_TO.equals(token)) {
			return msg.getTo();
		} else if (TraceLogConstants.TOKEN_SUMMARY.equals(token)) {
			return msg instanceof SipServletMessageImpl ? ((SipServletMessageImpl) msg).summary() : msg.toString();
		} else if (TraceLogConstants.TOKEN_MESSAGE.equals(token)) {
			String type = msg.getContentType();
			// "Application/SDP; charset=x" is reduced to "application/sdp" before the lookup. A
			// message without a content type counts as text.
			boolean text = type == null || stringContentTypes.contains(type.toLowerCase().split(";")[0].trim());
			return text ? msg.toString() : summaryWithoutBody(msg);
		} else if (TraceLogConstants.TOKEN_RAW.equals(token)) {
			return msg.toString();
		}
		// A token that matches none of the constants appears in the line as literal text.
		return token;
	}

	private static String summaryWithoutBody(SipServletMessage msg) {
		String s = msg.toString();
		// The headers end at the first blank line. The result keeps them, including that blank
		// line (end + 4), and replaces the body with "<n bytes of type>". Text without a blank
		// line is returned whole.
		int end = s.indexOf("\r\n\r\n");
		return end < 0 ? s : s.substring(0, end + 4) + "<" + msg.getContentLength() + " bytes of " + msg.getContentType() + ">";
	}
}
