// Stand-in for the host server's runtime view of one connection on a network channel (weblogic.management.runtime).
package weblogic.management.runtime;

public interface ServerConnectionRuntime {
}
