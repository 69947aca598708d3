// Stand-in for the host server's work area (weblogic.workarea).
package weblogic.workarea;

import java.util.HashMap;
import java.util.Map;

import weblogic.workarea.spi.WorkContextMapInterceptor;

/**
 * Work contexts are kept per thread in a map of name to value.
 */
public final class WorkContextHelper {
	private static final WorkContextHelper INSTANCE = new WorkContextHelper();
	private static final ThreadLocal<Map<String, Object>> CONTEXTS = ThreadLocal.withInitial(HashMap::new);

	private final WorkContextMapInterceptor interceptor = new ThreadInterceptor();

	public static WorkContextHelper getWorkContextHelper() {
		return INSTANCE;
	}

	public WorkContextMapInterceptor getInterceptor() {
		return interceptor;
	}

	private static class Snapshot implements WorkContextMapInterceptor {
		private final Map<String, Object> contexts;

		Snapshot(Map<String, Object> contexts) {
			this.contexts = contexts;
		}

		public WorkContextMapInterceptor copyThreadContexts(int propagationMode) {
			return new Snapshot(new HashMap<String, Object>(contexts));
		}

		public WorkContextMapInterceptor suspendThreadContexts() {
			return copyThreadContexts(0);
		}

		public void restoreThreadContexts(WorkContextMapInterceptor c) {
			contexts.clear();
			if (c != null) {
				contexts.putAll(c.getContexts());
			}
		}

		public void resumeThreadContexts(WorkContextMapInterceptor c) {
			restoreThreadContexts(c);
		}

		public Map<String, Object> getContexts() {
			return contexts;
		}
	}

	private static final class ThreadInterceptor extends Snapshot {
		ThreadInterceptor() {
			super(null);
		}

		public Map<String, Object> getContexts() {
			return CONTEXTS.get();
		}

		public WorkContextMapInterceptor copyThreadContexts(int propagationMode) {
			return new Snapshot(new HashMap<String, Object>(CONTEXTS.get()));
		}

		public WorkContextMapInterceptor suspendThreadContexts() {
			Snapshot s = new Snapshot(CONTEXTS.get());
			CONTEXTS.set(new HashMap<String, Object>());
			return s;
		}

		public void restoreThreadContexts(WorkContextMapInterceptor c) {
			CONTEXTS.set(c == null ? new HashMap<String, Object>() : new HashMap<String, Object>(c.getContexts()));
		}

		public void resumeThreadContexts(WorkContextMapInterceptor c) {
			CONTEXTS.set(c == null ? new HashMap<String, Object>() : c.getContexts());
		}
	}
}
