/*
 * Binds an application's SIP objects into its naming environment under a per-application prefix
 * and removes them again. newInstance publishes right away. republishEnvEntries first unbinds what
 * was published before, so a renamed application's entries move to the new prefix. destroy
 * unbinds. The published field, holding the last bound prefix, ties these steps together.
 */
package com.bea.wcp.sip.naming;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.sip.SipServlet;

import weblogic.application.naming.EnvironmentException;

/**
 * Publishes an application's SIP objects in its naming environment (java:comp/env), under
 * sip/&lt;application name&gt;/SipFactory, TimerService and SipSessionsUtil, from the context's
 * attributes of those objects.
 */
public final class WLSJavaURLContextFactory {

	/**
	 * Each row pairs the name bound in the environment with the context attribute whose value is
	 * bound there.
	 */
	private static final String[][] ENTRIES = {
		{ "SipFactory", SipServlet.SIP_FACTORY },
		{ "TimerService", SipServlet.TIMER_SERVICE },
		{ "SipSessionsUtil", SipServlet.SIP_SESSIONS_UTIL } };

	private final CanaryContext context;
	/**
	 * Prefix of the last publish, such as sip/app1. Null when nothing is bound, which makes unbind
	 * do nothing.
	 */
	private String published;

	private WLSJavaURLContextFactory(CanaryContext context) {
		this.context = context;
	}

	public static WLSJavaURLContextFactory newInstance(SipDeploymentDescriptor dd, CanaryContext context)
			throws NamingException, EnvironmentException {
		WLSJavaURLContextFactory f = new WLSJavaURLContextFactory(context);
		f.republishEnvEntries();
		return f;
	}

	/**
	 * Binds the entries again under the application's current name.
	 */
	public void republishEnvEntries() throws NamingException {
		Context env = context.getEnvironment();
		// Without an environment nothing is bound, and published keeps its value.
		if (env == null) {
			return;
		}
		// Clears the old prefix first. For example, with sip/old published and the name now app1,
		// sip/old entries go before sip/app1 entries are bound.
		unbind(env);
		String prefix = "sip/" + context.getApplicationName();
		// Both levels of subcontext must exist before rebind can place a name under them.
		Context sub = subcontext(env, "sip");
		subcontext(sub, context.getApplicationName());
		for (String[] e : ENTRIES) {
			Object value = context.getAttribute(e[1]);
			// Attributes the context does not hold are skipped, so fewer than three names may be
			// bound.
			if (value != null) {
				env.rebind(prefix + "/" + e[0], value);
			}
		}
		// Reached only when every bind succeeded. If a bind throws, published stays null because
		// unbind has already cleared it.
		published = prefix;
	}

	/**
	 * Takes the entries away again.
	 */
	public void destroy() {
		Context env = context.getEnvironment();
		if (env != null) {
			// Swallowing the exception keeps destroy from throwing.
			try {
				unbind(env);
			} catch (NamingException e) {
				// the environment is going away with the application
			}
		}
	}

	private void unbind(Context env) throws NamingException {
		if (published == null) {
			return;
		}
		for (String[] e : ENTRIES) {
			try {
				// A name that is already gone, or was never bound because its attribute was
				// absent, is not an error.
				env.unbind(published + "/" + e[0]);
			} catch (NameNotFoundException ignore) {
			}
		}
		published = null;
	}

	private static Context subcontext(Context parent, String name) throws NamingException {
		try {
			// Reuses an existing subcontext, such as sip shared by all applications, and creates
			// it only when it is absent.
			return (Context) parent.lookup(name);
		} catch (NameNotFoundException e) {
			return parent.createSubcontext(name);
		}
	}
}
