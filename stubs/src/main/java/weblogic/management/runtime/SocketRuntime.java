// Stand-in for the host server's runtime view of a socket (weblogic.management.runtime).
package weblogic.management.runtime;

public interface SocketRuntime {
}
