// Stand-in for the host server's barrier of a graceful switch to administration mode (weblogic.application).
package weblogic.application;

public interface AdminModeCompletionBarrier {
}
