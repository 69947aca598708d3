package com.bea.wcp.sip.engine.server.setup;

import weblogic.j2ee.descriptor.RunAsBean;

/**
 * The run-as element of a servlet: the role the servlet runs as.
 */
public final class TagRunAs {

	private final String roleName;

	public TagRunAs(String roleName) {
		this.roleName = roleName;
	}

	public TagRunAs(RunAsBean bean) {
		this(bean.getRoleName());
	}

	public String getRoleName() {
		return roleName;
	}
}
