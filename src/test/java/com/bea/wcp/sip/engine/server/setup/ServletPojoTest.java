/*
 * Tests how a plain object's annotated methods serve SIP messages. ServletPojoBeanDescriptor reads
 * and checks the annotations, and ServletPOJOAdapter routes each request or response to the most
 * specific matching method. parseAndVerifyPojo must run before the adapter is built. The messages
 * are proxies answering only the four accessors routing needs, and any other call throws.
 */
package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.annotation.Invite100TryingResponse;
import com.bea.wcp.sip.engine.server.ServletPOJOAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.Predicate;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.annotation.AnyMethod;
import javax.servlet.sip.annotation.SipMethod;
import javax.servlet.sip.annotation.SipPredicate;
import javax.servlet.sip.annotation.SipResponseCode;
import javax.servlet.sip.annotation.SipResponseRange;

import org.junit.jupiter.api.Test;

class ServletPojoTest {

  public static class FromAlice implements Predicate<SipServletMessage> {
    public boolean apply(SipServletMessage m) {
      // Reads From through getHeader, which the message proxy answers with its from argument.
      return m.getHeader("From").contains("alice");
    }
  }

  public static class Pojo {
    /**
     * Records calls in order, so the test can see which method each message reached.
     */
    final List<String> calls = new ArrayList<>();
    @SipMethod("INVITE") public void invite(SipServletRequest r) { calls.add("invite"); }
    /**
     * invite and aliceInvite both take INVITE; the predicate makes this one more specific when
     * From contains alice.
     */
    @SipMethod("INVITE") @SipPredicate(FromAlice.class) public void aliceInvite(SipServletRequest r) { calls.add("aliceInvite"); }
    /**
     * Takes any request with no more specific method, such as BYE below.
     */
    @AnyMethod public void any(SipServletRequest r) { calls.add("any " + r.getMethod()); }
    @SipResponseCode(180) public void ringing(SipServletResponse r) { calls.add("ringing"); }
    /**
     * Any 2xx response without a method-specific match.
     */
    @SipResponseRange(begin = 200, end = 299) public void success(SipServletResponse r) { calls.add("success"); }
    /**
     * Method plus range is more specific than the range alone, so an INVITE 200 lands here and a
     * BYE 200 lands in success.
     */
    @SipMethod("INVITE") @SipResponseRange(begin = 200, end = 299) public void inviteOk(SipServletResponse r) { calls.add("inviteOk"); }
    /**
     * The extra int parameter is accepted and receives 0, as the expected trying 0 shows.
     */
    @Invite100TryingResponse public void trying(SipServletResponse r, int unused) { calls.add("trying " + unused); }
  }

  private static <T> T message(Class<T> type, String method, int status, String from) {
    // Unhandled accessors throw, so any call routing makes beyond these four shows up as a test
    // failure.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      switch (m.getName()) {
        case "getMethod": return method;
        case "getStatus": return status;
        // Ignores the header name asked for and always returns from, which is null for the
        // responses.
        case "getHeader": return from;
        case "isBranchResponse": return false;
        default: throw new UnsupportedOperationException(m.getName());
      }
    }));
  }

  @Test
  void eachMessageGoesToTheMostSpecificMethod() throws Exception {
    Pojo pojo = new Pojo();
    ServletPojoBeanDescriptor<Pojo> desc = new ServletPojoBeanDescriptor<>(Pojo.class);
    // Fills the descriptor that the adapter routes by, so it must come before the adapter is made.
    desc.parseAndVerifyPojo();
    ServletPOJOAdapter servlet = new ServletPOJOAdapter(pojo, desc);

    // service takes a request and a response, with null for the one not delivered.
    servlet.service(message(SipServletRequest.class, "INVITE", 0, "<sip:alice@a.example>"), null);
    servlet.service(message(SipServletRequest.class, "INVITE", 0, "<sip:bob@b.example>"), null);
    servlet.service(message(SipServletRequest.class, "BYE", 0, "<sip:alice@a.example>"), null);
    // A 100 to INVITE goes to the @Invite100TryingResponse method.
    servlet.service(null, message(SipServletResponse.class, "INVITE", 100, null));
    // 180 goes to the exact-code method.
    servlet.service(null, message(SipServletResponse.class, "INVITE", 180, null));
    servlet.service(null, message(SipServletResponse.class, "INVITE", 200, null));
    servlet.service(null, message(SipServletResponse.class, "BYE", 200, null));
    // Nothing is called for 486 and no error is raised.
    servlet.service(null, message(SipServletResponse.class, "INVITE", 486, null));  // no method for it
    // One entry per delivered message, in delivery order; the 486 added none.
    assertEquals(List.of("aliceInvite", "invite", "any BYE", "trying 0", "ringing", "inviteOk", "success"), pojo.calls);
  }

  public static class NotAMessage { @SipMethod("INVITE") public void m(String s) { } }
  public static class AnyAndMethod { @AnyMethod @SipMethod("BYE") public void m(SipServletRequest r) { } }
  public static class SameTwice {
    @SipMethod("BYE") public void a(SipServletRequest r) { }
    @SipMethod("BYE") public void b(SipServletRequest r) { }
  }
  public static class CodeOnRequest { @SipResponseCode(200) public void m(SipServletRequest r) { } }
  public static class NoServiceMethod { public void m(SipServletRequest r) { } }

  @Test
  void badPojosAreRejected() {
    for (Class<?> c : List.of(NotAMessage.class, AnyAndMethod.class, SameTwice.class, CodeOnRequest.class, NoServiceMethod.class)) {
      // The simple name labels which class failed.
      assertThrows(SipAnnotationParsingException.class, () -> new ServletPojoBeanDescriptor<>(c).parseAndVerifyPojo(), c.getSimpleName());
    }
  }
}
