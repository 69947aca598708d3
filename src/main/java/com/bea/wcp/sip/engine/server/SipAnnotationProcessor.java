package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.descriptor.SipAppBean;


import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RunAs;

import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.ServletBean;

/**
 * Adds to an application's descriptor what its classes declare by Java EE annotations: the
 * roles of @DeclareRoles and @RunAs become security roles of the application.
 */
final class SipAnnotationProcessor {

	/**
	 * Processes the annotations of the application's servlet and listener classes.
	 */
	void processJ2eeAnnotations(SipAppBean bean, ClassLoader loader) throws ClassNotFoundException {
		for (ServletBean sb : bean.getServlets()) {
			if (sb.getServletClass() != null) {
				processJ2eeAnnotations(loader.loadClass(sb.getServletClass()), bean);
			}
		}
	}

	void processJ2eeAnnotations(Class<?> clazz, SipAppBean bean) {
		DeclareRoles roles = clazz.getAnnotation(DeclareRoles.class);
		if (roles != null) {
			for (String role : roles.value()) {
				addRole(bean, role);
			}
		}
		RunAs runAs = clazz.getAnnotation(RunAs.class);
		if (runAs != null) {
			addRole(bean, runAs.value());
		}
	}

	void processServletAnnotations(SipAppBean bean, ServletBean servlet, ClassLoader loader) throws ClassNotFoundException {
		processJ2eeAnnotations(loader.loadClass(servlet.getServletClass()), bean);
	}

	private static void addRole(SipAppBean bean, String role) {
		for (SecurityRoleBean r : bean.getSecurityRoles()) {
			if (role.equals(r.getRoleName())) {
				return;
			}
		}
		bean.createSecurityRole().setRoleName(role);
	}
}
