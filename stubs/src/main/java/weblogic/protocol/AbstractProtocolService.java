// Stand-in for the host server's base of a protocol service (weblogic.protocol).
package weblogic.protocol;

/**
 * A service that registers the handlers of its protocols when the host creates it.
 */
public abstract class AbstractProtocolService {
}
