// Stand-in for the host server's context propagation providers (wlss.repackaged.weblogic.work.concurrent.context).
package wlss.repackaged.weblogic.work.concurrent.context;

import java.util.Map;

import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.spi.WorkContextMapInterceptor;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * Propagates the submitting thread's work contexts.
 */
public class WorkAreaContextProvider implements ContextProvider {
	private static final long serialVersionUID = 1L;

	private static WorkContextMapInterceptor thread() {
		return WorkContextHelper.getWorkContextHelper().getInterceptor();
	}

	public ContextHandle save(Map<String, String> executionProperties) {
		return new WorkAreaHandle(thread().copyThreadContexts(2));
	}

	public ContextHandle setup(ContextHandle contextHandle) {
		if (!(contextHandle instanceof WorkAreaHandle)) {
			return null;
		}
		WorkContextMapInterceptor saved = thread().suspendThreadContexts();
		thread().restoreThreadContexts(((WorkAreaHandle) contextHandle).contexts);
		return new WorkAreaHandle(saved);
	}

	public void reset(ContextHandle contextHandle) {
		if (contextHandle instanceof WorkAreaHandle) {
			thread().resumeThreadContexts(((WorkAreaHandle) contextHandle).contexts);
		}
	}

	public String getContextType() {
		return "workarea";
	}

	public int getConcurrentObjectType() {
		return -1;
	}

	private static final class WorkAreaHandle implements ContextHandle {
		private static final long serialVersionUID = 1L;
		private final transient WorkContextMapInterceptor contexts;

		WorkAreaHandle(WorkContextMapInterceptor contexts) {
			this.contexts = contexts;
		}
	}
}
