/*
 * End-to-end tests of the node over TCP on 127.0.0.1. Each test builds nodes through a fresh
 * Loopback, and the @AfterEach method stops them. Most tests follow the same order: start a
 * server, give the client a static peer, start the client, wait for the peer to open, then send
 * echo requests. Some tests drive the wire or the log directly, such as a raw socket CER, counting
 * watchdog answers in the log, or a Launcher started from command-line arguments.
 */
package com.bea.wcp.diameter;

import static com.bea.wcp.diameter.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.provider.NioProvider;
import com.bea.wcp.diameter.util.Launcher;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Two nodes on 127.0.0.1: capability exchange, request/answer, timeout, disconnect. */
@Timeout(30)
class NodeLoopbackTest {
    /**
     * One Loopback per test instance; JUnit creates a new instance for each test, so nodes never
     * leak from one test to the next.
     */
    private final Loopback lb = new Loopback();

    @AfterEach
    void stop() throws Exception { lb.stop(); }

    /** A started server and a client node with the server as static peer, both with EchoApp. */
    private Node[] pair(EchoApp serverApp) throws Exception {
        // The server starts before the client is given it as a peer, so the client's first connect
        // attempt finds a listening socket.
        int sp = freePort();
        Node s = lb.node("server.test", sp, false, serverApp);
        s.start();
        Node c = lb.node("client.test", freePort(), false, new EchoApp());
        c.getPeerTable().addPeer("server.test", LO, sp);
        c.start();
        // Only the client side is awaited here; callers that need the server's view wait on it
        // themselves.
        assertTrue(c.getPeer("server.test").waitForOpen(5000));
        return new Node[] { s, c };
    }

    @Test
    void capabilityExchangeOpensBothSidesAndRequestIsAnswered() throws Exception {
        Node[] n = pair(new EchoApp());
        // The side that dialed reaches I_OPEN and the side that accepted reaches R_OPEN.
        assertEquals(PeerState.I_OPEN, n[1].getPeer("server.test").getState());
        // The server may finish its side a little later than the client, so the test waits instead
        // of reading the state at once.
        assertTrue(n[0].getPeer("client.test").waitForOpen(2000));
        assertEquals(PeerState.R_OPEN, n[0].getPeer("client.test").getState());

        Request req = n[1].getApplication(APP).createRequest(ECHO_REQ);
        req.setDestinationHost("server.test");
        req.setDestinationRealm("test");
        Answer ans = req.sendAndWait(5000);
        assertEquals(ResultCode.SUCCESS, ans.getResultCode());
        // Origin-Host in the answer shows that the reply came from the server node and was not
        // produced locally.
        assertEquals("server.test", ans.getOriginHost());
    }

    @Test
    void noCommonApplicationIsRefusedWith5010() throws Exception {
        int sp = freePort();
        lb.node("server.test", sp, false, new EchoApp()).start();
        // The client supports only a different application id, so its CER and the server's EchoApp
        // have no application in common.
        Node c = lb.node("client.test", freePort(), false, new Application() {
            public ApplicationId getId() { return new ApplicationId(16777002, true); }
        });
        c.start();
        try (Socket so = new Socket(LO, sp)) {
            // A real socket carries the client's encoded CER, so the test can read the server's
            // CEA bytes itself rather than going through the client's peer logic.
            ByteBuffer cer = new Peer.CER(c).encode();
            so.getOutputStream().write(cer.array(), 0, cer.limit());
            DataInputStream in = new DataInputStream(so.getInputStream());
            // A Diameter header is 20 bytes. Message.getLength reads the total length from it, the
            // buffer is sized to that total, and the rest is read into the same array after the
            // header. For example, a total of 120 means 100 more bytes are read.
            byte[] hdr = new byte[20];
            in.readFully(hdr);
            ByteBuffer bb = ByteBuffer.allocate(Message.getLength(ByteBuffer.wrap(hdr))).put(hdr);
            in.readFully(bb.array(), 20, bb.capacity() - 20);
            // rewind puts the position back to 0, so decoding starts at the header that was copied
            // in.
            bb.rewind();
            Answer cea = (Answer) Message.decode(bb, null);
            cea.decodeAvps(bb);
            cea.validate();
            assertEquals(ResultCode.NO_COMMON_APPLICATION, cea.getResultCode());
            // With a 3 s read timeout, a server that keeps the socket open fails the test with a
            // timeout instead of blocking until the class-wide limit. read() returns -1 only once
            // the server has closed the connection.
            so.setSoTimeout(3000);
            assertEquals(-1, in.read(), "server must close the connection");
        }
        // The server is the first node registered in lb, so index 0 is the server.
        Peer p = lb.nodes().get(0).getPeer("client.test");
        assertFalse(p.isOpen());
    }

