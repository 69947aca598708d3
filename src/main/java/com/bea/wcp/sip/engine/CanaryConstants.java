package com.bea.wcp.sip.engine;

/**
 * General static constants used in the SIP Engine module.
 */
public interface CanaryConstants {

    /**
     * Supported extensions.
     */
    String[] SUPPORTED_EXTNS = {"100rel", "path", "from-change",
    };

    /**
     * The list of supported RFCs.
     */
    String[] SUPPORTED_RFCS = {"761" // TCP/IP service (RFC 761)
            , "768" // UDP
            , "1157" // SNMP (RFC 1157)
            , "1847" // S/MIME Multipart
            , "1901" // SNMPv2 community based admin framework (RFC 1901)
            , "1905" // SNMPv2 protocol operations (RFC 1905)
            , "1906" // SNMPv2 transport mappings (RFC 1906)
            , "1907" // Management Information Base for Version 2 of SNMP (RFC 1907)
            , "2183" // Content-Disposition Header Field
            , "2246" // The TLS Protocol Version 1.0
            , "2327" // Session Description Protocol (RFC 2327)
            , "2460" // IPv6
            , "2543" // SIP (RFC 2543)
            , "2616" // HTTP/1.1 (RFC 2616)
            , "2617" // Basic and Digest Authentication (RFC 2617)
            , "2782" // A DNS RR for specifying the location of services
            , "2806" // Tel URLs (RFC 2806)
            , "2848" // PINT Service Protocol (RFC 2848)
            , "2916" // E.164 number and DNS (RFC 2916)
            , "2960" // SCTP (RFC 2960)
            , "2976" // INFO methd (RFC 2976)
            , "3204" // MIME types ISUP (RFC 3204)
            , "3261" // SIP: Session Initiation Protocol (RFC 3261)
            , "3262" // Reliability of Provisional Responses (RFC 3262)
            , "3263" // Locating SIP Servers (RFC 3263)
            , "3264" // An Offer/Answer Model with SDP (RFC 3264)
            , "3265" // SIP-Specific Event Notification (RFC 3265)
            , "3268" // AES cipher Suites for Transport Layer Security (RFC 3268)
            , "3311" // UPDATE method (RFC 3311)
            , "3312" // SIP Precondition
            , "3313" // Private SIP Extensions for Media Authorization
            , "3323" // A Privacy Mechanism for Session Initiation Protocol
            , "3325" // Private Extensions to SIP for Network Asserted Identity
            , "3326" // The Reason Header Field for SIP
            , "3327" // SIP Extension Header Field for Registering Non-Adjacent Contacts (RFC 3327)
            , "3351"
            , "3372" // SIP for Telephones (RFC 3372)
            , "3388" // Grouping of Media Lines in SDP (RFC 3388)
            , "3428" // SIP Extension for Instant Messaging (RFC 3428)
            , "3455" // Private header extensions
            , "3515" // RFC 3515 - Refer method (RFC 3515)
            , "3524" // Mapping of Media Streams to Resource Reservation Flows
            , "3556" // Session Description Protocol Bandwidth Modifiers for RTP Control Protocol Bandwidth (RFC 3556)
            , "3578" // Mapping of ISUP Overlap Signalling to SIP (RFC 3578)
            , "3581" // An Extension to the SIP for Symmetric Response Routing
            , "3589" // Diameter Command Codes for 3GPP Release 5 (RFC 3589)
            , "3588" // Diameter Base Protocol (RFC 3588)
            , "3608" // SIP Extension Header Field for Service Route Discovery (RFC 3608)
            , "3665" // SIP Basic Call Flow Examples (RFC 3665)
            , "3666" // SS7 to SIP
            , "3680" // SIP Registration event package (RFC 3680)
            , "3689"
            , "3690"
            , "3702" // AAA Requirements for SIP (RFC 3702)
            , "3725" // third party call control
            , "3764" // enumservice registration for SIP Addresses-of-Record (RFC 3764)
            , "3824" // using E.164 numbers with SIP (RFC 3824)
            , "3840" // Indicating User Agent Capabilities in SIP (RFC 3840)
            , "3841" // Caller Preferences for SIP (RFC 3841)
            , "3853" // S/MIME AES Requirement for SIP (RFC 3853)
            , "3892" // The SIP Referred-By Mechanism (RFC 3892)
            , "3893" // SIP Authenticated Identity Body Format (RFC 3893)
            , "3903" // Session Initiation Protocol (SIP) Extension for Event State Publication (RFC 3903)
            , "3911" // The SIP Join Header (RFC 3911)
            , "3960" // Early Media and Ringing Tone Generation in SIP (RFC 3960)
            , "3966" // The tel URI for Telephone Numbers (RFC 3966)
            , "4028" // Session Timers in SIP (RFC 4028)
            , "4032" // Update to SIP Preconditions Framework (RFC 4032)
            , "4244" // History-Info header (RFC 4244)
            , "4483" // A Mechanism for Content Indirection in SIP Messages (RFC 4483)
    };

