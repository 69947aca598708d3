// Stand-in for the host server's initial context factory (weblogic.jndi).
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import weblogic.jndi.internal.MemoryContext;

/**
 * With java.naming.factory.initial naming this class, new InitialContext() opens the in-memory
 * naming tree.
 */
public class WLInitialContextFactory implements InitialContextFactory {
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new MemoryContext(environment);
	}
}
