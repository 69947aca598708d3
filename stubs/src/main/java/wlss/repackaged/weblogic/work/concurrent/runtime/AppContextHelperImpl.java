// Stand-in for the host server's application context helper (wlss.repackaged.weblogic.work.concurrent.runtime).
package wlss.repackaged.weblogic.work.concurrent.runtime;

import javax.naming.Context;

import weblogic.jndi.factories.java.javaURLContextFactory;

/**
 * Reads and switches the java: naming context of the running thread.
 */
public class AppContextHelperImpl {
	public static final AppContextHelperImpl instance = new AppContextHelperImpl();

	public Context getCurrentJndiContext() {
		return javaURLContextFactory.getCurrentContext();
	}

	public void pushJndiContext(Context ctx) {
		javaURLContextFactory.pushContext(ctx);
	}

	public void popJndiContext() {
		javaURLContextFactory.popContext();
	}
}
