/*
 * Test helper that builds Diameter nodes on the loopback address and registers an echo application
 * on them. Tests create each node through node() or add it to nodes(), so that stop() can end all
 * of them after the test. EchoApp answers requests with SUCCESS unless it is silenced. It queues
 * every answer it receives, so a test can send without waiting and poll for the reply later.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.provider.NioProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Nodes on 127.0.0.1 for the loopback tests, with an echo application; stop() ends them all. */
class Loopback {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    /**
     * The application id, the request and the answer both use this value, so nodes built here
     * share one common application during the capability exchange.
     */
    static final int APP = 16777001;
    static final ApplicationId ID = new ApplicationId(APP, true);
    /**
     * The request and the answer use the same command code and differ only in the request flag,
     * which is the third argument of define.
     */
    static final Command ECHO_REQ = Command.define(8388001, APP, "Echo-Request", true, true);
    static final Command ECHO_ANS = Command.define(8388001, APP, "Echo-Answer", false, true);

    /** Answers SUCCESS unless silent; keeps every answer it receives. */
    static class EchoApp extends Application {
        /**
         * Answers to requests sent with send(timeout) arrive here through rcvAnswer. This includes
         * answers the local node creates when a request times out, so tests wait on this queue
         * instead of blocking in sendAndWait.
         */
        final BlockingQueue<Answer> answers = new LinkedBlockingQueue<Answer>();
        /**
         * Tests set this before the node starts. The field is volatile so that the write is seen
         * by whichever thread later calls rcvRequest.
         */
        volatile boolean silent;

        public ApplicationId getId() { return ID; }

        protected void rcvRequest(Request req) throws IOException {
            // A silent app leaves the request unanswered, so the sender's timeout or failover path
            // has to produce the result.
            if (!silent) req.createAnswer(ResultCode.SUCCESS).send();
        }

        protected void rcvAnswer(Answer ans) { answers.add(ans); }
    }

    private final List<Node> nodes = new ArrayList<Node>();

    List<Node> nodes() { return nodes; }

    static int freePort() throws IOException {
        // Binds port 0 on loopback so the system picks a port, then closes the socket on return so
        // the node can bind that number next.
        try (ServerSocket s = new ServerSocket(0, 1, LO)) { return s.getLocalPort(); }
    }

    Node node(String host, int port, boolean tls, Application app) throws Exception {
        Node n = new Node(new NioProvider(), host, "test", LO, port, tls);
        // Lets the node accept a connection from a host it was never given through addPeer; the
        // server nodes in the tests depend on this.
        n.getPeerTable().setAllowDynamicPeers(true);
        if (app != null) n.getAppManager().addApplication(app);
        // The node is recorded before the caller starts it, so stop() ends it even when a later
        // step of the test fails.
        nodes.add(n);
        return n;
    }

    void stop() throws IOException {
        for (Node n : nodes) n.stop();
        // Clearing the list means a second stop() call does not stop the same nodes twice.
        nodes.clear();
    }
}
