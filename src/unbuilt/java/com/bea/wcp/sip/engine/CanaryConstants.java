/*
 * Holds constants shared across the SIP engine. They cover supported extension tags and RFC
 * numbers, parameter names for application-session ids, cluster ids and Record-Route markers,
 * logging categories and context attribute keys. They also give work-manager names and capacities,
 * and header and user-part names for local routing. As interface fields, all of them are
 * implicitly public, static and final.
 */
package com.bea.wcp.sip.engine;

public interface CanaryConstants {
    public static final String SUPPORTED_EXTNS[] = { "100rel", "path", "from-change" };
    public static final String SUPPORTED_RFCS[] = {
        "761", "768", "1157", "1847", "1901", "1905", "1906", "1907", "2183", "2246", "2327",
        "2460", "2543", "2616", "2617", "2782", "2806", "2848", "2916", "2960", "2976",
        "3204", "3261", "3262", "3263", "3264", "3265", "3268", "3311", "3312", "3313", "3323",
        "3325", "3326", "3327", "3351", "3372", "3388", "3428", "3455", "3515", "3524", "3556",
        "3578", "3581", "3589", "3588", "3608", "3665", "3666", "3680", "3689", "3690", "3702",
        "3725", "3764", "3824", "3840", "3841", "3853", "3892", "3893", "3903", "3911", "3960",
        "3966", "4028", "4032", "4244", "4483" };


    public static final int INVALID_INTEGER_HEADER = -5963;

    public static final String PNAME_SIPAPPSESSION = "sipappsessionid";

    /**
     * Although declared without final, this is still a constant as an interface field. It has the
     * same value as PNAME_SIPAPPSESSION, so ConvergedHttpSessionAdapter reads one internal
     * attribute under both names. It is also lower case, which the case-insensitive path-parameter
     * search depends on.
     */
    public static String PNAME_APPSESSION = "sipappsessionid";

    public static final String PNAME_CLUSTER_ID = "wlsscid";

    /*
     * Record-Route parameter name and its values
     */
    public static final String PNAME_RR = "wlssrrd";
    /**
     * These are the two values used with the PNAME_RR Record-Route parameter.
     */
    public static final String PVAL_RR_IN = "in";
    public static final String PVAL_RR_OUT = "out";

    public static final String APPID_PREFIX = "app-";

    public static final String ACCLOG_CATEGORY = "msglog.access";
    public static final String APPLOG_CATEGORY = "applog";

    public static final String CATTR_CANARY = "com.bea.wcp.sip.equips.Canary";

    public static final String CATTR_SWAPDIR = "com.bea.wcp.sip.canary.SwapDir";
    public static final String CATTR_SERVER_MODE = "com.bea.wcp.sip.equips.ServerMode";

    /*
     * Additional Via parameters
     */
    public static final String MADDR = "maddr";
    public static final String RPORT = "rport";

    /*
     * Other common parameters
     */
    public static final String METHOD = "method";

    // Server Info
    public static final String PRODUCT_NAME = "WebLogic SIP Server";

    public static final String TRANSPORT_WORK_MANAGER = "wlss.transport";
    public static final String TIMER_WORK_MANAGER = "wlss.timer";
    public static final String HEALTH_WORK_MANAGER = "wlss.connect";

    /**
     * These capacities pair with the work-manager names above them.
     */
    public static final int TRANSPORT_WORK_MANAGER_CAPACITY = 400;
    public static final int TIMER_WORK_MANAGER_CAPACITY = 256;

    // User Part for proxy supported operation
    public static final String USR_PART_FOR_LOCAL_ROUTE = "X-WLSS-Local-Route";
    /**
     * This is the local-route user part with EncodeURI appended.
     */
    public static final String USR_PART_FOR_LOCAL_ROUTE_ENCODEURI =
        "X-WLSS-Local-Route-EncodeURI";

    // X-WLSS-Local-Route specific parameter
    public static final String VALIDATION_RESULT_FOR_LOCAL_ROUTE = "validationresult";
    /**
     * These are parameter names carried with the X-WLSS-Local-Route user part.
     */
    public static final String APPNAME_FOR_LOCAL_ROUTE = "appname";
    public static final String POPPED_ROUTE_FOR_LOCAL_ROUTE = "poppedroute";

    public static final String V_1_1 = "1.1";
    public static final String V_1_0 = "1.0";

    public static final String APP_NAME_PLACEHOLDER = "SIP-APP-NAME";

    public static final String INIT_LOCAL_INTERFACE_HEADER_NAME = "INIT-LOCAL-INTERFACE";

    public static final String INIT_REMOTE_INTERFACE_HEADER_NAME =
        "Wlss-Initial-Remote-Interface";

    public static final String INIT_POPPED_ROUTE_HEADER_NAME = "Wlss-Initial-PoppedRoute";

    public static final String WLSS_POPPED_ROUTE_HEADER_NAME = "Wlss-Popped-Route";
}
