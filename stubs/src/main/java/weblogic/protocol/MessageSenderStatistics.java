// Stand-in for the host server's message sender statistics of a connection (weblogic.protocol).
package weblogic.protocol;

public interface MessageSenderStatistics {
}
