/*
 * Loopback tests for the charging, policy and Sh simulators and their client applications. A
 * simulator runs either in this JVM through Launcher as host sim.test, or in a child JVM through
 * its own main. client() then builds a node with the application and sim.test as its peer, waits
 * for the peer to open, and points the application's requests at sim.test. Tests send requests and
 * compare result codes through rc(). After each test, the nodes are stopped and any child JVMs are
 * killed.
 */
package com.bea.wcp.diameter.util;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.*;
import com.bea.wcp.diameter.accounting.*;
import com.bea.wcp.diameter.cc.*;
import com.bea.wcp.diameter.charging.*;
import com.bea.wcp.diameter.gx.*;
import com.bea.wcp.diameter.gxx.*;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions.ReAuthRequestType;
import com.bea.wcp.diameter.provider.NioProvider;
import com.bea.wcp.diameter.re.*;
import com.bea.wcp.diameter.rx.*;
import com.bea.wcp.diameter.s9.*;
import com.bea.wcp.diameter.sh.*;
import com.bea.wcp.diameter.sy.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Each simulator started as its main does, and its client API talking to it over 127.0.0.1. */
@Timeout(60)
public class SimulatorLoopbackTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    private final List<Node> nodes = new ArrayList<Node>();
    private final List<Process> procs = new ArrayList<Process>();

    @AfterEach
    void stop() throws Exception {
        for (Node n : nodes) n.stop();
        // Each child JVM is killed and waited for, so its port and process are gone before the
        // next test.
        for (Process p : procs) p.destroyForcibly().waitFor();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, LO)) { return s.getLocalPort(); }
    }

    /** Starts the simulator through Launcher on a free loopback port as host "sim.test"; returns the port. */
    int simulator(Simulator sim) throws IOException {
        // The port is chosen here and passed to the simulator with -p, so client() knows where to
        // connect.
        int port = freePort();
        Launcher l = new Launcher(sim);
        assertTrue(l.start(new String[] { "-h", "sim.test", "-r", "test", "-a", "127.0.0.1", "-p", "" + port }));
        nodes.add(l.getNode());
        return port;
    }

    /** Runs a main (a simulator's, or Launcher's with -apps) in a JVM of its own, as README starts it; returns the port once it listens. */
    int simulatorProcess(String... main) throws Exception {
        int port = freePort();
        // The child uses the running JDK and this test's classpath, so it sees the same simulator
        // classes.
        List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(main));
        cmd.addAll(List.of("-h", "sim.test", "-r", "test", "-a", "127.0.0.1", "-p", "" + port));
        // The child's output is discarded, so a full pipe cannot block it and nothing needs to
        // read it.
        procs.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // Tries to connect every 100 ms. The port is returned on the first successful connect;
        // after 20 s the last connect failure is rethrown.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(LO, port)) {
                return port;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** A client node "host" with app and the simulator as its peer; the app's requests go to sim.test. */
    <A extends Application> A client(String host, A app, int simPort) throws Exception {
        // Each client gets its own free local port, so several clients can run at once, as in the
        // Sh push test.
        Node n = new Node(new NioProvider(), host, "test", LO, freePort());
        n.getAppManager().addApplication(app);
        n.getPeerTable().addPeer("sim.test", LO, simPort);
        nodes.add(n);
        n.start();
        assertTrue(n.getPeer("sim.test").waitForOpen(5000));
        // The destination is set only after the peer is open, and it applies to every request the
        // application creates afterwards.
        app.setDestinationRealm("test");
        app.setDestinationHost("sim.test");
        return app;
    }

    /**
     * Reduces an answer's result code to its number, so assertions can compare it with plain ints.
     */
    static int rc(Answer a) {
        return a.getResultCode().getCode();
    }

    @Test
    void roCreditControlInitialUpdateTermination() throws Exception {
        RoApplication ro = client("client.test", new RoApplication(), simulator(new RoSimulator()));
        RoSession s = ro.createSession();
        // Sends one CCR for each value of RequestType except EVENT, in declaration order, on one
        // RoSession. Each answer must echo its request type, and the session must be terminated at
        // the end.
        for (RequestType t : RequestType.values()) {
            if (t == RequestType.EVENT) continue;
            CCR ccr = s.createCCR(t);
            ccr.setServiceContextId("32260@3gpp.org");
            CCA cca = (CCA) ccr.sendAndWait(5000);
            assertEquals(2001, rc(cca));
            assertEquals(t, cca.getCCRequestType());
        }
        assertTrue(s.isTerminated());
    }

    @Test
    void roSimulatorRefusesMissingAvpAndOutOfOrderNumber() throws Exception {
        RoApplication ro = client("client.test", new RoApplication(), simulator(new RoSimulator()));
        // no Service-Context-Id
        assertEquals(5005, rc(ro.createSession().createCCR(RequestType.INITIAL).sendAndWait(5000)));
        // a plain session skips the client's own ordering, so the simulator's rules are reached
        Session s = new Session(ro);
        // After INITIAL number 0, the simulator refuses an UPDATE that reuses number 0 and a
        // second INITIAL with number 1. It then accepts TERMINATION number 1.
        assertEquals(2001, rc(ccr(s, RequestType.INITIAL, 0).sendAndWait(5000)));
        assertEquals(5012, rc(ccr(s, RequestType.UPDATE, 0).sendAndWait(5000)));
        assertEquals(5012, rc(ccr(s, RequestType.INITIAL, 1).sendAndWait(5000)));
        assertEquals(2001, rc(ccr(s, RequestType.TERMINATION, 1).sendAndWait(5000)));
    }

    @Test
    void roCreditControlRequestIsSentAgainAfterItsPeerWasUnavailable() throws Exception {
        RoApplication ro = client("client.test", new RoApplication(), simulator(new RoSimulator()));
        // down.test is a peer on a fresh free port where nothing listens, so sending to it fails.
        ro.getNode().getPeerTable().addPeer("down.test", LO, freePort());
        RoSession s = ro.createSession();
        CCR ccr = s.createCCR(RequestType.INITIAL);
        ccr.setServiceContextId("32260@3gpp.org");
        ccr.setDestinationHost("down.test");
        // Sending to the unreachable peer throws. The same CCR object is then sent to sim.test and
        // must succeed, so the failed attempt must not have left it unusable.
        assertThrows(IOException.class, () -> ccr.sendAndWait(5000));
        ccr.setDestinationHost("sim.test");
        assertEquals(2001, rc(ccr.sendAndWait(5000)));
    }

    /**
     * Builds a CCR on any Session with an explicit type and number, bypassing RoSession's
     * createCCR; the type and number are set by hand here.
     */
    static CCR ccr(Session s, RequestType t, int n) {
        CCR ccr = (CCR) s.createRequest(CreditControl.CCR);
        ccr.setServiceContextId("32260@3gpp.org");
        ccr.setCCRequestType(t);
        ccr.setCCRequestNumber(n);
        return ccr;
    }

    @Test
    void rfAccountingStartInterimStopWithIntervalCappedAtMinInterval() throws Exception {
        // The property is set only around starting the simulator and cleared in finally, so it
        // does not affect other tests in the JVM.
        System.setProperty(RfSimulator.PARAM_MIN_INTERVAL, "300");
        int port;
        try {
            port = simulator(new RfSimulator());
        } finally {
            System.clearProperty(RfSimulator.PARAM_MIN_INTERVAL);
        }
        RfSession s = client("client.test", new RfApplication(), port).createSession();
        int n = 0;
        for (RecordType t : new RecordType[] { RecordType.START, RecordType.INTERIM, RecordType.STOP }) {
            ACR acr = s.createACR(t);
            // Each request asks for an interval of 600. The simulator answers 300, its configured
            // minimum, for START and INTERIM, and -1 for STOP.
            acr.setAcctInterimInterval(600);
            ACA aca = (ACA) acr.sendAndWait(5000);
            assertEquals(2001, rc(aca));
            assertEquals(t, aca.getAccountingRecordType());
            // The record numbers in the answers run 0, 1, 2 in sending order.
            assertEquals(n++, aca.getAccountingRecordNumber());
            assertEquals(t == RecordType.STOP ? -1 : 300, aca.getAcctInterimInterval());
        }
        assertTrue(s.isTerminated());
    }

    @Test
    void gxSessionAndOutOfOrderNumber() throws Exception {
        GxApplication gx = client("client.test", new GxApplication(), simulator(new GxSimulator()));
        GxClientSession s = gx.createSession();
        for (RequestType t : new RequestType[] { RequestType.INITIAL, RequestType.UPDATE, RequestType.TERMINATION }) {
            GxCCA cca = (GxCCA) s.createCCR(t).sendAndWait(5000);
            assertEquals(2001, rc(cca));
            assertEquals(t, cca.getCCRequestType());
        }
        assertTrue(s.isTerminated());
        // A plain Session skips GxClientSession's own numbering, so the request numbers set below
        // reach the simulator unchanged.
        Session raw = new Session(gx);
        GxCCR ccr = (GxCCR) raw.createRequest(GxFactory.GXCCR);
        ccr.setCCRequestType(RequestType.INITIAL);
        ccr.setCCRequestNumber(3);
        // INITIAL with number 3 is accepted, and an UPDATE with the lower number 2 is then refused
        // with 5012.
        assertEquals(2001, rc(ccr.sendAndWait(5000)));
        ccr = (GxCCR) raw.createRequest(GxFactory.GXCCR);
        ccr.setCCRequestType(RequestType.UPDATE);
        ccr.setCCRequestNumber(2);
        assertEquals(5012, rc(ccr.sendAndWait(5000)));
        // the peer's own error answer reaches the requester, though it fails the checks of a success
        ccr = (GxCCR) raw.createRequest(GxFactory.GXCCR);
        ccr.setCCRequestType(RequestType.EVENT);
        ccr.setCCRequestNumber(4);
        assertEquals(5004, rc(ccr.sendAndWait(5000)));
    }

    @Test
    void gxSimulatorLoadedByLauncherAppsDefinesItsAvps() throws Exception {
        // The child JVM runs Launcher with -apps naming GxSimulator, so the simulator is loaded by
        // class name. An INITIAL answered 2001 is the only check.
        GxApplication gx = client("client.test", new GxApplication(),
            simulatorProcess(Launcher.class.getName(), "-apps", GxSimulator.class.getName()));
        assertEquals(2001, rc(gx.createSession().createCCR(RequestType.INITIAL).sendAndWait(5000)));
    }

    @Test
    void gxxSimulatorInItsOwnProcessAnswersReAuthAndCreditControl() throws Exception {
        GxxApplication gxx = client("client.test", new GxxApplication(), simulatorProcess(GxxSimulator.class.getName()));
        // A RAR goes from the client application to the simulator, followed by a CCR INITIAL with
        // number 0 on a client session; both must return 2001.
        assertEquals(2001, rc(gxx.createRAR(ReAuthRequestType.AUTHORIZE_ONLY).sendAndWait(5000)));
        GxxCCR ccr = (GxxCCR) gxx.createClientSession().createRequest(GxxFactory.GXXCCR);
        ccr.setCCRequestType(RequestType.INITIAL);
        ccr.setCCRequestNumber(0);
        assertEquals(2001, rc(ccr.sendAndWait(5000)));
    }

    @Test
    void rxSessionTerminationAndAbort() throws Exception {
        RxApplication rx = client("client.test", new RxApplication(), simulator(new RxSimulator()));
        RxClientSession s = rx.createSession();
        RxASR asr = (RxASR) s.createRequest(RxFactory.ASR);
        // ASR and STR are sent on one Rx session with explicit causes, and both must be answered
        // with 2001.
        asr.setAbortCause(0);
        assertEquals(2001, rc(asr.sendAndWait(5000)));
        RxSTR str = (RxSTR) s.createRequest(RxFactory.STR);
        str.setTerminationCause(1);
        assertEquals(2001, rc(str.sendAndWait(5000)));
    }

    @Test
    void s9ClientModeTalksToS9Server() throws Exception {
        S9Simulator server = new S9Simulator();
        // History is turned on before the server starts, so getHistory records the messages the
        // server handles.
        server.setHistoryEnabled(true);
        int port = simulator(server);
        S9Simulator client = new S9Simulator();
        Launcher l = new Launcher(client);
        // returns once the peer is open and the initial S9CCR has gone out
        assertTrue(l.start(new String[] { "-h", "client.test", "-r", "test", "-a", "127.0.0.1",
            "-p", "" + freePort(), "-sp", "127.0.0.1", "" + port, "-dh", "sim.test" }));
        nodes.add(l.getNode());
        // the server answers the INITIAL S9CCR and pushes a RAR back, which the client answers 2001
        List<Message> seen = server.getHistory();
        // Polls every 50 ms for up to 5 s until the last message in the history is an S9RAA. The
        // failure message prints the history for diagnosis.
        for (long end = System.currentTimeMillis() + 5000; seen.isEmpty() || !(seen.get(seen.size() - 1) instanceof S9RAA); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "" + seen);
        }
        // The first message in the history must be the client's INITIAL S9CCR.
        assertEquals(RequestType.INITIAL, ((S9CCR) seen.get(0)).getCCRequestType());
        assertEquals(2001, rc((S9RAA) seen.get(seen.size() - 1)));
        // The session is created with this explicit id on the client simulator; its RAR goes to
        // the server and must be answered with 2001.
        S9SimulatorClientSession s = (S9SimulatorClientSession) client.createSession("client.test;1;s9");
        assertEquals(2001, rc(s.createRAR(ReAuthRequestType.AUTHORIZE_ONLY).sendAndWait(5000)));
        // the client simulator's ASR goes to its peer, not back to its own node
        client.sendASR(s);
        // Waits up to 5 s for an Abort-Session-Request to show up in the server's history text.
        for (long end = System.currentTimeMillis() + 5000; !server.getHistory().toString().contains("Abort-Session-Request"); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "" + seen);
        }
    }

    @Test
    void sySpendingLimitAndNotification() throws Exception {
        SyApplication sy = client("client.test", new SyApplication(), simulator(new SySimulator()));
        SyClientSession s = sy.createSession();
        // An initial spending-limit request and then a notification on the same Sy session must
        // both return 2001.
        assertEquals(2001, rc(s.createSLR(SLRequestType.INITIAL_REQUEST).sendAndWait(5000)));
        assertEquals(2001, rc(s.createSNR().sendAndWait(5000)));
    }

    @Test
    void rePriceRequest() throws Exception {
        ReApplication re = client("client.test", new ReApplication(), simulator(new ReSimulator()));
        // A price request is built through createPRQ with the given arguments, and its PRS must
        // report 2001.
        PRQ prq = re.createSession().createPRQ(new Date(), 0, "4940123456", 7);
        PRS prs = (PRS) prq.sendAndWait(5000);
        assertEquals(2001, rc(prs));
        // no Service-Rating: the simulator's 5005, not the requester's own timeout
        assertEquals(5005, rc(re.createSession().createRequest(ReConstants.PRQ).sendAndWait(5000)));
    }

    /**
     * One shared repository key, which the Sh tests both write and subscribe to.
     */
    static final AccessKey KEY = new AccessKey("sh://sip:alice@test/RepositoryData/presence");

    /**
     * Builds Sh-Data whose ServiceData holds a single status element, so getTextContent of
     * ServiceData returns just the status text.
     */
    static Document doc(int seq, String status) throws Exception {
        String xml = "<Sh-Data><RepositoryData><ServiceIndication>presence</ServiceIndication><SequenceNumber>"
            + seq + "</SequenceNumber><ServiceData><status>" + status + "</status></ServiceData></RepositoryData></Sh-Data>";
        return XmlUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static ShApplication sh() {
        ShApplication sh = new ShApplication();
        // Sets a 5000 ms timeout on the Sh application; the push test sets the same value on its
        // own subclass directly.
        sh.setTimeout(5000);
        return sh;
    }

    @Test
    void shProfileUpdateThenUserDataReturnsStoredDocument() throws Exception {
        ShApplication sh = client("client.test", sh(), simulator(new HssSimulator()));
        // Before any update, the simulator reports sequence number 0 and no service data for the
        // key.
        RepositoryData empty = sh.getRepositoryData(KEY);
        assertEquals(0, empty.getSequenceNumber());
        assertNull(empty.getServiceData());
        sh.putDocument(KEY, doc(0, "open"));
        assertEquals("open", sh.getRepositoryData(KEY).getServiceData().getTextContent());
        // a stored document takes only the next sequence number
        MessageException e = assertThrows(MessageException.class, () -> sh.putDocument(KEY, doc(0, "busy")));
        assertEquals(5105, e.getResultCode().getCode());
        sh.putDocument(KEY, doc(1, "busy"));
        assertEquals(1, sh.getRepositoryData(KEY).getSequenceNumber());
    }

    @Test
    void shSubscriberIsPushedUpdatesFromAnotherHost() throws Exception {
        int port = simulator(new HssSimulator());
        BlockingQueue<Object[]> pushes = new LinkedBlockingQueue<Object[]>();
        // An anonymous subclass records each push it receives, so the test can wait for it on a
        // queue.
        ShApplication a = client("a.test", new ShApplication() {
            protected void rcvPush(AccessKey key, Document doc) {
                pushes.add(new Object[] { key, doc });
            }
        }, port);
        // This client is built with its own subclass instead of sh(), so the timeout is set here.
        a.setTimeout(5000);
        ShApplication b = client("b.test", sh(), port);
        a.subscribe(KEY);
        a.putDocument(KEY, doc(0, "open"));  // the updater itself is not notified
        // Only b's update should be pushed to a. a's own earlier update does not notify a, which
        // the final 200 ms poll confirms by finding nothing more.
        b.putDocument(KEY, doc(1, "away"));
        Object[] push = pushes.poll(5, TimeUnit.SECONDS);
        assertNotNull(push);
        assertEquals(KEY, push[0]);
        assertEquals("away", new RepositoryData((Document) push[1]).getServiceData().getTextContent());
        assertNull(pushes.poll(200, TimeUnit.MILLISECONDS));
    }
}
