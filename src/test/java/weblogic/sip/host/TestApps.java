package weblogic.sip.host;

import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.setup.SipServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Test applications for the running server of {@link SipHost}, and the ports it listens on. */
public final class TestApps {

  private TestApps() {
  }

  /** A folder dir/name whose sip.xml names the application and its main servlet. */
  public static File app(Path dir, String name, Class<?> servlet) throws IOException {
    Path xml = dir.resolve(name + "/WEB-INF/sip.xml");
    Files.createDirectories(xml.getParent());
    Files.writeString(xml, "<sip-app xmlns=\"http://www.jcp.org/xml/ns/sipservlet\""
        + " xmlns:javaee=\"http://java.sun.com/xml/ns/javaee\" version=\"1.1\"><app-name>" + name + "</app-name>"
        + "<servlet><javaee:servlet-name>s</javaee:servlet-name><javaee:servlet-class>" + servlet.getName()
        + "</javaee:servlet-class></servlet><servlet-selection><main-servlet>s</main-servlet></servlet-selection></sip-app>");
    return dir.resolve(name).toFile();
  }

  /**
   * The same with a WEB-INF/beans.xml, so that the module gets its CDI container, and the servlet and the other
   * classes copied into WEB-INF/classes, so that the module's own loader defines them.
   */
  public static File cdiApp(Path dir, String name, Class<?> servlet, Class<?>... classes) throws IOException {
    Path app = app(dir, name, servlet).toPath();
    Files.write(app.resolve("WEB-INF/beans.xml"), new byte[0]);
    List<Class<?>> all = new ArrayList<>(List.of(classes));
    all.add(servlet);
    for (Class<?> c : all) {
      Path to = app.resolve("WEB-INF/classes/" + c.getName().replace('.', '/') + ".class");
      Files.createDirectories(to.getParent());
      try (InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")) {
        Files.copy(in, to);
      }
    }
    return app.toFile();
  }

  /** The HTTP port of the host's web container (started with -Dsiphost.http). */
  public static int httpPort(SipHost host) {
    return host.web.port();
  }

  /** The running server's listen port for the transport ("udp", "tcp"); -1 if it has none. */
  public static int port(String transport) {
    for (Iterator<Connector> it = SipServer.theOne().getSipService().getSipServer().getConnectorManager()
        .getConnectors(); it.hasNext();) {
      Connector c = it.next();
      if (transport.equals(c.getTransportName())) return c.getListenPort();
    }
    return -1;
  }

  /** Sends the message (unless null) to the loopback port, and returns the next datagram the socket receives. */
  public static String exchange(DatagramSocket s, int port, String msg) throws IOException {
    if (msg != null) {
      byte[] b = msg.getBytes(StandardCharsets.UTF_8);
      s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    s.receive(p);
    return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
  }
}