    @Test
    void requestToSilentPeerEndsInUnableToDeliver() throws Exception {
        EchoApp silent = new EchoApp();
        silent.silent = true;
        Node[] n = pair(silent);
        EchoApp app = (EchoApp) n[1].getApplication(APP);
        Request req = app.createRequest(ECHO_REQ);
        req.setDestinationHost("server.test");
        req.setDestinationRealm("test");
        long t0 = System.currentTimeMillis();
        // The silent server never answers. The only answer can be the one the client produces when
        // the 700 ms timeout runs out, and it is delivered to EchoApp.rcvAnswer.
        req.send(700);
        Answer ans = app.answers.poll(5, TimeUnit.SECONDS);
        assertNotNull(ans);
        // At least 700 ms must have passed, which rules out an immediate local failure being
        // mistaken for the timeout.
        assertTrue(System.currentTimeMillis() - t0 >= 700);
        assertEquals(ResultCode.UNABLE_TO_DELIVER, ans.getResultCode());
        // The timeout answer must stay linked to the exact request object that was sent.
        assertSame(req, ans.getRequest());
    }

    @Test
    void stopSendsDprAndPeerCloses() throws Exception {
        Node[] n = pair(new EchoApp());
        Peer atServer = n[0].getPeer("client.test");
        // The server's peer must be open first; otherwise a closed state would prove nothing about
        // the disconnect.
        assertTrue(atServer.waitForOpen(2000));
        n[1].stop();
        // Stopping the client must close the peer on the far side within 3 s, and the client's own
        // peer must also end up closed.
        assertTrue(atServer.waitForClosed(3000));
        assertTrue(n[1].getPeer("server.test").isClosed());
    }

    @Test
    void simultaneousConnectsEndInOneOpenConnection() throws Exception {
        int pa = freePort(), pb = freePort();
        Node a = lb.node("a.test", pa, false, new EchoApp());
        Node b = lb.node("b.test", pb, false, new EchoApp());
        a.start();
        b.start();
        a.getPeerTable().addPeer("b.test", LO, pb); // both connect at once; election (RFC 3588 5.6.4)
        b.getPeerTable().addPeer("a.test", LO, pa);
        assertTrue(a.getPeer("b.test").waitForOpen(5000));
        assertTrue(b.getPeer("a.test").waitForOpen(5000));
        // Each pair is used in both orders, so a request goes a to b and then b to a. This shows
        // that the one connection left after the election carries traffic both ways.
        for (Node[] n : new Node[][] { { a, b }, { b, a } }) {
            Request req = n[0].getApplication(APP).createRequest(ECHO_REQ);
            req.setDestinationHost(n[1].getHost());
            req.setDestinationRealm("test");
            assertEquals(ResultCode.SUCCESS, req.sendAndWait(5000).getResultCode());
        }
    }

    @Test
    void peerReconnectsAfterRemoteReboot() throws Exception {
        int sp = freePort();
        Node s = lb.node("server.test", sp, false, new EchoApp());
        s.start();
        Node c = lb.node("client.test", freePort(), false, new EchoApp());
        // A short retry delay lets the client redial the restarted server within the 8000 ms wait
        // below.
        c.getPeerTable().setPeerRetryDelay(1);
        c.getPeerTable().addPeer("server.test", LO, sp);
        c.start();
        Peer p = c.getPeer("server.test");
        assertTrue(p.waitForOpen(5000));
        s.stop(); // DPR with cause REBOOTING
        assertTrue(p.waitForClosed(3000));
        // A closed peer that is not stopped is still due to reconnect; a stopped one would not
        // come back.
        assertFalse(p.isStopped());
        // A new node with the same host name on the same port stands in for the rebooted server.
        lb.node("server.test", sp, false, new EchoApp()).start();
        assertTrue(p.waitForOpen(8000));
    }

