/*
 * Tests header value tokenizing and parameter parsing. A header type looked up by name sets the
 * comma-splitting rules for a tokenizer, and each token is then parsed into a value plus
 * parameters. Header names are printed in their registered case.
 */
package com.bea.wcp.sip.engine.server.header;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.ParameterableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class HeaderTokenizerTest {

    /**
     * Calls nextToken until hasMoreTokens is false and keeps the tokens in order, so the tokenizer
     * is used up afterwards.
     */
    private static List<String> tokens(HeaderValueTokenizer t) {
        List<String> list = new ArrayList<String>();
        while (t.hasMoreTokens()) {
            list.add(t.nextToken());
        }
        return list;
    }

    @Test
    void acceptLanguageOrderedByQ() throws Exception {
        // The name is given in mixed case, which checks that the lookup ignores case.
        HeaderType type = HeaderTypeUtils.getHeaderType("accept-LANGUAGE");
        List<PreferredLanguage> langs = new ArrayList<PreferredLanguage>();
        for (String token : tokens(new HeaderValueTokenizer(type, "da, en-gb;q=0.8, en;q=0.7, fr;q=0.9"))) {
            ParameterableImpl p = new ParameterableImpl(token, true);
            String q = p.getParameter("q");
            // A token without q weighs 1.0, so da sorts first. The rest follow by falling q: fr at
            // 0.9, en-gb at 0.8, en at 0.7.
            langs.add(new PreferredLanguage(Locale.forLanguageTag(p.getValue()), q == null ? 1.0 : Double.parseDouble(q)));
        }
        // Uses PreferredLanguage's natural order, which the expected list shows puts the higher q
        // first.
        Collections.sort(langs);
        List<String> order = new ArrayList<String>();
        for (PreferredLanguage l : langs) {
            order.add(l.getLocale().toLanguageTag());
        }
        // toLanguageTag writes the region in upper case, so the en-gb token comes back as en-GB.
        assertEquals(Arrays.asList("da", "fr", "en-GB", "en"), order);
    }

    @Test
    void nameAddrKeepsCommasInQuotesAndBrackets() throws Exception {
        // The display name holds a comma inside quotes and the URI holds one inside angle
        // brackets. Neither comma may split the value; only the comma after tag=1928 does.
        String contact = "\"Doe, John\" <sip:john@example.com;transport=tcp?h=1,2>;tag=1928, <sip:a@b.com>;q=0.5";
        // The name-addr tokenizer honours quotes and brackets; m is the compact form of Contact.
        List<String> values = tokens(new NameAddrValueTokenizer(HeaderType.getHeaderTypeLN("m"), contact));
        assertEquals(Arrays.asList("\"Doe, John\" <sip:john@example.com;transport=tcp?h=1,2>;tag=1928", "<sip:a@b.com>;q=0.5"), values);
        // The plain tokenizer splits inside the brackets.
        assertEquals(3, new HeaderValueTokenizer(HeaderType.CONTACT, contact).countTokens());

        // The display name holds a semicolon and escaped quotes, and the URI holds its own ;lr
        // inside brackets. The parser must skip both, so only tag and expires become parameters.
        ParameterableImpl nameAddr = new ParameterableImpl("\"A;B \\\"x\\\"\" <sip:x@y;lr>;tag=\"q;1\";expires=60", true);
        assertEquals("\"A;B \\\"x\\\"\" <sip:x@y;lr>", nameAddr.getValue());
        // Quoted parameter values keep their quotes.
        assertEquals("\"q;1\"", nameAddr.getParameter("tag"));
        assertEquals("60", nameAddr.getParameter("expires"));
        // Setting null removes expires, while an empty string keeps flag as a bare name with no =,
        // as the toString check shows.
        nameAddr.setParameter("expires", null);
        nameAddr.setParameter("flag", "");
        assertEquals("\"A;B \\\"x\\\"\" <sip:x@y;lr>;tag=\"q;1\";flag", nameAddr.toString());
        // A parameter name containing a space is refused.
        assertThrows(IllegalArgumentException.class, () -> nameAddr.setParameter("bad name", "1"));
    }

    @Test
    void skipTokenizeTypesAndEmptyTokens() {
        // Date is not split at commas, so the comma after the weekday stays and the whole value is
        // one token.
        assertEquals(Collections.singletonList("Thu, 21 Feb 2002 13:02:03 GMT"),
            tokens(new HeaderValueTokenizer(HeaderType.DATE, "Thu, 21 Feb 2002 13:02:03 GMT")));
        // Supported is split at commas with the spaces trimmed. The blank middle entry comes back
        // as an empty token, but the trailing comma yields none.
        HeaderValueTokenizer t = new HeaderValueTokenizer(HeaderType.SUPPORTED, "timer, ,100rel,");
        assertEquals(Arrays.asList("timer", "", "100rel"), tokens(t));
        // Once drained, nextToken returns null rather than throwing.
        assertNull(t.nextToken());
    }

    @Test
    void headerNamesPrintedInProperCase() {
        // Names are stored in lower case. Iteration prints the known ones in their standard case
        // and leaves the unknown x-custom as given.
        HeaderNameList names = new HeaderNameList(Arrays.asList("call-id", "x-custom", "www-authenticate"));
        List<String> printed = new ArrayList<String>();
        for (String name : names) {
            printed.add(name);
        }
        assertEquals(Arrays.asList("Call-ID", "x-custom", "WWW-Authenticate"), printed);
        // contains and indexOf match without regard to case.
        assertTrue(names.contains("CALL-ID"));
        assertEquals(2, names.indexOf("WWW-Authenticate"));
        // The compact form i maps to the full lower-case name.
        assertEquals("call-id", HeaderTypeUtils.getHeaderLowerName("i"));
        assertEquals(HeaderType.VALUE_UNKNOWN, HeaderTypeUtils.getValueType("X-Custom"));
        // The boolean widens the set of system headers: contact counts only when it is true, while
        // via counts either way.
        assertTrue(HeaderTypeUtils.isSystemHeaderLN("via", false));
        assertFalse(HeaderTypeUtils.isSystemHeaderLN("contact", false));
        assertTrue(HeaderTypeUtils.isSystemHeaderLN("contact", true));
    }
}
