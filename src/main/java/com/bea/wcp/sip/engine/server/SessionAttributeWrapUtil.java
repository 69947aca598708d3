package com.bea.wcp.sip.engine.server;

/**
 * The hook through which session and attribute-store values pass on their way in and out. Values
 * are kept as given: an application's own serializable objects need no wrapper here.
 */
public final class SessionAttributeWrapUtil {

	private SessionAttributeWrapUtil() {
	}

	public static Object wrapAttributeIfNeeded(String name, Object value) {
		return value;
	}

	public static Object unwrapAttributeIfNeeded(String name, Object value) {
		return value;
	}
}
