package com.bea.wcp.sip.descriptor;

import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.ServletBean;

/**
 * The sip-app descriptor (sip.xml) of an application as beans: its servlets and security roles.
 */
public interface SipAppBean {

	ServletBean[] getServlets();

	/** Adds a servlet element. */
	ServletBean createServlet();

	SecurityRoleBean[] getSecurityRoles();

	/** Adds a security-role element. */
	SecurityRoleBean createSecurityRole();
}
