// Stand-in for the host server's component invocation context manager (wlss.repackaged.weblogic.invocation).
package wlss.repackaged.weblogic.invocation;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps a stack of invocation contexts per thread; with none pushed the thread runs in the
 * global (server) context.
 */
public class ComponentInvocationContextManager {
	private static final ComponentInvocationContextManager INSTANCE = new ComponentInvocationContextManager();
	private static final ComponentInvocationContext GLOBAL = new ComponentInvocationContext(null, null, null);

	private final ThreadLocal<Deque<ComponentInvocationContext>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	public static ComponentInvocationContextManager getInstance() {
		return INSTANCE;
	}

	public ComponentInvocationContext createComponentInvocationContext(String appId, String moduleName,
			String componentName) {
		return new ComponentInvocationContext(appId, moduleName, componentName);
	}

	public ComponentInvocationContext getCurrentComponentInvocationContext() {
		ComponentInvocationContext c = stack.get().peek();
		return c != null ? c : GLOBAL;
	}

	public void pushComponentInvocationContext(ComponentInvocationContext ctx) {
		stack.get().push(ctx);
	}

	public void popComponentInvocationContext() {
		stack.get().poll();
	}
}
