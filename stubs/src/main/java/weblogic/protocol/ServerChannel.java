// Stand-in for the host server's network channel (weblogic.protocol).
package weblogic.protocol;

/**
 * A network channel (listen address and protocol) of the server.
 */
public interface ServerChannel {
}
