// Stand-in for the host server's application lifecycle listener (weblogic.application).
package weblogic.application;

public abstract class ApplicationLifecycleListener {
}
