/*
 * Keeps a registry of Diameter AVP definitions, each tying a code and vendor id to a name, flag
 * bits and a value Type. The static constants at load time and any later caller go through the
 * public define overloads. These fill in defaults and pass to one synchronized define, which fills
 * a name map and a code-plus-vendor map and records non-zero vendor ids. getByName and getByCode
 * then return the shared registered instances. Attributes built with the public constructor stay
 * outside the registry but still compare equal to a registered one by code and vendor, and
 * appendXml renders either kind as XML.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every field is final and set once in a constructor, so one registered instance can be shared by
 * all threads that look it up.
 */
public final class Attribute
{
    // Static ----------------------------------------------------------------

    private static final Map<String,Attribute> byName = new ConcurrentHashMap<String,Attribute>();
    /**
     * Keyed by key(code, vendorId). Both maps must stay declared above the attribute constants.
     * Static fields initialise in textual order, so define() would otherwise run against null
     * maps.
     */
    private static final Map<Long,Attribute> byCode = new ConcurrentHashMap<Long,Attribute>();
    /**
     * Holds every non-zero vendor id passed through define(). It is only changed inside the
     * synchronized define(). getSupportedVendorIds returns this set itself.
     */
    private static Set<Integer> supportedVendorIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer,Boolean>());


    // Public static ---------------------------------------------------------

    public static final int FLAG_NONE = 0;
    /**
     * These are the bit masks tested by isVendorSpecific, isMandatory and isEndToEndEncryption.
     * The private constructor ORs FLAG_VENDOR_SPECIFIC in whenever the vendor id is non-zero.
     */
    public static final int FLAG_VENDOR_SPECIFIC = 0x80;
    public static final int FLAG_MANDATORY = 0x40;
    public static final int FLAG_END_TO_END_ENCRYPTION = 0x20;

    /**
     * These rule values lie above the eight AVP flag bits. They form a two-bit field under
     * FLAG_MANDATORY_RULE_MASK, and MAY sets both bits.
     */
    public static final int FLAG_MANDATORY_RULE_DEFAULT = 0x0;
    public static final int FLAG_MANDATORY_RULE_MUST = 0x10000;
    public static final int FLAG_MANDATORY_RULE_MUST_NOT = 0x20000;
    public static final int FLAG_MANDATORY_RULE_MAY = 0x30000;
    /**
     * Masking flags with this gives one of the four rule values. For example, 0x10040 & 0x30000 =
     * 0x10000 (MUST), while the M bit 0x40 alone masks to 0 (DEFAULT).
     */
    public static final int FLAG_MANDATORY_RULE_MASK = 0x30000;


    /**
     * Each of these codes is also passed to define below, so getByCode with one of them returns
     * the matching constant.
     */
    public static final int CODE_ACCT_APPLICATION_ID = 259;
    public static final int CODE_AUTH_APPLICATION_ID = 258;
    public static final int CODE_DESTINATION_HOST = 293;
    public static final int CODE_DESTINATION_REALM = 283;
    public static final int CODE_EXPERIMENTAL_RESULT = 297;
    public static final int CODE_EXPERIMENTAL_RESULT_CODE = 298;
    public static final int CODE_FIRMWARE_REVISION = 267;
    public static final int CODE_HOST_IP_ADDRESS = 257;
    public static final int CODE_INBAND_SECURITY_ID = 299;
    public static final int CODE_ORIGIN_HOST = 264;
    public static final int CODE_ORIGIN_REALM = 296;
    public static final int CODE_PRODUCT_NAME = 269;
    public static final int CODE_PROXY_INFO = 284;
    public static final int CODE_RESULT_CODE = 268;
    public static final int CODE_ROUTE_RECORD = 282;
    public static final int CODE_SESSION_ID = 263;
    public static final int CODE_SUPPORTED_VENDOR_ID = 265;
    public static final int CODE_VENDOR_ID = 266;
    public static final int CODE_VENDOR_SPECIFIC_APPLICATION_ID = 260;

    public static final int CODE_ACCOUNTING_RECORD_TYPE = 480;
    public static final int CODE_ACCOUNTING_RECORD_NUMBER = 485;
    public static final int CODE_USER_NAME=1;

    public static final int CODE_ACCT_INTERIM_INTERVAL = 85;

    // Public static attributes ----------------------------------------------

    public static final Attribute ACCT_INTERIM_INTERVAL = define(CODE_ACCT_INTERIM_INTERVAL, "Acct-Interim-Interval", Type.UNSIGNED32);
    /**
     * With no type given, this registers INTEGER32 with the M flag and vendor 0. Defining code 483
     * again with another type throws.
     */
    public static final Attribute ACCOUNTING_REALTIME_REQUIRED = define(483, "Accounting-Realtime-Required");
    public static final Attribute ACCT_MULTI_SESSION_ID = define(50, "Acct-Multi-Session-Id", Type.STRING);
    public static final Attribute ACCOUNTING_RECORD_NUMBER = define(CODE_ACCOUNTING_RECORD_NUMBER, "Accounting-Record-Number", Type.UNSIGNED32);
    public static final Attribute ACCOUNTING_RECORD_TYPE = define(CODE_ACCOUNTING_RECORD_TYPE, "Accounting-Record-Type");
    public static final Attribute ACCOUNTING_SESSION_ID = define(44, "Accounting-Session-Id", Type.BYTES);
    public static final Attribute ACCOUNTING_SUB_SESSION_ID = define(287, "Accounting-Sub-Session-Id", Type.UNSIGNED64);
    public static final Attribute ACCT_APPLICATION_ID = define(CODE_ACCT_APPLICATION_ID, "Acct-Application-Id", Type.UNSIGNED32);
    public static final Attribute AUTH_APPLICATION_ID = define(CODE_AUTH_APPLICATION_ID, "Auth-Application-Id", Type.UNSIGNED32);
    public static final Attribute AUTH_REQUEST_TYPE = define(274, "Auth-Request-Type");
    public static final Attribute AUTHORIZATION_LIFETIME = define(291, "Authorization-Lifetime", Type.UNSIGNED32);
    public static final Attribute AUTH_GRACE_PERIOD = define(276, "Auth-Grace-Period", Type.UNSIGNED32);
    public static final Attribute AUTH_SESSION_STATE = define(277, "Auth-Session-State");
    public static final Attribute RE_AUTH_REQUEST_TYPE = define(285, "Re-Auth-Request-Type");
    public static final Attribute CLASS = define(25, "Class", Type.BYTES);
    public static final Attribute DESTINATION_HOST = define(CODE_DESTINATION_HOST, "Destination-Host", Type.STRING);
    public static final Attribute DESTINATION_REALM = define(CODE_DESTINATION_REALM, "Destination-Realm", Type.STRING);
    public static final Attribute DISCONNECT_CAUSE = define(273, "Disconnect-Cause");
    public static final Attribute E2E_SEQUENCE = define(300, "E2E-Sequence", Type.GROUPED);
    /**
     * Defined with FLAG_NONE, so the M bit stays clear, unlike the short define forms.
     */
    public static final Attribute ERROR_MESSAGE = define(281, "Error-Message", 0, FLAG_NONE, Type.STRING);
    public static final Attribute ERROR_REPORTING_HOST = define(294, "Error-Reporting-Host", 0, FLAG_NONE, Type.STRING);
    public static final Attribute EVENT_TIMESTAMP = define(55, "Event-Timestamp", Type.TIME_BYTES);
    public static final Attribute EXPERIMENTAL_RESULT = define(CODE_EXPERIMENTAL_RESULT, "Experimental-Result", Type.GROUPED);
    public static final Attribute EXPERIMENTAL_RESULT_CODE = define(CODE_EXPERIMENTAL_RESULT_CODE, "Experimental-Result-Code", Type.UNSIGNED32);
    public static final Attribute FAILED_AVP = define(279, "Failed-AVP", Type.GROUPED);
    public static final Attribute FIRMWARE_REVISION = define(CODE_FIRMWARE_REVISION, "Firmware-Revision", 0, FLAG_NONE, Type.UNSIGNED32);
    public static final Attribute HOST_IP_ADDRESS = define(CODE_HOST_IP_ADDRESS, "Host-IP-Address", Type.ADDRESS);
    public static final Attribute INBAND_SECURITY_ID = define(CODE_INBAND_SECURITY_ID, "Inband-Security-Id", Type.UNSIGNED32);
    public static final Attribute MULTI_ROUND_TIME_OUT = define(272, "Multi-Round-Time-Out", Type.UNSIGNED32);
    public static final Attribute ORIGIN_HOST = define(CODE_ORIGIN_HOST, "Origin-Host", Type.STRING);
    public static final Attribute ORIGIN_REALM = define(CODE_ORIGIN_REALM, "Origin-Realm", Type.STRING);
    public static final Attribute ORIGIN_STATE_ID = define(278, "Origin-State-Id", Type.UNSIGNED32);
    public static final Attribute PRODUCT_NAME = define(CODE_PRODUCT_NAME, "Product-Name", 0, FLAG_NONE, Type.STRING);
    public static final Attribute PROXY_HOST = define(280, "Proxy-Host", Type.STRING);
    public static final Attribute PROXY_INFO = define(CODE_PROXY_INFO, "Proxy-Info", Type.GROUPED);
    public static final Attribute PROXY_STATE = define(33, "Proxy-State", Type.BYTES);
    public static final Attribute REDIRECT_HOST = define(292, "Redirect-Host", Type.STRING);
    public static final Attribute REDIRECT_HOST_USAGE = define(261, "Redirect-Host-Usage");
    public static final Attribute REDIRECT_MAX_CACHE_TIME = define(262, "Redirect-Max-Cache-Time", Type.UNSIGNED32);
    public static final Attribute RESULT_CODE = define(CODE_RESULT_CODE, "Result-Code", Type.UNSIGNED32);
    public static final Attribute ROUTE_RECORD = define(CODE_ROUTE_RECORD, "Route-Record", Type.BYTES);
    public static final Attribute SESSION_ID = define(CODE_SESSION_ID, "Session-Id", Type.STRING);
    public static final Attribute SESSION_TIMEOUT = define(27, "Session-Timeout", Type.UNSIGNED32);
    public static final Attribute SESSION_BINDING = define(270, "Session-Binding", Type.UNSIGNED32);
    public static final Attribute SESSION_SERVER_FAILOVER = define(271, "Session-Server-Failover");
    public static final Attribute SUPPORTED_VENDOR_ID = define(CODE_SUPPORTED_VENDOR_ID, "Supported-Vendor-Id", Type.UNSIGNED32);
    public static final Attribute TERMINATION_CAUSE = define(295, "Termination-Cause");
    public static final Attribute USER_NAME = define(CODE_USER_NAME, "User-Name", Type.STRING);
    public static final Attribute VENDOR_ID = define(CODE_VENDOR_ID, "Vendor-Id", Type.UNSIGNED32);
    public static final Attribute VENDOR_SPECIFIC_APPLICATION_ID = define(CODE_VENDOR_SPECIFIC_APPLICATION_ID, "Vendor-Specific-Application-Id", Type.GROUPED);


    // Public static methods -------------------------------------------------

    public static Attribute define(int code, String name, int vendorId, int flags, Type type)
    {
        // The constructor runs first, so a null name or type throws NullPointerException before
        // the registry is touched. The new instance is thrown away if an earlier definition
        // exists.
        return define(new Attribute(code, name, vendorId, flags, type));
    }

    public static Attribute define(int code, String name, int vendorId, Type type)
    {
        // A non-zero vendorId makes the constructor add the V bit, so the result carries M and V
        // together: 0x40 | 0x80 = 0xC0.
        return define(code, name, vendorId, FLAG_MANDATORY, type);
    }

    /**
     * Uses vendor 0 and the mandatory flag. The two-argument form also defaults the type to
     * INTEGER32.
     */
    public static Attribute define(int code, String name, Type type)
    {
        return define(code, name, 0, FLAG_MANDATORY, type);
    }

    public static Attribute define(int code, String name)
    {
        return define(code, name, 0, FLAG_MANDATORY, Type.INTEGER32);
    }

    /**
     * Defining the same code and vendor again returns the existing instance if name and type
     * match, and throws IllegalStateException otherwise. The flags of the first definition are
     * kept. byName keeps the last attribute registered under a given name.
     */
    private static synchronized Attribute define(Attribute attr)
    {
        long key = key(attr.code, attr.vendorId);

        // The lookup and the puts below all happen under the class lock. Two threads defining the
        // same key therefore get the same instance, and neither overwrites the other.
        Attribute defined = byCode.get(key);
        if (defined != null)
        {
            if (!attr.name.equals(defined.name))
                throw new IllegalStateException("Attribute '" + attr.name +
                    "' already defined but with different name : " + defined.name);
            if (attr.type != defined.type)
                throw new IllegalStateException("Attribute '" + attr.name +
                    "' already defined but with different type : " + defined.type);
            return defined;
        }

        // If the name was already used for another code or vendor, the older attribute stays
        // reachable through getByCode even though byName now points here.
        byCode.put(key, attr);
        byName.put(attr.name, attr);

        int vendorId = attr.getVendorId();
        // Vendor 0 is never recorded as a supported vendor.
        if (vendorId != 0 && !supportedVendorIds.contains(vendorId))
            supportedVendorIds.add(vendorId);
        return attr;
    }

    private static long key(int code, int vendorId)
    {
        // The vendor id fills the high 32 bits, and the code, taken as unsigned, fills the low 32
        // bits. Example: vendor 1 and code 263 give 4294967296 + 263 = 4294967559.
        return ((long) vendorId << 32) | ((long) code & 0xFFFFFFFFL);
    }

    /**
     * Returns null for an unregistered name. A null name throws NullPointerException, because
     * ConcurrentHashMap rejects null keys.
     */
    public static Attribute getByName(String name)
    {
        return byName.get(name);
    }

    public static Attribute getByCode(int code)
    {
        // Finds vendor-0 attributes only.
        return byCode.get(key(code, 0));
    }

    /**
     * For example, getByCode(263, 0) returns SESSION_ID. An attribute defined with a vendor id is
     * found only when that same vendor id is passed.
     */
    public static Attribute getByCode(int code, int vendorId)
    {
        return byCode.get(key(code, vendorId));
    }

    // Fields ----------------------------------------------------------------

    private final int code;
    /**
     * Null only for attributes built with the public constructor, which is what isUnknown checks.
     */
    private final String name;
    /**
     * For registered attributes this includes the V bit whenever vendorId is non-zero. It may also
     * hold the FLAG_MANDATORY_RULE_* bits above the low byte.
     */
    private final int flags;
    private final int vendorId;
    private final Type type;


    // Constructors ----------------------------------------------------------

    private Attribute(int code, String name, int vendorId, int flags, Type type)
    {
        if (name == null)
            throw new NullPointerException("name");
        if (type == null)
            throw new NullPointerException("type");
        this.code = code;
        this.name = name;
        this.vendorId = vendorId;
        // For example, vendor 5 with FLAG_MANDATORY stores 0x40 | 0x80 = 0xC0, while vendor 0
        // keeps the flags exactly as passed.
        this.flags = vendorId != 0 ? flags | FLAG_VENDOR_SPECIFIC : flags;
        this.type = type;
    }

    /**
     * Builds an unregistered attribute with no name, so isUnknown() is true and the type is BYTES.
     * The flags are used as given, and the V flag is not derived from the vendor id.
     */
    public Attribute(int code, int vendorId, int flags)
    {
        this.code = code;
        this.name = null;
        this.vendorId = vendorId;
        this.flags = flags;
        this.type = Type.BYTES;
    }


    // Public methods --------------------------------------------------------

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getVendorId()
    {
        return vendorId;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isGrouped()
    {
        return type == Type.GROUPED;
    }

    public boolean isMandatory()
    {
        // Only the M bit is tested. The FLAG_MANDATORY_RULE_* bits do not change the result, so
        // FLAG_MANDATORY_RULE_MUST alone gives false.
        return (flags & FLAG_MANDATORY) != 0;
    }

    public boolean isVendorSpecific()
    {
        return (flags & FLAG_VENDOR_SPECIFIC) != 0;
    }

    public boolean isEndToEndEncryption()
    {
        return (flags & FLAG_END_TO_END_ENCRYPTION) != 0;
    }

    public boolean isUnknown()
    {
        // Registered attributes are never unknown, because the private constructor rejects a null
        // name.
        return name == null;
    }

    /**
     * Only code and vendor id take part, matching equals. An unknown attribute therefore equals
     * the defined one with the same code and vendor.
     */
    public int hashCode()
    {
        return code ^ vendorId;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof Attribute))
            return false;
        Attribute attr = (Attribute) obj;
        // Name, flags and type are ignored here. For example, new Attribute(263, 0, 0) equals
        // SESSION_ID, and both hash to 263 ^ 0 = 263.
        return code == attr.code && vendorId == attr.vendorId;
    }

    public String toString()
    {
        // For SESSION_ID this yields an Attribute element with Name Session-Id, Code 263, Flags M
        // and the type's string, with the surrounding whitespace trimmed.
        return appendXml(new XmlBuffer()).toString().trim();
    }

    public static Set<Integer> getSupportedVendorIds()
    {
        // The live set is backed by a ConcurrentHashMap. Iterating it while define adds a vendor
        // does not throw ConcurrentModificationException, but it may or may not show the new id.
        return supportedVendorIds;
    }

    public XmlBuffer appendXml(XmlBuffer xb)
    {
        // The Name attribute is left out for unknown attributes, and Vendor-Id is written only
        // when it is non-zero.
        xb.start("Attribute");
        if (name != null)
            xb.attr("Name", name);
        xb.attr("Code", code);
        if (vendorId != 0)
            xb.attr("Vendor-Id", vendorId);
        // Flag letters always appear in M, V, E order. An attribute with no flags gets an empty
        // Flags value.
        StringBuffer flags = new StringBuffer();
        if(isMandatory())
            flags.append('M');
        if(isVendorSpecific())
            flags.append('V');
        if(isEndToEndEncryption())
            flags.append('E');
        // The rule bits above the low byte never show in the Flags text. end() closes the element,
        // and the buffer is returned so callers can keep appending.
        return xb.attr("Flags", flags.toString()).attr("Type", type.toString()).end();
    }
}
