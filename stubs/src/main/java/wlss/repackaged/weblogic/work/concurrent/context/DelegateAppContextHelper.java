// Stand-in for the host server's context propagation helpers (wlss.repackaged.weblogic.work.concurrent.context).
package wlss.repackaged.weblogic.work.concurrent.context;

import javax.naming.Context;

import wlss.repackaged.weblogic.work.concurrent.runtime.AppContextHelperImpl;

/**
 * Static access to the server's application context helper.
 */
public final class DelegateAppContextHelper {
	private static volatile AppContextHelperImpl delegate = AppContextHelperImpl.instance;

	private DelegateAppContextHelper() {
	}

	public static void setDelegate(AppContextHelperImpl helper) {
		delegate = helper;
	}

	public static Context getCurrentJndiContext() {
		return delegate.getCurrentJndiContext();
	}

	public static void pushJndiContext(Context ctx) {
		delegate.pushJndiContext(ctx);
	}

	public static void popJndiContext() {
		delegate.popJndiContext();
	}
}
