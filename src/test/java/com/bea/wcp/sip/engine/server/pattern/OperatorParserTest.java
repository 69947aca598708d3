/*
 * Tests parsing of XML pattern rules into Operator trees and matching them against SIP requests.
 * The requests are dynamic proxies whose methods answer from a map by method name, so only the
 * accessors a rule reads need answers. The rule below is an and of three parts: the method equals
 * INVITE; an or of host subdomain, display-name contains, or tel number equal; and no port in the
 * request URI.
 */
package com.bea.wcp.sip.engine.server.pattern;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class OperatorParserTest {

    /**
     * The or holds if any one branch holds. ignore-case appears as both true and TRUE, and the
     * matches below show both are honoured.
     */
    private static final String RULE =
        "<pattern>\n"
      + " <and>\n"
      + "  <equal><var>request.method</var><value>INVITE</value></equal>\n"
      + "  <or>\n"
      + "   <subdomain-of><var>request.uri.host</var><value>example.com</value></subdomain-of>\n"
      + "   <contains ignore-case=\"true\"><var>request.from.display-name</var><value>ALICE</value></contains>\n"
      + "   <equal ignore-case=\"TRUE\"><var>request.to.uri.tel</var><value>12345</value></equal>\n"
      + "  </or>\n"
      + "  <not><exists><var>request.uri.port</var></exists></not>\n"
      + " </and>\n"
      + "</pattern>";

    /** A test-only fake of a served interface: each method answers from the map, by name. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // A missing map entry returns null. For a method with a primitive return, such as int
        // getPort, the proxy turns that null into a NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.get(method.getName()));
    }

    private static SipServletRequest request(String method, String host, int port, String fromName, Object toUri) {
        // Map.of rejects null values, so every argument passed here must be non-null.
        SipURI uri = fake(SipURI.class, Map.of("getHost", host, "getPort", port, "getScheme", "sip"));
        Address from = fake(Address.class, Map.of("getDisplayName", fromName));
        Address to = fake(Address.class, Map.of("getURI", toUri));
        // getTo answers with an Address whose URI may be a SipURI or a TelURL.
        return fake(SipServletRequest.class, Map.of("getMethod", method, "getRequestURI", uri, "getFrom", from, "getTo", to));
    }

    private static Operator parse(String xml) throws Exception {
        // Whatever its name, the root element is handed over; the tests use pattern and p.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return OperatorParser.parse(root);
    }

    @Test
    void mappingRuleFromXmlMatchesRequests() throws Exception {
        Operator rule = parse(RULE);
        // The and element under the root becomes the result, with its three children.
        assertEquals(Operator.OPE_AND, rule.getOpeCode());
        assertEquals(3, rule.countChildren());

        // bob has no phone number, so only a TelURL can satisfy the tel branch.
        SipURI bob = fake(SipURI.class, Map.of("getHost", "other.net", "getPort", -1));
        TelURL tel = fake(TelURL.class, Map.of("getPhoneNumber", "1-23-45"));

        // sip.example.com is a subdomain of example.com, and port -1 counts as absent, so not
        // exists holds.
        assertTrue(rule.isMatch(request("INVITE", "sip.example.com", -1, "Bob", bob)));
        assertFalse(rule.isMatch(request("MESSAGE", "sip.example.com", -1, "Bob", bob)));
        // An explicit port 5060 makes exists true, so the not fails.
        assertFalse(rule.isMatch(request("INVITE", "sip.example.com", 5060, "Bob", bob)));
        // example.org is outside example.com, Bob does not contain alice, and bob is no TelURL, so
        // the or fails.
        assertFalse(rule.isMatch(request("INVITE", "example.org", -1, "Bob", bob)));
        // Case-insensitive contains finds ALICE in alice smith.
        assertTrue(rule.isMatch(request("INVITE", "example.org", -1, "alice smith", bob)));
        // The number 1-23-45 matches 12345, so the hyphens play no part in the comparison.
        assertTrue(rule.isMatch(request("INVITE", "example.org", -1, "Bob", tel)));
    }

    @Test
    void caseSensitiveByDefaultAndErrorsReported() throws Exception {
        SipURI none = fake(SipURI.class, Map.of());
        // Without ignore-case, invite differs from INVITE.
        Operator equal = parse("<p><equal><var>request.method</var><value>invite</value></equal></p>");
        assertFalse(equal.isMatch(request("INVITE", "h", -1, "x", none)));

        // An unknown operator element fails while parsing.
        assertThrows(IllegalArgumentException.class, () -> parse("<p><greater><var>request.method</var></greater></p>"));
        // An unknown variable parses but fails when matched.
        Operator unknownVar = parse("<p><exists><var>request.body</var></exists></p>");
        assertThrows(IllegalArgumentException.class, () -> unknownVar.isMatch(request("INVITE", "h", -1, "x", none)));
        // A missing value parses and fails at match time with IllegalStateException.
        Operator noValue = parse("<p><equal><var>request.method</var></equal></p>");
        assertThrows(IllegalStateException.class, () -> noValue.isMatch(request("INVITE", "h", -1, "x", none)));
    }
}
