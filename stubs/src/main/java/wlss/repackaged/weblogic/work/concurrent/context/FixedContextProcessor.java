// Stand-in for the host server's context propagation providers (wlss.repackaged.weblogic.work.concurrent.context).
package wlss.repackaged.weblogic.work.concurrent.context;

import java.util.Map;

import wlss.repackaged.weblogic.invocation.ComponentInvocationContext;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;

/**
 * Providers that hand out contexts fixed when the managed object was deployed, instead of the
 * submitting thread's.
 */
public class FixedContextProcessor {
	public static class FixedCICProvider extends CICContextProvider {
		private static final long serialVersionUID = 1L;
		private final InvocationContextHandle handle;

		public FixedCICProvider(ComponentInvocationContext context) {
			this.handle = new InvocationContextHandle(context);
		}

		public ContextHandle save(Map<String, String> executionProperties) {
			return handle;
		}
	}
}
