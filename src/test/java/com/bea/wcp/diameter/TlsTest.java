/*
 * Tests TLS between two nodes. Each run creates a fresh RSA key with the JDK's keytool, and the
 * same store serves as key store and trust store on both nodes, so each side trusts the other's
 * certificate. tlsPair starts the server and then the client and returns the client. The tests
 * then either exchange requests of several sizes or expect the peer to stay closed when the
 * certificate names another host.
 */
package com.bea.wcp.diameter;

import static com.bea.wcp.diameter.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** CER/CEA, then the TLS handshake, with key and trust stores set through the Node API. */
@Timeout(60)
class TlsTest {
    private final Loopback lb = new Loopback();

    @AfterEach
    void stop() throws Exception { lb.stop(); }

    /** Starts a TLS server "server.test" and a client that dials it, both with one key named by ext; returns the client. */
    private Node tlsPair(Path dir, String... ext) throws Exception {
        char[] pw = "secret".toCharArray();
        File ks = dir.resolve("node.jks").toFile();
        // Runs keytool from the running JDK, so no separate install is needed. It makes a
        // self-signed RSA 2048 key with CN=localhost, valid for 2 days, in a JKS file under the
        // temporary directory.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "node", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(),
            "-storepass", "secret", "-keypass", "secret"));
        // Extra keytool arguments, such as a subject alternative name, are appended after the
        // fixed ones.
        cmd.addAll(List.of(ext));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // keytool's output is read to the end before waitFor, so a full output pipe cannot block
        // the child. A nonzero exit code fails the test.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pw); }

        int sp = freePort();
        Node s = lb.node("server.test", sp, true, new EchoApp());
        Node c = lb.node("client.test", freePort(), true, new EchoApp());
        // Both nodes get the identical key and trust material, so trust never depends on a second
        // certificate.
        for (Node n : new Node[] { s, c }) {
            n.setKeyStore(store);
            n.setTrustStore(store);
            n.setKeyStorePasswd(pw);
        }
        s.start();
        c.getPeerTable().addPeer("server.test", LO, sp);
        c.start();
        return c;
    }

    @Test
    void tlsNodesOpenAndExchangeRequests(@TempDir Path dir) throws Exception {
        // The certificate carries server.test as a DNS name, matching the host the client dials,
        // so the handshake is expected to succeed.
        Node c = tlsPair(dir, "-ext", "SAN=dns:server.test");
        assertTrue(c.getPeer("server.test").waitForOpen(15000));
        // The server's node is the first one registered in lb, and its peer for the client must
        // also open.
        assertTrue(lb.nodes().get(0).getPeer("client.test").waitForOpen(5000));

        Attribute data = Attribute.define(4000, "Tls-Test-Data", 99002, Type.BYTES);
        // The sizes run zero, large, then small, so a short message right after a large one must
        // still be framed correctly.
        for (int size : new int[] { 0, 60000, 10 }) { // 60000 bytes span several TLS records
            Request req = c.getApplication(APP).createRequest(ECHO_REQ);
            req.setDestinationHost("server.test");
            req.setDestinationRealm("test");
            // The AVP carries a zeroed byte array of the given length as its payload.
            req.addAvp(data, new byte[size]);
            assertEquals(ResultCode.SUCCESS, req.sendAndWait(5000).getResultCode());
        }
    }

    @Test
    void aServerWhoseCertificateNamesAnotherHostIsNotOpened(@TempDir Path dir) throws Exception {
        Node c = tlsPair(dir); // trusted, but issued to CN=localhost, not to server.test
        // Without a name matching server.test, the peer must still be closed after 5 s.
        assertFalse(c.getPeer("server.test").waitForOpen(5000));
    }
}
