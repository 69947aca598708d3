/*
 * Runs Node's main in a child JVM, the way the README's commands start it. The first run prints a
 * version; the second starts a node from the sample conf/diameter.xml with its ports moved to free
 * ones. The test succeeds once something accepts a TCP connection on the moved port, and the child
 * is then killed.
 */
package com.bea.wcp.diameter.management.descriptor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The README commands: Node.main -v, and Node.main on the sample diameter.xml (ports moved to free ones). */
class NodeMainTest {
  /**
   * Builds "java -cp <this classpath> com.bea.wcp.diameter.Node args…" using the running JDK. The
   * child works in dir, and its error stream is merged into standard output.
   */
  static Process java(File dir, String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "com.bea.wcp.diameter.Node";
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
  }

  @Test
  @Timeout(60)
  void mainPrintsVersionAndStartsNodeFromSample(@TempDir Path dir) throws Exception {
    Process v = java(dir.toFile(), "-v");
    assertTrue(v.waitFor(20, TimeUnit.SECONDS));
    String version = new String(v.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, v.exitValue());
    // The output must start with a non-space and contain a space followed by a dotted number, for
    // example "Node 3.1".
    assertTrue(version.matches("(?s)\\S.* \\d+\\.\\d+.*"), version);

    int port = freePort();
    // The sample's two ports are replaced. The first replacement's port is kept in port for
    // probing, so the test does not conflict with anything already bound to the standard ports.
    String xml = Files.readString(Path.of("conf/diameter.xml"))
        .replace("<port>3868</port>", "<port>" + port + "</port>")
        .replace("<port>3869</port>", "<port>" + freePort() + "</port>");
    Path conf = dir.resolve("diameter.xml");
    Files.writeString(conf, xml);
    Process node = java(dir.toFile(), conf.toString());
    try {
      boolean open = false;
      // Tries up to 150 times at 100 ms intervals, about 15 s, and stops early if the child exits,
      // since nothing would ever listen then.
      for (int i = 0; i < 150 && !open && node.isAlive(); i++) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
          open = true;
        } catch (java.io.IOException e) {
          Thread.sleep(100);
        }
      }
      assertTrue(open, () -> "node did not listen; alive=" + node.isAlive());
    } finally {
      // The child is killed in finally, and the test waits up to 10 s for it to exit, so no JVM
      // outlives the test.
      node.destroyForcibly();
      node.waitFor(10, TimeUnit.SECONDS);
    }
  }
}
