/*
 * Builds an OPTIONS request through a SipFactoryImpl on the running server's default context and
 * sends it to a loopback UDP socket acting as the peer. The peer parses what arrives and answers
 * 200. The test then waits until that answer is recorded on the request as its final response, in
 * the same session.
 */
package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.connector.transport.SipMessageParser;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipFactoryImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;

import org.junit.jupiter.api.Test;

/**
 * The UAC path of a started server: a request made by an application's SIP factory goes out
 * over UDP, and the answer a peer sends back reaches the request's session.
 */
class UacSendTest {

  @Test
  @org.junit.jupiter.api.Timeout(60)
  void aRequestFromTheFactoryGoesOutAndItsResponseReachesItsSession() throws Exception {
    weblogic.sip.host.SipHost host = weblogic.sip.host.SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try (java.net.DatagramSocket peer = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
      peer.setSoTimeout(5000);
      CanaryServer server = SipServer.theOne().getSipService().getSipServer();
      SipFactoryImpl factory = new SipFactoryImpl(server.getDefaultContext(), server.getTransactionManager());
      SipApplicationSessionImpl sas = factory.createApplicationSession();
      SipServletRequestImpl[] req = new SipServletRequestImpl[1];
      // The application session's call state is entered by Call-ID before the request is made and
      // sent, and left in finally so it is released even if send throws.
      CallStateManager.LockResult lr = server.getCallStateManager().enter(sas.getCallState().getCallId());
      try {
        req[0] = factory.createRequest(sas, "OPTIONS", "<sip:alice@127.0.0.1>", "<sip:bob@127.0.0.1:" + peer.getLocalPort() + ">");
        req[0].send();
      } finally {
        lr.leave();
      }
      java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[4096], 4096);
      peer.receive(p);
      // The buffer is 4096 bytes, so only the received length is parsed.
      SipServletRequestImpl got = (SipServletRequestImpl) SipMessageParser.parse(java.util.Arrays.copyOf(p.getData(), p.getLength()));
      assertEquals("OPTIONS", got.getMethod());
      // The first request the factory makes in this session carries CSeq 1.
      assertEquals("1 OPTIONS", got.getHeader("CSeq"));
      SipServletResponseImpl ok = (SipServletResponseImpl) got.createResponse(200);
      byte[] b = ok.getBytes();
      // Replies to the packet's source address, which is the socket the server sent from.
      peer.send(new java.net.DatagramPacket(b, b.length, p.getSocketAddress()));
      long end = System.currentTimeMillis() + 5000;
      // Polls every 20 ms, for at most 5 s, until the response is recorded.
      while (req[0].getFinalResponse() == null && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      assertEquals(200, req[0].getFinalResponse().getStatus());
      // The response is tied to the request's own session, not to a new one.
      assertSame(req[0].getSessionImpl(), req[0].getFinalResponse().getSessionImpl());
    } finally {
      host.stop();
    }
  }

}
