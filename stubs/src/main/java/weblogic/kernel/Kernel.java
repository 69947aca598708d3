// Stand-in for the host server's kernel (weblogic.kernel): whether the code runs inside a server.
package weblogic.kernel;

public final class Kernel {
  private static volatile boolean server;

  private Kernel() {
  }

  /** False for a standalone program; the server start stand-in (SipHost, under DiameterHost too) sets it. */
  public static boolean isServer() {
    return server;
  }

  public static void setIsServer(boolean isServer) {
    server = isServer;
  }
}
