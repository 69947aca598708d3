/*
 * Runs a full SIP host on the sample configuration with its threshold tightened, and sends OPTIONS
 * over UDP. The request is answered 200 normally, 503 while the transport queue is over the
 * threshold, and 200 again once the queue empties. The test ends by checking that stopping the
 * host leaves no Threshold.RefreshThread running.
 */
package com.bea.wcp.sip.engine.server.olp;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.olp.collector.QueueLengthCollectorTest;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import weblogic.sip.host.SipHost;
import weblogic.sip.host.TestApps;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

class OverloadedServerTest {

  /**
   * n makes branch and Call-ID unique for each request, so each is a new transaction. from is the
   * socket's own port, so the reply comes back to it.
   */
  static String options(int port, int from, int n) {
    return "OPTIONS sip:sipserver@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + from
        + ";branch=z9hG4bKolp" + n + "\r\nFrom: <sip:probe@127.0.0.1>;tag=o1\r\nTo: <sip:sipserver@127.0.0.1>\r\n"
        + "Call-ID: olp" + n + "@127.0.0.1\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
  }

  static String exchange(DatagramSocket s, int port, int n) throws Exception {
    return TestApps.exchange(s, port, options(port, s.getLocalPort(), n));
  }

  @Test
  @Timeout(60)
  void sampleOverloadProtectionAnswers503WhileTheQueueIsOverItsThresholdAndStopsWithTheServer(@TempDir Path dir) throws Exception {
    // the sample configuration, sampled every 10 ms on the last value against 2 queued tasks
    String conf = Files.readString(Path.of("conf/sipserver.xml"))
        .replace("<threshold-value>200<", "<threshold-value>2<").replace("<sampling-interval>1000<", "<sampling-interval>10<")
        .replace("<sampling-number>5<", "<sampling-number>1<").replace("<algorithm-name>average<", "<algorithm-name>value<");
    // The edited copy goes to the temp directory, so the sample file stays unchanged.
    File file = Files.writeString(dir.resolve("sipserver.xml"), conf).toFile();
    // Port 0 asks for a free port; the real UDP port is read back with TestApps.port.
    SipHost host = SipHost.start(file.getPath(), "127.0.0.1", 0);
    CountDownLatch release = new CountDownLatch(1);
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // A 5 s receive timeout makes a lost reply fail the test instead of blocking it.
      s.setSoTimeout(5000);
      int udp = TestApps.port("udp");
      // Before loading, the server answers normally.
      assertTrue(exchange(s, udp, 1).startsWith("SIP/2.0 200 "));

      // find, not findOrCreate: the host made this manager, possibly with several threads, which
      // occupy handles.
      WorkManager transport = WorkManagerFactory.getInstance().find("wlss.transport");
      QueueLengthCollectorTest.occupy(transport, "wlss.transport", release);
      // Together with occupy's waiting blocker, these two make 3 queued tasks, over the threshold
      // of 2.
      transport.schedule(() -> {});
      transport.schedule(() -> {});
      OverloadProtection olp = OverloadProtection.getInstance();
      // Waits until a sample taken at the 10 ms interval has seen the queue over the threshold.
      for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !olp.isBusy(); Thread.sleep(5)) {
        assertTrue(System.nanoTime() < end, "not overloaded");
      }
      String res = exchange(s, udp, 2);
      // The reply text serves as the failure message.
      assertTrue(res.startsWith("SIP/2.0 503 "), res);

      // Once the queue drains, sampling turns busy off, so the next request gets 200.
      release.countDown();
      for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); olp.isBusy(); Thread.sleep(5)) {
        assertTrue(System.nanoTime() < end, "still overloaded");
      }
      assertTrue(exchange(s, udp, 3).startsWith("SIP/2.0 200 "));
    } finally {
      // Opened again in finally so the blocked threads end even if an assertion failed earlier; a
      // second countDown has no effect.
      release.countDown();
      host.stop();
    }
    // the server's stop ends the thresholds' sampling
    for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof Threshold.RefreshThread); Thread.sleep(5)) {
      // Polls the live threads for up to 10 s until no RefreshThread is left.
      assertTrue(System.nanoTime() < end, "thresholds still sampling");
    }
  }
}
