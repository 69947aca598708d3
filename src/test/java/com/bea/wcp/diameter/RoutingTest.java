/*
 * Tests how a client node picks the server for a request: Destination-Host first, then a realm
 * route, then the default route. A second test covers failover to another server when a request's
 * peer stops. Each test builds its servers and the client through a Loopback and starts the
 * servers first. It then adds the static peers and routes to the client before starting it, and
 * waits for every peer to open before sending. answeredBy reports which server answered by
 * returning the answer's Origin-Host.
 */
package com.bea.wcp.diameter;

import static com.bea.wcp.diameter.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.management.descriptor.beans.DefaultRouteBeanImpl;
import com.bea.wcp.diameter.management.descriptor.beans.RouteBeanImpl;
import com.bea.wcp.diameter.provider.NioProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A client with two servers: Destination-Host first, then the realm route, then the default route. */
@Timeout(30)
class RoutingTest {
    private final Loopback lb = new Loopback();

    @AfterEach
    void stop() throws Exception { lb.stop(); }

    @Test
    void destinationHostThenRealmRouteThenDefaultRoute() throws Exception {
        int pa = freePort(), pb = freePort();
        lb.node("a.test", pa, false, new EchoApp()).start();
        // Built directly, because Loopback.node always uses realm "test" and this server must sit
        // in realm "blue".
        Node b = new Node(new NioProvider(), "b.test", "blue", LO, pb);
        b.getPeerTable().setAllowDynamicPeers(true);
        b.getAppManager().addApplication(new EchoApp());
        // Added to lb's list so that the @AfterEach stop ends this node too.
        lb.nodes().add(b);
        b.start();

        Node c = lb.node("client.test", freePort(), false, new EchoApp());
        c.getPeerTable().addPeer("a.test", LO, pa);
        c.getPeerTable().addPeer("b.test", LO, pb);
        // This route sends requests for realm "blue" and the echo application to b.test only.
        RouteBeanImpl blue = new RouteBeanImpl();
        blue.setName("blue");
        blue.setRealm("blue");
        blue.setApplicationId(APP);
        blue.setAction("relay");
        blue.setServers(new String[] { "b.test" });
        c.getRouteTable().addRoute("blue", APP, new Route(c, blue));
        // The default route relays to a.test, so a request for realm "test" without a
        // Destination-Host reaches a.test.
        DefaultRouteBeanImpl dflt = new DefaultRouteBeanImpl();
        dflt.setAction("relay");
        dflt.setServers(new String[] { "a.test" });
        c.getRouteTable().setDefaultRoute(new Route(c, dflt));
        c.start();
        assertTrue(c.getPeer("a.test").waitForOpen(5000));
        assertTrue(c.getPeer("b.test").waitForOpen(5000));

        assertEquals("a.test", answeredBy(c, "a.test", "test")); // Destination-Host wins
        assertEquals("b.test", answeredBy(c, null, "blue"));      // realm route
        assertEquals("a.test", answeredBy(c, null, "test"));      // default route

        // With the default route removed, a request for realm "test" with no Destination-Host
        // matches no route. sendAndWait then throws instead of returning an answer.
        c.getRouteTable().setDefaultRoute(null);
        IOException e = assertThrows(IOException.class, () -> answeredBy(c, null, "test"));
        assertTrue(e.getMessage().contains("No available route"), e.getMessage());
    }

    /**
     * Returns the answer's Origin-Host, which tells which server handled the request. A null host
     * leaves Destination-Host unset, so only the realm and the route table decide.
     */
    private static String answeredBy(Node c, String host, String realm) throws IOException {
        Request req = c.getApplication(APP).createRequest(ECHO_REQ);
        if (host != null) req.setDestinationHost(host);
        req.setDestinationRealm(realm);
        Answer ans = req.sendAndWait(5000);
        assertEquals(ResultCode.SUCCESS, ans.getResultCode());
        return ans.getOriginHost();
    }

    @Test
    void requestFailsOverWhenItsPeerGoesAway() throws Exception {
        int pa = freePort(), pb = freePort();
        EchoApp silent = new EchoApp();
        // Server a never answers, so the request stays pending on it until a stops.
        silent.silent = true;
        Node a = lb.node("a.test", pa, false, silent);
        a.start();
        lb.node("b.test", pb, false, new EchoApp()).start();
        Node c = lb.node("client.test", freePort(), false, new EchoApp());
        c.getPeerTable().addPeer("a.test", LO, pa);
        c.getPeerTable().addPeer("b.test", LO, pb);
        DefaultRouteBeanImpl dflt = new DefaultRouteBeanImpl();
        // The proxy default route lists a.test before b.test; the test expects the request to be
        // pending on a.test when a stops.
        dflt.setAction("proxy");
        dflt.setServers(new String[] { "a.test", "b.test" });
        c.getRouteTable().setDefaultRoute(new Route(c, dflt));
        c.start();
        assertTrue(c.getPeer("a.test").waitForOpen(5000));
        assertTrue(c.getPeer("b.test").waitForOpen(5000));

        EchoApp app = (EchoApp) c.getApplication(APP);
        Request req = app.createRequest(ECHO_REQ);
        req.setDestinationRealm("test");
        // The 10000 ms timeout is longer than the 5 s poll below, so a SUCCESS within the poll
        // cannot come from the request timing out.
        req.send(10000);
        a.stop(); // the client closes a.test and restarts the transaction on b.test
        Answer ans = app.answers.poll(5, TimeUnit.SECONDS);
        assertNotNull(ans);
        assertEquals(ResultCode.SUCCESS, ans.getResultCode());
        // Origin-Host b.test shows that the pending request was sent again to the second server.
        assertEquals("b.test", ans.getOriginHost());
    }
}