    /**
     * Invalid Integer Header.
     */
    int INVALID_INTEGER_HEADER = -5963;

    /**
     * sip appnsession id.
     */
    String PNAME_SIPAPPSESSION = "sipappsessionid";

    /**
     * Name of parameter to add to URI to hold the WCP session id for the appsession.
     */
    String PNAME_APPSESSION = "sipappsessionid";

    /**
     * Name of parameter to add to URI to hold the WCP cluster id.
     */
    String PNAME_CLUSTER_ID = "wlsscid";

    /**
     * Name of parameter to add to URI to hold the WCP session id.
     */
    String PNAME_SESSION_ID = "wlsssid";

    /**
     * Name of parameter to add to RR to figure out alias.
     */
    String PNAME_RR = "wlssrrd";

    /**
     * Name of incoming RR parameter value.
     */
    String PVAL_RR_IN = "in";

    /**
     * Name of outgoing RR parameter value.
     */
    String PVAL_RR_OUT = "out";

    /**
     * String prefix for application ids.
     */
    String APPID_PREFIX = "app-";

    /**
     * Name of access log category.
     */
    String ACCLOG_CATEGORY = "msglog.access";

    /**
     * Name of SIP Application logging category.
     */
    String APPLOG_CATEGORY = "applog";

    /**
     * Servlet Context Attribute name for the CanaryService.
     */
    String CATTR_CANARY = "com.bea.wcp.sip.equips.Canary";

    /**
     * Servlet Context Attribute name for the swap directory.
     */
    String CATTR_SWAPDIR = "com.bea.wcp.sip.canary.SwapDir";

    /**
     * Servlet Context Attribute name for the ServerMode.
     */
    String CATTR_SERVER_MODE = "com.bea.wcp.sip.equips.ServerMode";

    /**
     * Convenience String to do address lookups without actually creating a header string.
     */
    String MADDR = "maddr";

    /**
     * Convenience String to do remote port lookups without actually creating a header string.
     */
    String RPORT = "rport";

    /**
     * Convenience String to do method lookups without actually creating a header string.
     */
    String METHOD = "method";

    /**
     * Name of the product.
     */
    String PRODUCT_NAME = "WebLogic SIP Server";

    /**
     * Name of the application work manager for transport.
     */
    String TRANSPORT_WORK_MANAGER = "wlss.transport";

    /**
     * Name of the application work manager for timer.
     */
    String TIMER_WORK_MANAGER = "wlss.timer";

    /**
     * Name of the application work manager for health check.
     */
    String HEALTH_WORK_MANAGER = "wlss.connect";

    /**
     * Default transport work manager capacity.
     */
    int TRANSPORT_WORK_MANAGER_CAPACITY = 400;

    /**
     * Default timer work manager capacity.
     */
    int TIMER_WORK_MANAGER_CAPACITY = 256;

    // key in userpart to indicate that the request is for validating the callstate
    String USR_PART_FOR_LOCAL_ROUTE = "X-WLSS-Local-Route";

    /**
     * Key for ValidationResult object for verifying call state.
     */
    String VALIDATION_RESULT_FOR_LOCAL_ROUTE = "validationresult";

    /**
     * Keys used with VALIDATION_RESULT_FOR_LOCAL_ROUTE for local-route call-state validation.
     */
    String APPNAME_FOR_LOCAL_ROUTE = "appname";
    String POPPED_ROUTE_FOR_LOCAL_ROUTE = "poppedroute";

    /**
     * Version strings.
     */
    String V_1_1 = "1.1";
    /**
     * Version strings compared as plain text.
     */
    String V_1_0 = "1.0";

    /**
     * Name placeholder held as a fixed string. Any code that looks for it must use this exact
     * value.
     */
    String APP_NAME_PLACEHOLDER = "SIP-APP-NAME";

    /**
     * Header names stored as string constants. Header-name matching ignores case in SIP, so do not
     * rely on the casing written here.
     */
    String INIT_LOCAL_INTERFACE_HEADER_NAME = "INIT-LOCAL-INTERFACE";

    /**
     * The "Wlss-" prefixed names share one naming pattern. Changing a value changes the header
     * name written and read wherever it is used.
     */
    String INIT_REMOTE_INTERFACE_HEADER_NAME = "Wlss-Initial-Remote-Interface";

    String INIT_POPPED_ROUTE_HEADER_NAME = "Wlss-Initial-PoppedRoute";

    String WLSS_POPPED_ROUTE_HEADER_NAME = "Wlss-Popped-Route";


}
