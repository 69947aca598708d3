// Stand-in for the host server's naming environment (weblogic.jndi).
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.internal.MemoryContext;

/**
 * Collects naming settings and opens the server's (in-memory) naming tree with them. All servers
 * of this process share one tree, so the provider URL selects nothing.
 */
public class Environment {
	private final Hashtable<String, Object> env = new Hashtable<String, Object>();

	public void setProviderUrl(String url) {
		env.put(Context.PROVIDER_URL, url);
	}

	public void setSecurityPrincipal(String principal) {
		env.put(Context.SECURITY_PRINCIPAL, principal);
	}

	public void setSecurityCredentials(Object credentials) {
		env.put(Context.SECURITY_CREDENTIALS, credentials);
	}

	public void setReplicateBindings(boolean replicate) {
		env.put("weblogic.jndi.replicateBindings", String.valueOf(replicate));
	}

	public void setCreateIntermediateContexts(boolean create) {
		env.put(MemoryContext.CREATE_INTERMEDIATE_CONTEXTS, String.valueOf(create));
	}

	public Context getInitialContext() throws NamingException {
		return new MemoryContext(env);
	}
}
