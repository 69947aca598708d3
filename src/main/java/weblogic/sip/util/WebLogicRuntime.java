package weblogic.sip.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.subject.SubjectManager;

/**
 * The SIP server's single entry to the hosting server: its identity, its management view and
 * running code as a given subject.
 */
public final class WebLogicRuntime {
    private static final WebLogicRuntime INSTANCE = new WebLogicRuntime();

    private final AuthenticatedSubject kernelId = (AuthenticatedSubject) AccessController
            .doPrivileged(PrivilegedActions.getKernelIdentityAction());

    private WebLogicRuntime() {
    }

    public static WebLogicRuntime getWebLogicRuntime() {
        return INSTANCE;
    }

    /** The server's own identity. */
    public AuthenticatedSubject getKernelId() {
        return kernelId;
    }

    public RuntimeAccess getRuntimeAccess() {
        return ManagementService.getRuntimeAccess(kernelId);
    }

    public String getServerName() {
        return getRuntimeAccess().getServer().getName();
    }

    /** The class path the server was started with (entries split by the path separator). */
    public String getWeblogicClassPath() {
        return System.getProperty("java.class.path", "");
    }

    /** Runs action with subject as the thread's identity, then restores the previous one. */
    public Object runAs(AuthenticatedSubject subject, PrivilegedAction action) {
        SubjectManager sm = SubjectManager.getSubjectManager();
        sm.pushSubject(kernelId, subject);
        try {
            return action.run();
        } finally {
            sm.popSubject(kernelId);
        }
    }

    /**
     * Like {@link #runAs(AuthenticatedSubject, PrivilegedAction)}; a checked exception of the
     * action comes out wrapped in a PrivilegedActionException.
     */
    public Object runAs(AuthenticatedSubject subject, PrivilegedExceptionAction action)
            throws PrivilegedActionException {
        SubjectManager sm = SubjectManager.getSubjectManager();
        sm.pushSubject(kernelId, subject);
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            sm.popSubject(kernelId);
        }
    }
}
