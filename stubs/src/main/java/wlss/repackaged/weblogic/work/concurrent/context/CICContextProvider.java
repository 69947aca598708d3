// Stand-in for the host server's context propagation providers (wlss.repackaged.weblogic.work.concurrent.context).
package wlss.repackaged.weblogic.work.concurrent.context;

import java.util.Map;

import wlss.repackaged.weblogic.invocation.ComponentInvocationContext;
import wlss.repackaged.weblogic.invocation.ComponentInvocationContextManager;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * Propagates the component invocation context (which application and module runs).
 */
public class CICContextProvider implements ContextProvider {
	private static final long serialVersionUID = 1L;
	private static final CICContextProvider INSTANCE = new CICContextProvider();

	protected CICContextProvider() {
	}

	public static CICContextProvider getInstance() {
		return INSTANCE;
	}

	public ContextHandle save(Map<String, String> executionProperties) {
		return new InvocationContextHandle(
				ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext());
	}

	public ContextHandle setup(ContextHandle contextHandle) {
		if (!(contextHandle instanceof InvocationContextHandle)) {
			return null;
		}
		ComponentInvocationContextManager.getInstance()
				.pushComponentInvocationContext(((InvocationContextHandle) contextHandle).getContext());
		return contextHandle;
	}

	public void reset(ContextHandle contextHandle) {
		if (contextHandle instanceof InvocationContextHandle) {
			ComponentInvocationContextManager.getInstance().popComponentInvocationContext();
		}
	}

	public String getContextType() {
		return "invocation";
	}

	public int getConcurrentObjectType() {
		return -1;
	}

	public static class InvocationContextHandle implements ContextHandle {
		private static final long serialVersionUID = 1L;
		private final ComponentInvocationContext context;

		public InvocationContextHandle(ComponentInvocationContext context) {
			this.context = context;
		}

		public ComponentInvocationContext getContext() {
			return context;
		}
	}
}
