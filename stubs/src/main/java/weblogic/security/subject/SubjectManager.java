// Stand-in for the host server's security subject (weblogic.security.subject).
package weblogic.security.subject;

import java.util.ArrayDeque;
import java.util.Deque;

import weblogic.security.SubjectUtils;

/**
 * The identity each thread runs as: a stack of subjects; an empty stack means anonymous.
 */
public class SubjectManager {
	private static final SubjectManager INSTANCE = new SubjectManager();

	private final ThreadLocal<Deque<AbstractSubject>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	public static SubjectManager getSubjectManager() {
		return INSTANCE;
	}

	public AbstractSubject getCurrentSubject(AbstractSubject kernelId) {
		AbstractSubject s = stack.get().peek();
		return s != null ? s : SubjectUtils.getAnonymousSubject();
	}

	public void pushSubject(AbstractSubject kernelId, AbstractSubject subject) {
		stack.get().push(subject);
	}

	public void popSubject(AbstractSubject kernelId) {
		stack.get().poll();
	}
}
