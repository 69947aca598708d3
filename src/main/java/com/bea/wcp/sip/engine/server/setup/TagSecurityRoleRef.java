package com.bea.wcp.sip.engine.server.setup;

/**
 * A security-role-ref of a servlet: the role name the servlet uses, linked to a role of the
 * application.
 */
public final class TagSecurityRoleRef {

	private final String roleName;
	private final String roleLink;

	public TagSecurityRoleRef(String roleName, String roleLink) {
		this.roleName = roleName;
		this.roleLink = roleLink;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}
}
