/*
 * Servlet base that accepts exactly one of a request or a response and routes it to the matching
 * abstract handler. Subclasses implement doRequest and doResponse instead of overriding service.
 */
package com.bea.wcp.diameter.servlet;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class DiameterServlet extends GenericServlet {
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// Exactly one argument must be non-null: passing a request together with a response throws
		// before any type check.
		if ((req != null && res != null) || (req == null && res == null))
			throw new IllegalArgumentException("Either a request "
					+ "or response must be specified");
		if (req != null) {
			// A non-Diameter object throws IllegalArgumentException instead of a
			// ClassCastException from the cast below.
			if (!(req instanceof DiameterServletRequest))
				throw new IllegalArgumentException("Not a DiameterServletRequest");
			doRequest((DiameterServletRequest) req);
		}
		else {
			if (!(res instanceof DiameterServletResponse))
				throw new IllegalArgumentException("Not a DiameterServletResponse");
			doResponse((DiameterServletResponse) res);
		}
	}

	public abstract void doRequest(DiameterServletRequest req)
		throws ServletException, IOException;
	public abstract void doResponse(DiameterServletResponse res)
		throws ServletException, IOException;
}
