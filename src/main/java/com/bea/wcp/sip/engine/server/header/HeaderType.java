/*
 * Defines the fixed set of SIP header types and a lookup table from lower-case name to type. Each
 * constant registers itself in BY_LOWER_NAME from its constructor, under its lower-cased print
 * name and, if given, its compact name. Callers resolve a name with getHeaderTypeLN and then read
 * the value type and the UNIQUE, SYSTEM and SKIP_TOKENIZE flag bits through the is* methods.
 * Deserialization maps every copy back to the registered instance, so types can be compared by
 * identity.
 */
package com.bea.wcp.sip.engine.server.header;

import com.bea.wcp.sip.engine.CanaryConstants;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The header names the container knows, with how each is stored and who may change it. Lookups
 * go by lower-case name; compact forms (RFC 3261 section 7.3.3) find the same type.
 */
public final class HeaderType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Value types, as getValueType reports them. */
    public static final int VALUE_STRING = 1;
    /**
     * Each value type is its own bit (1, 2, 4, 8, 16, 32), so no two codes collide. A type stores
     * exactly one of them, and isValueAddress compares with == rather than masking.
     */
    public static final int VALUE_INTEGER = 2;
    public static final int VALUE_ADDRESS = 4;
    public static final int VALUE_PARAMETERABLE = 8;
    public static final int VALUE_VIA = 16;
    public static final int VALUE_CSEQ = 32;
    /** What HeaderTypeUtils reports for a name that has no type. */
    public static final int VALUE_UNKNOWN = 32768;

    /** At most one value in a message. */
    private static final int UNIQUE = 1;
    /** Managed by the container; applications may not set it. */
    private static final int SYSTEM = 2;
    /** Its values may contain commas, so the value is never split into a list. */
    private static final int SKIP_TOKENIZE = 4;

    /**
     * Must be declared above the constants: static fields initialize in textual order, and every
     * constructor call puts into this map. If the map came later it would still be null there and
     * class initialization would fail.
     */
    private static final Map<String, HeaderType> BY_LOWER_NAME = new HashMap<String, HeaderType>();

    /**
     * Each constant registers itself as it is built. For example, CONTACT with compact form "m"
     * makes both getHeaderTypeLN("contact") and getHeaderTypeLN("m") return the same instance,
     * while a null compact form, as here, adds only the full name.
     */
    public static final HeaderType ACCEPT = new HeaderType("Accept", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType ACCEPT_CONTACT = new HeaderType("Accept-Contact", "a", VALUE_PARAMETERABLE, 0);
    public static final HeaderType ACCEPT_ENCODING = new HeaderType("Accept-Encoding", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType ACCEPT_LANGUAGE = new HeaderType("Accept-Language", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType ALERT_INFO = new HeaderType("Alert-Info", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType ALLOW = new HeaderType("Allow", null, VALUE_STRING, 0);
    public static final HeaderType ALLOW_EVENTS = new HeaderType("Allow-Events", "u", VALUE_STRING, 0);
    /**
     * Flags combine with |. Here UNIQUE | SKIP_TOKENIZE = 1 | 4 = 5, so isUnique and
     * isSkipTokenize return true and isSystem returns false.
     */
    public static final HeaderType AUTHENTICATION_INFO = new HeaderType("Authentication-Info", null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType AUTHORIZATION = new HeaderType("Authorization", null, VALUE_STRING, SKIP_TOKENIZE);
    /**
     * UNIQUE | SYSTEM = 1 | 2 = 3. The header is single-valued, and isSystem reports it as one
     * applications may not set.
     */
    public static final HeaderType CALL_ID = new HeaderType("Call-ID", "i", VALUE_STRING, UNIQUE | SYSTEM);
    public static final HeaderType CALL_INFO = new HeaderType("Call-Info", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType CONTACT = new HeaderType("Contact", "m", VALUE_ADDRESS, 0);
    public static final HeaderType CONTENT_DISPOSITION = new HeaderType("Content-Disposition", null, VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType CONTENT_ENCODING = new HeaderType("Content-Encoding", "e", VALUE_STRING, 0);
    public static final HeaderType CONTENT_LANGUAGE = new HeaderType("Content-Language", null, VALUE_STRING, 0);
    /**
     * A VALUE_INTEGER type, so HeaderField may hold its value as an Integer rather than a String.
     */
    public static final HeaderType CONTENT_LENGTH = new HeaderType("Content-Length", "l", VALUE_INTEGER, UNIQUE | SYSTEM);
    public static final HeaderType CONTENT_TYPE = new HeaderType("Content-Type", "c", VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType CSEQ = new HeaderType("CSeq", null, VALUE_CSEQ, UNIQUE | SYSTEM);
    public static final HeaderType DATE = new HeaderType("Date", null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType ERROR_INFO = new HeaderType("Error-Info", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType EVENT = new HeaderType("Event", "o", VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType EXPIRES = new HeaderType("Expires", null, VALUE_INTEGER, UNIQUE);
    public static final HeaderType FROM = new HeaderType("From", "f", VALUE_ADDRESS, UNIQUE | SYSTEM);
    public static final HeaderType IN_REPLY_TO = new HeaderType("In-Reply-To", null, VALUE_STRING, 0);
    public static final HeaderType JOIN = new HeaderType("Join", null, VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType MAX_FORWARDS = new HeaderType("Max-Forwards", null, VALUE_INTEGER, UNIQUE);
    public static final HeaderType MIME_VERSION = new HeaderType("MIME-Version", null, VALUE_STRING, UNIQUE);
    public static final HeaderType MIN_EXPIRES = new HeaderType("Min-Expires", null, VALUE_INTEGER, UNIQUE);
    public static final HeaderType MIN_SE = new HeaderType("Min-SE", null, VALUE_INTEGER, UNIQUE);
    public static final HeaderType ORGANIZATION = new HeaderType("Organization", null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType P_ASSERTED_IDENTITY = new HeaderType("P-Asserted-Identity", null, VALUE_ADDRESS, 0);
    public static final HeaderType P_PREFERRED_IDENTITY = new HeaderType("P-Preferred-Identity", null, VALUE_ADDRESS, 0);
    public static final HeaderType PATH = new HeaderType("Path", null, VALUE_ADDRESS, SYSTEM);
    public static final HeaderType PRIORITY = new HeaderType("Priority", null, VALUE_STRING, UNIQUE);
    public static final HeaderType PROXY_AUTHENTICATE = new HeaderType("Proxy-Authenticate", null, VALUE_STRING, SKIP_TOKENIZE);
    public static final HeaderType PROXY_AUTHORIZATION = new HeaderType("Proxy-Authorization", null, VALUE_STRING, SKIP_TOKENIZE);
    public static final HeaderType PROXY_REQUIRE = new HeaderType("Proxy-Require", null, VALUE_STRING, 0);
    public static final HeaderType RACK = new HeaderType("RAck", null, VALUE_STRING, UNIQUE | SYSTEM);
    public static final HeaderType REASON = new HeaderType("Reason", null, VALUE_PARAMETERABLE, 0);
    public static final HeaderType RECORD_ROUTE = new HeaderType("Record-Route", null, VALUE_ADDRESS, SYSTEM);
    public static final HeaderType REFER_TO = new HeaderType("Refer-To", "r", VALUE_ADDRESS, UNIQUE);
    public static final HeaderType REFERRED_BY = new HeaderType("Referred-By", "b", VALUE_ADDRESS, UNIQUE);
    public static final HeaderType REJECT_CONTACT = new HeaderType("Reject-Contact", "j", VALUE_PARAMETERABLE, 0);
    public static final HeaderType REPLACES = new HeaderType("Replaces", null, VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType REPLY_TO = new HeaderType("Reply-To", null, VALUE_ADDRESS, UNIQUE);
    public static final HeaderType REQUEST_DISPOSITION = new HeaderType("Request-Disposition", "d", VALUE_STRING, 0);
    public static final HeaderType REQUIRE = new HeaderType("Require", null, VALUE_STRING, 0);
    public static final HeaderType RETRY_AFTER = new HeaderType("Retry-After", null, VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType ROUTE = new HeaderType("Route", null, VALUE_ADDRESS, SYSTEM);
    public static final HeaderType RSEQ = new HeaderType("RSeq", null, VALUE_INTEGER, UNIQUE | SYSTEM);
    public static final HeaderType SERVER = new HeaderType("Server", null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType SERVICE_ROUTE = new HeaderType("Service-Route", null, VALUE_ADDRESS, 0);
    public static final HeaderType SESSION_EXPIRES = new HeaderType("Session-Expires", "x", VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType SUBJECT = new HeaderType("Subject", "s", VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType SUBSCRIPTION_STATE = new HeaderType("Subscription-State", null, VALUE_PARAMETERABLE, UNIQUE);
    public static final HeaderType SUPPORTED = new HeaderType("Supported", "k", VALUE_STRING, 0);
    public static final HeaderType TIMESTAMP = new HeaderType("Timestamp", null, VALUE_STRING, UNIQUE);
    public static final HeaderType TO = new HeaderType("To", "t", VALUE_ADDRESS, UNIQUE | SYSTEM);
    public static final HeaderType UNSUPPORTED = new HeaderType("Unsupported", null, VALUE_STRING, 0);
    public static final HeaderType USER_AGENT = new HeaderType("User-Agent", null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    /**
     * SYSTEM without UNIQUE, so a message may carry several Via values, each kept in its parsed
     * HeaderVia form.
     */
    public static final HeaderType VIA = new HeaderType("Via", "v", VALUE_VIA, SYSTEM);
    public static final HeaderType WARNING = new HeaderType("Warning", null, VALUE_STRING, 0);
    public static final HeaderType WWW_AUTHENTICATE = new HeaderType("WWW-Authenticate", null, VALUE_STRING, SKIP_TOKENIZE);

    /** Internal headers that carry the initial request's interfaces between chained applications. */
    public static final HeaderType INIT_LOCAL_INTERFACE_HEADER = new HeaderType(
        CanaryConstants.INIT_LOCAL_INTERFACE_HEADER_NAME, null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    /**
     * Like the internal header above, this is registered under the lower-cased CanaryConstants
     * name. All three internal headers are unique and are never split at commas.
     */
    public static final HeaderType INIT_REMOTE_INTERFACE_HEADER_NAME = new HeaderType(
        CanaryConstants.INIT_REMOTE_INTERFACE_HEADER_NAME, null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);
    public static final HeaderType INIT_POPPED_ROUTE_HEADER_NAME = new HeaderType(
        CanaryConstants.INIT_POPPED_ROUTE_HEADER_NAME, null, VALUE_STRING, UNIQUE | SKIP_TOKENIZE);

    /**
     * The name as printed in messages, for example "WWW-Authenticate"; lowerName below is the
     * lookup key "www-authenticate".
     */
    private final String printName;
    private final String lowerName;
    private final int valueType;
    /**
     * Bit set of UNIQUE, SYSTEM and SKIP_TOKENIZE; 0 means none apply.
     */
    private final int flags;

    /**
     * Private, so the constants above are the only instances apart from deserialized copies, which
     * readResolve replaces.
     */
    private HeaderType(String printName, String compactName, int valueType, int flags) {
        this.printName = printName;
        // The full name is lower-cased here, but the compact name below is stored exactly as
        // passed. A compact form must therefore be given in lower case to be found.
        this.lowerName = printName.toLowerCase();
        this.valueType = valueType;
        this.flags = flags;
        // HashMap.put replaces an existing entry, so if two constants registered the same key, the
        // one declared later would win.
        BY_LOWER_NAME.put(lowerName, this);
        if (compactName != null) {
            BY_LOWER_NAME.put(compactName, this);
        }
    }

    /**
     * The type of a lower-case header name (full or compact form), or null for a name the
     * container does not know.
     */
    public static HeaderType getHeaderTypeLN(String lowerName) {
        // An exact match on the key, so the caller must lower-case the name first. "Contact"
        // returns null while "contact" finds CONTACT.
        return BY_LOWER_NAME.get(lowerName);
    }

    public String getLowerName() {
        return lowerName;
    }

    public String getPrintName() {
        return printName;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * A bit test on flags. For example, FROM has flags 3, and 3 & 1 = 1, which is not 0, so it is
     * unique.
     */
    public boolean isUnique() {
        return (flags & UNIQUE) != 0;
    }

    public boolean isSystem() {
        return (flags & SYSTEM) != 0;
    }

    /**
     * A true result means the header value is kept whole even when it contains commas, as in
     * Authorization credentials or a Date.
     */
    public boolean isSkipTokenize() {
        return (flags & SKIP_TOKENIZE) != 0;
    }

    /**
     * Compares the single stored code; VALUE_PARAMETERABLE headers such as Accept return false.
     */
    public boolean isValueAddress() {
        return valueType == VALUE_ADDRESS;
    }

    public String toString() {
        return printName;
    }

    /** One instance per name, also after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        // Looks up the instance by lowerName, which the constructor always registers. This keeps
        // one instance per header type, so == and identity-keyed maps keep working on types read
        // back from a stream.
        return BY_LOWER_NAME.get(lowerName);
    }
}
