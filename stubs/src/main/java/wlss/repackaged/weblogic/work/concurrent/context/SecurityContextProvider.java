// Stand-in for the host server's context propagation providers (wlss.repackaged.weblogic.work.concurrent.context).
package wlss.repackaged.weblogic.work.concurrent.context;

import java.security.AccessController;
import java.util.Map;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextHandle;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProvider;

/**
 * Propagates the identity the submitting thread runs as.
 */
public class SecurityContextProvider implements ContextProvider {
	private static final long serialVersionUID = 1L;
	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
			.doPrivileged(PrivilegedActions.getKernelIdentityAction());

	protected transient SubjectManager subjectManager = SubjectManager.getSubjectManager();

	public ContextHandle save(Map<String, String> executionProperties) {
		return new SubjectHandle(subjectManager.getCurrentSubject(KERNEL_ID));
	}

	public ContextHandle setup(ContextHandle contextHandle) {
		if (!(contextHandle instanceof SubjectHandle)) {
			return null;
		}
		subjectManager.pushSubject(KERNEL_ID, ((SubjectHandle) contextHandle).subject);
		return contextHandle;
	}

	public void reset(ContextHandle contextHandle) {
		if (contextHandle instanceof SubjectHandle) {
			subjectManager.popSubject(KERNEL_ID);
		}
	}

	public String getContextType() {
		return "security";
	}

	public int getConcurrentObjectType() {
		return -1;
	}

	private Object readResolve() {
		subjectManager = SubjectManager.getSubjectManager();
		return this;
	}

	private static final class SubjectHandle implements ContextHandle {
		private static final long serialVersionUID = 1L;
		private final transient AbstractSubject subject;

		SubjectHandle(AbstractSubject subject) {
			this.subject = subject;
		}
	}
}