    @Test
    void watchdogKeepsIdleConnectionOpen() throws Exception {
        int sp = freePort();
        lb.node("server.test", sp, false, new EchoApp()).start();
        Node c = lb.node("client.test", freePort(), false, new EchoApp());
        // The watchdog timeout is short, so that two watchdog exchanges happen within the 16 s
        // loop below.
        c.getPeerTable().setWatchdogTimeout(6);
        // Message debugging makes the node log its messages, which the handler counts by the
        // answer's command name.
        c.setMsgDebug(true);
        AtomicInteger dwa = new AtomicInteger();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage() != null && r.getMessage().contains("Device-Watchdog-Answer")) dwa.incrementAndGet();
            }
            public void flush() { }
            public void close() { }
        };
        // The handler is attached to the logger named after CoreLogger, which is where the counted
        // message records have to appear.
        Logger log = Logger.getLogger(CoreLogger.class.getName());
        log.addHandler(h);
        try {
            c.getPeerTable().addPeer("server.test", LO, sp);
            c.start();
            Peer p = c.getPeer("server.test");
            assertTrue(p.waitForOpen(5000));
            // an unanswered DWR would close the peer Tw after it was sent, before the second DWR
            for (long end = System.currentTimeMillis() + 16000; dwa.get() < 2 && System.currentTimeMillis() < end; )
                Thread.sleep(200);
            // Exactly two answers are expected, because the loop stops polling once the count
            // reaches two.
            assertEquals(2, dwa.get());
            assertEquals(PeerState.I_OPEN, p.getState());
        } finally {
            // The handler is removed even on failure, so it does not keep counting during later
            // tests in the same JVM.
            log.removeHandler(h);
        }
    }

    @Test
    void launcherClientModeConnectsToServer() throws Exception {
        int sp = freePort();
        lb.node("server.test", sp, false, new EchoApp()).start();
        Launcher l = new Launcher(new EchoApp());
        try {
            // -sp gives the static peer's address and port, and -dh gives the destination host.
            // start returns true only once the client has been set up from these arguments.
            assertTrue(l.start(new String[] { "-h", "client.test", "-r", "test", "-a", "127.0.0.1",
                "-p", "" + freePort(), "-sp", "127.0.0.1", "" + sp, "-dh", "server.test" }));
            Request req = l.getNode().getApplication(APP).createRequest(ECHO_REQ);
            req.setDestinationRealm("test");
            assertEquals(ResultCode.SUCCESS, req.sendAndWait(5000).getResultCode());
        } finally {
            // The Launcher's node was not created through lb, so it is stopped here rather than in
            // the @AfterEach method.
            l.getNode().stop();
        }
    }

    @Test
    void sctpNodesOpen() throws Exception {
        boolean sctp;
        try {
            // Opening and closing a channel probes for SCTP support. Catching Throwable also
            // covers a missing class or native library, not just IOException.
            com.sun.nio.sctp.SctpChannel.open().close();
            sctp = true;
        } catch (Throwable t) {
            sctp = false;
        }
        // The assumption skips the test instead of failing it on hosts without SCTP.
        assumeTrue(sctp, "SCTP is not available on this machine");
        int sp = freePort();
        // These nodes are built directly rather than through lb, so the finally block below is
        // what stops both of them.
        Node s = new Node(new NioProvider(), "server.test", "test", LO, sp, false, true);
        s.getPeerTable().setAllowDynamicPeers(true);
        s.getAppManager().addApplication(new EchoApp());
        Node c = new Node(new NioProvider(), "client.test", "test", LO, freePort());
        c.getAppManager().addApplication(new EchoApp());
        try {
            s.start();
            // The peer is added with the "sctp" transport name; the other tests use the
            // address-and-port overload of addPeer.
            c.getPeerTable().addPeer(new Peer(c, "server.test", LO, sp, "sctp"));
            c.start();
            assertTrue(c.getPeer("server.test").waitForOpen(5000));
        } finally {
            c.stop();
            s.stop();
        }
    }
}
