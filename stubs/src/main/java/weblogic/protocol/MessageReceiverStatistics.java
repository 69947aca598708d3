// Stand-in for the host server's message receiver statistics of a connection (weblogic.protocol).
package weblogic.protocol;

public interface MessageReceiverStatistics {
}
