package com.bea.wcp.sip.security.internal;

import com.bea.wcp.sip.engine.server.CanaryContext;

import java.security.Principal;

import javax.servlet.ServletContext;

import weblogic.management.DeploymentException;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * The security of one SIP application, from its start to its destruction: whether a subject is
 * in one of its roles. A subject is in a role when it holds a principal of the role's name.
 */
public final class SipSecurityManager {

	private volatile boolean started;

	public SipSecurityManager(CanaryContext context) {
		this(context, null);
	}

	/**
	 * The security of an application deployed with its web module.
	 */
	public SipSecurityManager(CanaryContext context, ServletContext webContext) {
	}

	public void start() throws DeploymentException {
		started = true;
	}

	public void destroy() {
		started = false;
	}

	public boolean isUserInRole(AuthenticatedSubject subject, String role, SipContextHandler handler) {
		if (!started || subject == null || role == null) {
			return false;
		}
		for (Principal p : subject.getPrincipals()) {
			if (role.equals(p.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether roles are taken as declared by the application without the realm's role mapping
	 * (the compatibility security model); the server maps roles by principal name, as above.
	 */
	public boolean isCompatibilitySecMode() {
		return false;
	}

	/**
	 * Whether every role the application uses must be mapped in its deployment (the application
	 * security model); roles not mapped fall back to principals of the role's name.
	 */
	public boolean isApplicationSecMode() {
		return false;
	}
}
