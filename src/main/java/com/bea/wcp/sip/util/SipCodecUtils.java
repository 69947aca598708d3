package com.bea.wcp.sip.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Character-level rules of the SIP grammar (RFC 3261 section 25.1) used when parsing and
 * writing header values.
 */
public final class SipCodecUtils {

    /**
     * The transports a Via may name, keyed by upper-case name; the value is the lower-case name.
     */
    public static final Map<String, String> SUPPORTED_TRANSPORTS;

    static {
        Map<String, String> m = new HashMap<String, String>();
        for (String t : new String[] {"UDP", "TCP", "TLS", "SCTP", "TLS-SCTP", "WS", "WSS"}) {
            m.put(t, t.toLowerCase());
        }
        SUPPORTED_TRANSPORTS = Collections.unmodifiableMap(m);
    }

    /** token chars besides alphanumerics. */
    private static final String TOKEN_MARKS = "-.!%*_+`'~";

    /** word chars (Call-ID) besides the token chars. */
    private static final String WORD_MARKS = "()<>:\\\"/[]?{}";

    private SipCodecUtils() {
    }

    private static boolean isAlphaNum(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static boolean isTokenChar(char c) {
        return isAlphaNum(c) || TOKEN_MARKS.indexOf(c) >= 0;
    }

    /** token = 1*(alphanum / "-" / "." / "!" / "%" / "*" / "_" / "+" / "`" / "'" / "~") */
    public static boolean isToken(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!isTokenChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when s starts and ends with a double quote (and is at least two chars long). */
    public static boolean isQuoted(String s) {
        return s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
    }

    /**
     * Returns s as a generic-param value: a token is written as is, anything else as a
     * quoted-string with '"' and '\' escaped.
     */
    public static String quote(String s) {
        if (isToken(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Strips the quotes of a quoted-string and undoes its escapes; other text is returned as is. */
    public static String unquote(String s) {
        if (!isQuoted(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                c = s.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** callid = word [ "@" word ] */
    public static boolean isValidCallID(String s) {
        if (s == null) {
            return false;
        }
        int at = s.indexOf('@');
        if (at < 0) {
            return isWord(s);
        }
        return isWord(s.substring(0, at)) && isWord(s.substring(at + 1));
    }

    private static boolean isWord(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isTokenChar(c) && WORD_MARKS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an IPv6 address without brackets: eight hex groups of up to four digits, one "::"
     * standing for one or more zero groups, and optionally a dotted IPv4 address as the last two
     * groups.
     */
    public static boolean isValidIPv6Address(String s) {
        if (s == null || s.indexOf(':') < 0) {
            return false;
        }
        int groups = 0;
        int dbl = s.indexOf("::");
        if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) {
            return false;
        }
        String[] parts = s.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0) {
                // empty parts only where "::" is (at most two at the start or end)
                continue;
            }
            if (i == parts.length - 1 && p.indexOf('.') >= 0) {
                if (!isIPv4(p)) {
                    return false;
                }
                groups += 2;
            } else if (p.length() > 4 || !isHex(p)) {
                return false;
            } else {
                groups++;
            }
        }
        if (dbl < 0) {
            return groups == 8 && !s.startsWith(":") && !s.endsWith(":");
        }
        if ((s.startsWith(":") && dbl != 0) || (s.endsWith(":") && dbl != s.length() - 2)) {
            return false;
        }
        return groups < 8;
    }

    private static boolean isHex(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIPv4(String s) {
        String[] octets = s.split("\\.", -1);
        if (octets.length != 4) {
            return false;
        }
        for (String o : octets) {
            if (o.length() == 0 || o.length() > 3) {
                return false;
            }
            for (int i = 0; i < o.length(); i++) {
                if (o.charAt(i) < '0' || o.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(o) > 255) {
                return false;
            }
        }
        return true;
    }
}
