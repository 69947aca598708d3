/*
 * Parses SIP addresses, in both name-addr and bare addr-spec form, and URIs chosen by their scheme
 * (sip, sips, tel, urn). The tests check that parameters land on the address or on the URI as
 * written, and that `toString` output parses back to an equal value. Malformed text must raise
 * `ServletParseException`, or `IllegalArgumentException` in the one-argument address form.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import javax.servlet.sip.Address;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.URI;

import org.junit.jupiter.api.Test;

class AddressImplTest {

  @Test
  void addressesKeepDisplayNamesParametersAndUris() throws Exception {
    // The quoted display name holds escaped quotes and angle brackets. The IPv6 host stays
    // bracketed, and `tag` and `q` come after the closing `>`, so they belong to the address.
    Address a = new AddressImpl("\"Bob \\\"B\\\" <x>\" <sip:bob@[2001:db8::1]:5062;lr>;tag=12;q=0.5", true);
    assertEquals("Bob \"B\" <x>", a.getDisplayName());
    assertEquals("12", a.getParameter("tag"));
    assertEquals(0.5f, a.getQ());
    SipURI uri = (SipURI) a.getURI();
    assertEquals("[2001:db8::1]", uri.getHost());
    assertEquals(5062, uri.getPort());
    assertTrue(uri.getLrParam());
    assertNull(uri.getParameter("tag"));                        // header parameter, not the URI's
    assertEquals(a, new AddressImpl(a.toString(), true));       // written form reads back
    // `getURI` returns the object the address holds, so changing its user changes the address's
    // written form.
    uri.setUser("carol");                                        // live URI shows in the text
    assertTrue(a.toString().contains("sip:carol@[2001:db8::1]:5062;lr>"), a.toString());

    // Without angle brackets, the parameters after the URI are taken as the address's own, so the
    // URI's text has no `tag`.
    Address spec = new AddressImpl("sip:alice@atlanta.com;tag=9", true);  // addr-spec
    assertEquals("9", spec.getParameter("tag"));
    assertEquals("sip:alice@atlanta.com", spec.getURI().toString());
    assertTrue(new AddressImpl("*", true).isWildcard());
    // The clone's parameters are independent of the original's, so setting `tag` on the copy
    // leaves the original at 9.
    Address copy = (Address) spec.clone();
    copy.setParameter("tag", "10");
    assertEquals("9", spec.getParameter("tag"));
  }

  @Test
  void urisParseByScheme() throws Exception {
    // Everything before `@` is the user, including `;phone-context=x`. The parameters after the
    // port belong to the URI, and the headers follow `?`.
    SipURI s = new SipURIImpl("sips:+1-212;phone-context=x@h.com:5061;user=phone;TTL=3?Subject=hi&X=1", true);
    assertEquals("+1-212;phone-context=x", s.getUser());
    assertTrue(s.isSecure());
    assertEquals(3, s.getTTLParam());                          // names without case
    assertEquals("hi", s.getHeader("Subject"));
    assertEquals(s, new SipURIImpl(s.toString(), true));
    // Only `user=phone` versus `user=ip` differs, which is enough to make the URIs unequal.
    assertNotEquals(s, new SipURIImpl("sips:+1-212;phone-context=x@h.com:5061;user=ip;ttl=3?Subject=hi&X=1", true));
    // A `sips` URI with no `transport` parameter yields `tls`.
    assertEquals("tls", SipURIImpl.getTransport((SipURIImpl) s));

    URI tel = URIImpl.parse("tel:+1-201-555-0123;isub=1");
    // The leading `+` makes the number global and is not part of `getPhoneNumber`.
    assertEquals("1-201-555-0123", ((TelURL) tel).getPhoneNumber());
    assertTrue(((TelURL) tel).isGlobal());
    // The separators `-` and `.` are ignored, and parameter names compare without case.
    assertEquals(tel, URIImpl.parse("tel:+1.201.555.0123;ISUB=1"));
    assertEquals("urn:service:sos", URIImpl.parse("urn:service:sos").toString());

    // The rejected forms are: no host, a user with an empty host, port 99999 (above 65535), an
    // unclosed IPv6 bracket, a space in the user, a non-digit in a tel number, and no scheme
    // colon.
    for (String bad : new String[] {"sip:", "sip:a@", "sip:h:99999", "sip:[::1", "sip:a b@h", "tel:+12x", "nocolon"}) {
      assertThrows(ServletParseException.class, () -> URIImpl.parse(bad), bad);
    }
    assertThrows(ServletParseException.class, () -> new AddressImpl("\"open <sip:a@h>", true));
    assertThrows(IllegalArgumentException.class, () -> new AddressImpl("<sip:a@h").getURI());
  }
}
