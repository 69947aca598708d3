// Stand-in for the host server's protocol handler (weblogic.protocol): takes the connections a channel accepts for its protocol.
package weblogic.protocol;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface ProtocolHandler {
	/**
	 * Takes over a connection accepted on a channel of the handler's protocol.
	 */
	void acceptConnection(SocketChannel socket, ServerChannel channel) throws IOException;
}
