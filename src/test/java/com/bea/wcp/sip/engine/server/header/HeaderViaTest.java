/*
 * Tests Via header handling. The constructor splits out protocol, transport, sent-by host and
 * port, and the parameters, and toString rebuilds a canonical text. validateVia checks the fields
 * later, so some bad input fails at construction and some only at validation.
 */
package com.bea.wcp.sip.engine.server.header;

import static org.junit.jupiter.api.Assertions.*;

import javax.servlet.sip.ServletParseException;

import org.junit.jupiter.api.Test;

class HeaderViaTest {

    @Test
    void parsesSentByAndParameters() throws Exception {
        // received, rport and maddr each come back through their own getter, with rport as a
        // number.
        HeaderVia via = new HeaderVia(
            "SIP/2.0/UDP 192.0.2.1:5060;branch=z9hG4bK776asdhds;received=10.0.0.1;rport=5062;maddr=224.2.0.1", true);
        assertEquals("SIP/2.0", via.getProtocol());
        assertEquals("UDP", via.getTransport());
        assertEquals("192.0.2.1", via.getHost());
        assertEquals(5060, via.getPort());
        assertEquals("z9hG4bK776asdhds", via.getBranch());
        assertEquals("10.0.0.1", via.getReceived());
        assertEquals(5062, via.getRport());
        assertEquals("224.2.0.1", via.getMAddr());
        // No exception is expected, so every field here passes validation.
        via.validateVia(false);

        // The clone must rebuild the same text and keep rport.
        HeaderVia copy = (HeaderVia) via.clone();
        assertEquals(via.toString(), copy.toString());
        assertEquals(5062, copy.getRport());
        assertTrue(via.isSameServer(copy));
        // A Via with a different port and branch does not count as the same server.
        assertFalse(via.isSameServer(new HeaderVia("SIP/2.0/UDP 192.0.2.1:5070;branch=z9hG4bKx", true)));
    }

    @Test
    void ipv6HostKeepsBracketsAndPortAfterThem() throws Exception {
        // The brackets of an IPv6 host show only in the text. getHost drops them, and the port is
        // read after the closing bracket.
        HeaderVia via = new HeaderVia("SIP/2.0/TCP [2001:db8::1]:5061;branch=z9hG4bKabc", true);
        assertEquals("2001:db8::1", via.getHost());
        assertEquals(5061, via.getPort());
        assertEquals("SIP/2.0/TCP [2001:db8::1]:5061;branch=z9hG4bKabc", via.toString());
        // When a Via is built from parts, brackets are added around an IPv6 host on output.
        assertEquals("SIP/2.0/UDP [::1]:5060", new HeaderVia("SIP/2.0", "UDP", "::1", 5060).toString());
    }

    @Test
    void rebuildsCanonicalFormWithLowerCaseNamesAndFlagParameters() throws Exception {
        // A double space before the host, a space before ;, an upper-case parameter name and a
        // value holding a space all test the canonical rebuild.
        HeaderVia via = new HeaderVia("SIP/2.0/udp  host.example.com ;Branch=z9hG4bKx;rport;x=a b", true);
        // Whitespace is cut and Branch becomes branch. rport stays a bare flag, a value with a
        // space is quoted, and the transport keeps its lower case.
        assertEquals("SIP/2.0/udp host.example.com;branch=z9hG4bKx;rport;x=\"a b\"", via.toString());
        assertTrue(via.isRport());
        // Without a port in sent-by, getPort gives -1.
        assertEquals(-1, via.getPort());
        // received takes an IPv6 address unquoted and unbracketed, and it is appended last.
        via.setReceived("2001:db8::9");
        assertTrue(via.toString().endsWith(";received=2001:db8::9"));
        via.setLaddr("2001:db8::7");
        assertEquals("2001:db8::7", via.getLaddr());
        // wlssladdr is written quoted, unlike received.
        assertTrue(via.toString().endsWith(";wlssladdr=\"2001:db8::7\""));
    }

    @Test
    void validationRejectsIllegalFieldsAndDropsBadParameters() throws Exception {
        // validateVia(true) reports branch, rport and ttl together in one message. Afterwards
        // branch is cleared and rport is no longer set, as the asserts show.
        HeaderVia rportWithValue = new HeaderVia("SIP/2.0/UDP h;branch=z9hG4bK;rport=5;ttl=300", true);
        ServletParseException e = assertThrows(ServletParseException.class, () -> rportWithValue.validateVia(true));
        assertTrue(e.getMessage().contains("branch") && e.getMessage().contains("rport") && e.getMessage().contains("ttl"));
        assertNull(rportWithValue.getBranch());
        assertFalse(rportWithValue.isRport());

        // Only SIP/2.0 is accepted as protocol, and FOO is not an accepted transport. Both pass
        // construction and fail only at validation.
        assertThrows(ServletParseException.class, () -> new HeaderVia("SIP/3.0/UDP h", true).validateVia(false));
        assertThrows(ServletParseException.class, () -> new HeaderVia("SIP/2.0/FOO h", true).validateVia(false));
        // A non-numeric port and a missing transport fail already in the constructor.
        assertThrows(ServletParseException.class, () -> new HeaderVia("SIP/2.0/UDP h:x5", true));
        assertThrows(ServletParseException.class, () -> new HeaderVia("SIP/2.0 h", true));
        // With false, a valued rport passes validation.
        new HeaderVia("SIP/2.0/TLS h:5061;rport=5", true).validateVia(false);
    }
}
