package com.bea.wcp.sip.engine.server.setup;

/**
 * The login-config of an application: how its users authenticate, and the realm.
 */
public final class TagLoginConfig {

	private final String authMethod;
	private final String realmName;

	public TagLoginConfig(String authMethod, String realmName) {
		this.authMethod = authMethod;
		this.realmName = realmName;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getRealmName() {
		return realmName;
	}
}
