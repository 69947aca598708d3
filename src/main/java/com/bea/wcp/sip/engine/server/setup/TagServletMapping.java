package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.engine.server.pattern.Operator;

/**
 * A servlet-mapping of sip.xml: the servlet that takes the initial requests matching the pattern.
 */
public final class TagServletMapping {

	private final String servletName;
	private final Operator pattern;

	public TagServletMapping(String servletName, Operator pattern) {
		this.servletName = servletName;
		this.pattern = pattern;
	}

	public String getServletName() {
		return servletName;
	}

	public Operator getPattern() {
		return pattern;
	}
}
