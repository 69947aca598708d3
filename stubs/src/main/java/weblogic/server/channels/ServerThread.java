// Stand-in for the host server's thread class for channel work (weblogic.server.channels).
package weblogic.server.channels;

public class ServerThread extends Thread {
	public ServerThread(ThreadGroup group, Runnable task, String name) {
		super(group, task, name);
		setDaemon(true);
	}
}
