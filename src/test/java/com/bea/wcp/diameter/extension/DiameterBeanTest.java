/*
 * Tests the CDI integration. A Weld container with the Diameter Extension registers the observer
 * of a @DiameterBean class. A real CCA is then obtained from an Ro simulator over loopback and
 * handed to the bean selector. The selector must pick the bean for that answer, resolve its
 * observer by the registered name "app", and deliver the answer to onCCA. The nodes and the
 * container are shut down after each test.
 */
package com.bea.wcp.diameter.extension;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.beans.DiameterBean;
import com.bea.wcp.diameter.beans.DiameterObserver;
import com.bea.wcp.diameter.beans.SessionSource;
import com.bea.wcp.diameter.cc.CCA;
import com.bea.wcp.diameter.cc.CCR;
import com.bea.wcp.diameter.cc.RequestType;
import com.bea.wcp.diameter.charging.RoApplication;
import com.bea.wcp.diameter.charging.RoSimulator;
import com.bea.wcp.diameter.provider.NioProvider;
import com.bea.wcp.diameter.util.Launcher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.ObserverMethod;
import javax.enterprise.util.TypeLiteral;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A @DiameterBean in a CDI container with the Diameter extension: its observer is picked for a CCA and gets it. */
@Timeout(60)
class DiameterBeanTest {
    /**
     * Static, because the container creates the Charging instance and the test has no reference to
     * it; the observer reports through this queue.
     */
    static final BlockingQueue<CCA> received = new LinkedBlockingQueue<CCA>();
    private final List<Node> nodes = new ArrayList<Node>();
    private WeldContainer weld;

    @DiameterBean(applicationId = 4)
    static class Charging {
        /**
         * The observer's qualifier names the code it observes.
         */
        void onCCA(@Observes @DiameterObserver(code = 272) CCA cca) {
            received.add(cca);
        }
    }

    /**
     * A producer for SipFactory in the container's bean set. It returns null, and nothing in this
     * test uses the value.
     */
    static class Factory {
        @Produces
        SipFactory sipFactory() {
            return null;
        }
    }

    @AfterEach
    void stop() throws Exception {
        // The container is shut down before the nodes are stopped. The null check covers a test
        // that failed before Weld was initialized.
        if (weld != null) weld.shutdown();
        for (Node n : nodes) n.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    @Test
    void observerOfTheDiameterBeanIsChosenForTheAnswerAndReceivesIt() throws Exception {
        // the host's container finds the extension through its service entry
        assertTrue(ServiceLoader.load(javax.enterprise.inject.spi.Extension.class).stream().anyMatch(e -> e.type() == Extension.class));
        // Discovery is disabled, so the container holds only the listed Extension and the two bean
        // classes.
        weld = new Weld().disableDiscovery().addExtension(new Extension()).addBeanClasses(Charging.class, Factory.class).initialize();
        BeanManager bm = weld.getBeanManager();
        POJOProvider p = new POJOProvider(null);
        // Looks up the Extension instance registered in this container, which holds the observer
        // methods it collected while the container started.
        Extension ext = p.getExtension(bm, Extension.class);
        List<ObserverMethod<?>> observers = ext.getObserveMethod().get(Charging.class);
        // Charging declares one observer method, so the extension must have recorded exactly one
        // for it.
        assertEquals(1, observers.size());
        // The extension must also contribute a bean for SessionSource of SipApplicationSession.
        assertFalse(bm.getBeans(new TypeLiteral<SessionSource<SipApplicationSession>>() {}.getType()).isEmpty());
        // The observers are registered under the name "app", which the resolve calls below must
        // use to find them.
        p.getBeanSelector().addDiameterBean(Charging.class, observers, "app");

        int sim = freePort();
        // An Ro simulator started through Launcher acts as the server that produces the CCA.
        Launcher l = new Launcher(new RoSimulator());
        assertTrue(l.start(new String[] { "-h", "ro.test", "-r", "test", "-a", "127.0.0.1", "-p", "" + sim }));
        nodes.add(l.getNode());
        Node client = new Node(new NioProvider(), "client.test", "test", InetAddress.getLoopbackAddress(), freePort());
        RoApplication ro = new RoApplication();
        client.getAppManager().addApplication(ro);
        client.getPeerTable().addPeer("ro.test", InetAddress.getLoopbackAddress(), sim);
        nodes.add(client);
        client.start();
        assertTrue(client.getPeer("ro.test").waitForOpen(5000));
        ro.setDestinationRealm("test");
        ro.setDestinationHost("ro.test");
        CCR ccr = ro.createSession().createCCR(RequestType.INITIAL);
        // The simulator refuses a CCR without a Service-Context-Id, so it is set before sending.
        ccr.setServiceContextId("32260@3gpp.org");
        CCA cca = (CCA) ccr.sendAndWait(5000);

        assertNotNull(p.getBeanSelector().selectDiameterBean(cca));
        // Resolving under a name other than the one registered gives no observer.
        assertNull(p.getBeanSelector().resolveObserverMethod(cca, "other"));
        @SuppressWarnings("unchecked")
        ObserverMethod<Object> om = (ObserverMethod<Object>) p.getBeanSelector().resolveObserverMethod(cca, "app");
        // Calling notify directly runs onCCA, which puts the answer in the queue, so it can be
        // polled without a timeout.
        om.notify(cca);
        assertSame(cca, received.poll());
    }
}
