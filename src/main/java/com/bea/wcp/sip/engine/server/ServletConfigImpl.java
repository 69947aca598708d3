/*
 * Holds the name, context and init parameters a SIP servlet is initialized with, and answers the
 * ServletConfig calls from them; init parameter lookups go to the parameter holder.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.util.StringHolder;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration a SIP servlet is initialized with: its name, context and init parameters.
 */
final class ServletConfigImpl implements ServletConfig {

	private final String servletName;
	private final ServletContext context;
	private final StringHolder params;

	ServletConfigImpl(String servletName, ServletContext context, StringHolder params) {
		this.servletName = servletName;
		this.context = context;
		// A null holder is replaced by an empty one, so the two init-parameter methods never call
		// through a null field.
		this.params = params != null ? params : new StringHolder();
	}

	public String getServletName() {
		return servletName;
	}

	public ServletContext getServletContext() {
		return context;
	}

	public String getInitParameter(String name) {
		return params.getString(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return params.getNameEnumerations();
	}
}
