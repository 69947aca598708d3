/*
 * Holds the Diameter numbers and definitions that the policy interfaces share, and has no mutable
 * state; the only methods are those of the nested enum. The int fields are compile-time constants,
 * so Java copies their values into every class that uses them, and callers must be recompiled when
 * a value changes. The ApplicationId, Attribute and ResultCode fields are built by constructor or
 * static factory calls that run once, when the class is first initialized. Many codes appear
 * twice, once as a bare int and once inside an object or under a second name, and nothing in the
 * code keeps such copies in step.
 */
package com.bea.wcp.diameter.pcrf;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Enumerated;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;

/**
 * Diameter constants for the policy interfaces: application ids, AVP codes, attribute definitions,
 * result codes.
 */
public final class PCRFDefinitions
{
    /**
     * These ids must match the ids passed to the ApplicationId constants below; the two are not
     * linked, so change both together.
     */
    public static final int DIAM_APP_ID__GX = 16777238;
    /**
     * As plain int constants, these ids can serve as switch case labels, which the ApplicationId
     * objects below cannot.
     */
    public static final int DIAM_APP_ID__RX = 16777236;
    /**
     * Pairs with GXX_APPLICATION_ID, which repeats 16777266 as a literal.
     */
    public static final int DIAM_APP_ID__GXX = 16777266;
    public static final int DIAM_APP_ID__S9 = 16777267;
    /**
     * Pairs with SY_APPLICATION_ID; the ApplicationId fields are declared in a different order
     * from these ints, so match them by name.
     */
    public static final int DIAM_APP_ID__SY = 16777302;
    /**
     * Every application id here is built with the same flag and the single-element array { 10415
     * }.
     */
    public static final ApplicationId GX_APPLICATION_ID = new ApplicationId(16777238, true, new int[] { 10415 });

    /**
     * Takes the same literal as DIAM_APP_ID__GXX rather than referring to it.
     */
    public static final ApplicationId GXX_APPLICATION_ID = new ApplicationId(16777266, true, new int[] { 10415 });

    public static final ApplicationId RX_APPLICATION_ID = new ApplicationId(16777236, true, new int[] { 10415 });

    /**
     * Takes the same literal as DIAM_APP_ID__S9.
     */
    public static final ApplicationId S9_APPLICATION_ID = new ApplicationId(16777267, true, new int[] { 10415 });

    public static final ApplicationId SY_APPLICATION_ID = new ApplicationId(16777302, true, new int[] { 10415 });
    /**
     * AVP codes as bare ints. Only the few at the Attribute.define block further down also have
     * Attribute objects.
     */
    public static final int CODE_3GPP_MS_TIMEZONE = 23;
    /**
     * The CODE_3GPP_ entries use low codes, from 6 to 23, unlike the 1000-range codes after them.
     */
    public static final int CODE_3GPP_RAT_TYPE = 21;
    public static final int CODE_3GPP_SGSN_ADDRESS = 6;
    public static final int CODE_3GPP_SGSN_IPV6_ADDRESS = 15;
    public static final int CODE_3GPP_SGSN_MCC_MNC = 18;
    public static final int CODE_3GPP_USER_LOCATION_INFO = 22;
    /**
     * Also declared as CODE_ACCESS_NW_CHG_ADDR with the same value, 501.
     */
    public static final int CODE_ACCESS_NETWORK_CHARGING_ADDRESS = 501;
    /**
     * Differs from CODE_ACCESS_NW_CHG_ID, which is 502; the two are separate codes, not aliases.
     */
    public static final int CODE_ACCESS_NETWORK_CHARGING_IDENTIFIER_GX = 1022;
    /**
     * Equals CODE_ACCESS_NW_CHG_ID_VAL, 503, which also backs the ACCESS_NW_CHG_ID_VAL attribute.
     */
    public static final int CODE_ACCESS_NETWORK_CHARGING_IDENTIFIER_VALUE = 503;
    public static final int CODE_AF_CHARGING_IDENTIFIER = 505;
    public static final int CODE_ALLOCATION_RETENTION_PRIORITY = 1034;
    public static final int CODE_AN_GW_ADDRESS = 1050;
    public static final int CODE_APN_AGGREGATE_MAX_BITRATE_DL = 1040;
    public static final int CODE_APN_AGGREGATE_MAX_BITRATE_UL = 1041;
    public static final int CODE_ARP_VALUE = 1046;
    public static final int CODE_BEARER_CONTROL_MODE = 1023;
    public static final int CODE_BEARER_IDENTIFIER = 1020;
    public static final int CODE_BEARER_OPERATION = 1021;
    public static final int CODE_BEARER_USAGE = 1000;
    public static final int CODE_CALLED_STATION_ID = 30;
    public static final int CODE_CHARGING_CORRELATION_INDICATOR = 1073;
    public static final int CODE_CHARGING_INFORMATION = 618;
    public static final int CODE_CHARGING_RULE_BASE_NAME = 1004;
    public static final int CODE_CHARGING_RULE_DEFINITION = 1003;
    public static final int CODE_CHARGING_RULE_INSTALL = 1001;
    public static final int CODE_CHARGING_RULE_NAME = 1005;
    public static final int CODE_CHARGING_RULE_REMOVE = 1002;
    public static final int CODE_CHARGING_RULE_REPORT = 1018;
    public static final int CODE_COA_INFORMATION = 1039;
    public static final int CODE_COA_IP_ADDRESS = 1035;
    public static final int CODE_CSG_ACCESS_MODE = 2317;
    public static final int CODE_CSG_ID = 1437;
    public static final int CODE_CSG_INFORMATION_REPORTING = 1071;
    public static final int CODE_CSG_MEMBERSHIP_INDICATION = 2318;
    public static final int CODE_DEFAULT_EPS_BEARER_QOS = 1049;
    public static final int CODE_EVENT_REPORT_INDICATION = 1033;
    public static final int CODE_EVENT_TRIGGER = 1006;
    public static final int CODE_FEATURE_LIST = 630;
    public static final int CODE_FEATURE_LIST_ID = 629;
    public static final int CODE_FILTER_ID = 11;
    public static final int CODE_FINAL_UNIT_INDICATION = 430;
    /**
     * Equals CODE_FLOW_DESC, 507.
     */
    public static final int CODE_FLOW_DESCRIPTION = 507;
    public static final int CODE_FLOW_DIRECTION = 1080;
    public static final int CODE_FLOW_LABEL = 1057;
    /**
     * Equals CODE_FLOW_NO and the FLOW_NO attribute code, 509.
     */
    public static final int CODE_FLOW_NUMBER = 509;
    public static final int CODE_FRAMED_IP_ADDRESS = 8;
    public static final int CODE_FRAMED_IPV6_PREFIX = 97;
    public static final int CODE_GRANTED_SERVICE_UNIT = 431;
    public static final int CODE_GUARANTEED_BITRATE_DL = 1025;
    public static final int CODE_GUARANTEED_BITRATE_UL = 1026;
    /**
     * Equals CODE_MAX_REQ_BW_DL, 515; its uplink partner follows at 516.
     */
    public static final int CODE_MAX_REQUESTED_BANDWIDTH_DL = 515;
    public static final int CODE_MAX_REQUESTED_BANDWIDTH_UL = 516;
    /**
     * Equals CODE_MEDIA_COMP_NO and the MEDIA_COMP_NO attribute code, 518.
     */
    public static final int CODE_MEDIA_COMPONENT_NUMBER = 518;
    public static final int CODE_METERING_METHOD = 1007;
    public static final int CODE_MONITORING_KEY = 1066;
    public static final int CODE_NETWORK_REQUEST_SUPPORT = 1024;
    public static final int CODE_OFFLINE = 1008;
    public static final int CODE_ONLINE = 1009;
    public static final int CODE_PACKET_FILTER_CONTENT = 1059;
    public static final int CODE_PACKET_FILTER_IDENTIFIER = 1060;
    public static final int CODE_PACKET_FILTER_INFORMATION = 1061;
    public static final int CODE_PACKET_FILTER_OPERATION = 1062;
    public static final int CODE_PCC_RULE_STATUS = 1019;
    public static final int CODE_PDN_CONNECTION_ID = 1065;
    public static final int CODE_PRECEDENCE = 1010;
    public static final int CODE_PRE_EMPTION_CAPABILITY = 1047;
    public static final int CODE_PRE_EMPTION_VULNERABILITY = 1048;
    public static final int CODE_PRIMARY_CHARGING_COLLECTION_FUNCTION_NAME = 621;
    public static final int CODE_PRIMARY_EVENT_CHARGING_FUNCTION_NAME = 619;
    public static final int CODE_PRIORITY_LEVEL = 1046;
    public static final int CODE_QOS_CLASS_IDENTIFIER = 1028;
    public static final int CODE_QOS_INFORMATION = 1016;
    public static final int CODE_QOS_NEGOTIATION = 1029;
    public static final int CODE_QOS_UPGRADE = 1030;
    public static final int CODE_RAI = 909;
    public static final int CODE_RATING_GROUP = 432;
    public static final int CODE_RAT_TYPE = 1032;
    public static final int CODE_RE_AUTH_REQUEST_TYPE = 285;
    public static final int CODE_REDIRECT_ADDRESS_TYPE = 433;
    public static final int CODE_REDIRECT_SERVER = 434;
    public static final int CODE_REDIRECT_SERVER_ADDRESS = 435;
    public static final int CODE_REPORTING_LEVEL = 1011;
    public static final int CODE_RESOURCE_ALLOCATION_NOTIFICATION = 1063;
    public static final int CODE_RESTRICTION_FILTER_RULE = 438;
    public static final int CODE_REVALIDATION_TIME = 1042;
    public static final int CODE_RULE_ACTIVATION_TIME = 1043;
    public static final int CODE_RULE_DEACTIVATION_TIME = 1044;
    public static final int CODE_RULE_FAILURE_CODE = 1031;
    public static final int CODE_SECONDARY_CHARGING_COLLECTION_FUNCTION_NAME = 622;
    public static final int CODE_SECONDARY_EVENT_CHARGING_FUNCTION_NAME = 620;
    public static final int CODE_SECURITY_PARAMETER_INDEX = 1056;
    public static final int CODE_SERVICE_IDENTIFIER = 439;
    public static final int CODE_SESSION_RELEASE_CAUSE = 1045;
    public static final int CODE_SUPPORTED_FEATURES = 628;
    public static final int CODE_TFT_FILTER = 1012;
    public static final int CODE_TFT_PACKET_FILTER_INFORMATION = 1013;
    public static final int CODE_TOS_TRAFFIC_CLASS = 1014;
    public static final int CODE_TRACE_DATA = 1458;
    public static final int CODE_TRACE_REFERENCE = 1459;
    public static final int CODE_TUNNEL_HEADER_FILTER = 1036;
    public static final int CODE_TUNNEL_HEADER_LENGTH = 1037;
    public static final int CODE_TUNNEL_INFORMATION = 1038;
    public static final int CODE_USAGE_MONITORING_INFORMATION = 1067;
    public static final int CODE_USAGE_MONITORING_LEVEL = 1068;
    public static final int CODE_USAGE_MONITORING_REPORT = 1069;
    public static final int CODE_USAGE_MONITORING_SUPPORT = 1070;
    public static final int CODE_USED_SERVICE_UNIT = 446;
    public static final int CODE_USER_CSG_INFORMATION = 2319;
    public static final int CODE_USER_EQUIPMENT_INFO = 458;
    public static final int CODE_USER_EQUIPMENT_INFO_TYPE = 459;
    public static final int CODE_USER_EQUIPMENT_INFO_VALUE = 460;
    /**
     * Unlike the codes around it, this one is in the low, 258, range.
     */
    public static final int CODE_AUTH_APP_ID = 258;
    public static final int CODE_FLOW_INFORMATION = 1058;
    /**
     * Several codes from here on repeat values under a second, shorter name, e.g.
     * CODE_ACCESS_NW_CHG_ADDR and CODE_ACCESS_NETWORK_CHARGING_ADDRESS are both 501. Such pairs
     * must stay equal.
     */
    public static final int CODE_ABORT_CAUSE = 500;
    public static final int CODE_ACCESS_NW_CHG_ADDR = 501;
    /**
     * Has its own Attribute, ACCESS_NW_CHG_ID, defined as grouped.
     */
    public static final int CODE_ACCESS_NW_CHG_ID = 502;
    public static final int CODE_ACCESS_NW_CHG_ID_VAL = 503;
    public static final int CODE_AF_APP_ID = 504;
    public static final int CODE_AF_CHG_ID = 505;
    public static final int CODE_AUTH_TOKEN = 506;
    /**
     * Short alias of CODE_FLOW_DESCRIPTION, both 507.
     */
    public static final int CODE_FLOW_DESC = 507;
    public static final int CODE_FLOW_GROUPING = 508;
    public static final int CODE_FLOW_NO = 509;
    public static final int CODE_FLOWS = 510;
    public static final int CODE_FLOW_STATUS = 511;
    public static final int CODE_FLOW_USAGE = 512;
    /**
     * No constant here takes 514, so the run jumps from 513 to 515.
     */
    public static final int CODE_SPECIFIC_ACTION = 513;
    /**
     * Short alias of CODE_MAX_REQUESTED_BANDWIDTH_DL; 175 mirrors CODE_MAX_REQUESTED_BANDWIDTH_UL
     * at 516.
     */
    public static final int CODE_MAX_REQ_BW_DL = 515;
    public static final int CODE_MAX_REQ_BW_UL = 516;
    public static final int CODE_MEDIA_COMP_DESC = 517;
    public static final int CODE_MEDIA_COMP_NO = 518;
    public static final int CODE_MEDIA_SUB_COMP_AVP = 519;
    public static final int CODE_MEDIA_TYPE = 520;
    public static final int CODE_RR_BW = 521;
    public static final int CODE_RS_BW = 522;
    public static final int CODE_SIP_FORK_INDC = 523;
    /**
     * Breaks the 500-range run with 295, so do not assume the constants in this block are numbered
     * in sequence.
     */
    public static final int CODE_TERMINATION_CAUSE = 295;
    public static final int CODE_SERVICE_URN = 525;
    public static final int CODE_ACCEPTABLE_SERVICE_INFO = 526;
    /**
     * Declared after CODE_SERVICE_URN although its value, 524, is lower; search by name rather
     * than by position.
     */
    public static final int CODE_CODEC_DATA = 524;
    public static final int CODE_SERVICE_INFO_STATUS = 527;
    public static final int CODE_FINAL_UNIT_ACTION = 449;
    public static final int CODE_IP_CAN_TYPE = 1027;
    public static final int CODE_REDIRECT_HOST = 292;
    public static final int CODE_REDIRECT_HOST_USAGE = 261;
    public static final int CODE_REDIRECT_MAX_CACHE_TIME = 262;
    public static final int CODE_RESERVATION_PRIORITY = 458;
    /**
     * The double underscore is part of the name as it stands; the three CODE__SUBSCRIPTION_ID
     * constants share it.
     */
    public static final int CODE__SUBSCRIPTION_ID = 443;
    public static final int CODE__SUBSCRIPTION_ID_DATA = 444;
    public static final int CODE__SUBSCRIPTION_ID_TYPE = 450;
    public static final int CODE_SL_REQUEST_TYPE = 2904;
    public static final int CODE_AF_SIGNALLING_PROTO = 10000058;
    /**
     * Each attribute's code matches the CODE_ constant of the same name, e.g. ABORT_CAUSE and
     * CODE_ABORT_CAUSE are both 500. All use 10415 as their third argument.
     */
    public static final Attribute ABORT_CAUSE = Attribute.define(500, "Abort-Cause", 10415, Type.INTEGER32);

    /**
     * Typed ADDRESS, whereas the grouped and bytes types belong to the next two attributes.
     */
    public static final Attribute ACCESS_NW_CHG_ADDR = Attribute.define(501, "Access-Network-Charging-Address", 10415, Type.ADDRESS);

    /**
     * GROUPED, so its value is made of other AVPs rather than a single scalar.
     */
    public static final Attribute ACCESS_NW_CHG_ID = Attribute.define(502, "Access-Network-Charging-Identifier", 10415, Type.GROUPED);

    /**
     * BYTES, so the value is carried as raw octets with no numeric conversion.
     */
    public static final Attribute ACCESS_NW_CHG_ID_VAL = Attribute.define(503, "Access-Network-Charging-Identifier-Value", 10415, Type.BYTES);

    /**
     * UNSIGNED32, unlike ABORT_CAUSE and SPECIFIC_ACTION, which are INTEGER32; readers of these
     * values must use the matching width and sign.
     */
    public static final Attribute FLOW_NO = Attribute.define(509, "Flow-Number", 10415, Type.UNSIGNED32);

    public static final Attribute MEDIA_COMP_NO = Attribute.define(518, "Media-Component-Number", 10415, Type.UNSIGNED32);

    /**
     * Code 513 lies between the 509 and 518 above, but the attribute is declared last; order here
     * carries no meaning.
     */
    public static final Attribute SPECIFIC_ACTION = Attribute.define(513, "Specific-Action", 10415, Type.INTEGER32);

    /**
     * Result codes in the 5xxx range, all defined with 10415 as their second argument.
     */
    public static final ResultCode INVALID_SERVICE_INFORMATION = ResultCode.define(5061, 10415, "Errors in Initial Parameters");

    /**
     * The codes 5061 to 5066 are contiguous, one per constant in this group.
     */
    public static final ResultCode FILTER_RESTRICTIONS = ResultCode.define(5062, 10415, "Errors in Initial Parameters");

    public static final ResultCode REQUESTED_SERVICE_NOT_AUTHORIZED = ResultCode.define(5063, 10415, "Errors in Initial Parameters");

    public static final ResultCode DUPLICATED_AF_SESSION = ResultCode.define(5064, 10415, "Errors in Initial Parameters");

    public static final ResultCode IP_CAN_SESSION_NOT_AVAILABLE = ResultCode.define(5065, 10415, "Errors in Initial Parameters");

    public static final ResultCode UNAUTHORIZED_NON_EMERGENCY_SESSION = ResultCode.define(5066, 10415, "Errors in Initial Parameters");
    /**
     * Subsession-related AVP codes, contiguous from 2200 to 2204.
     */
    public static final int CODE_MULTIPLE_BBERF_ACTION = 2204;
    /**
     * CODE_MULTIPLE_BBERF_ACTION is declared first but holds the highest value, 2204; these run
     * 2200 to 2203 after it.
     */
    public static final int CODE_SUBSESSION_DECISION_INFO = 2200;
    public static final int CODE_SUBSESSION_ENFORCEMENT_INFO = 2201;
    public static final int CODE_SUBSESSION_ID = 2202;
    public static final int CODE_SUBSESSION_OPERATION = 2203;
    /**
     * These result codes begin at 5140 and run in sequence to 5144.
     */
    public static final ResultCode DIAMETER_ERROR_INITIAL_PARAMETERS = ResultCode.define(5140, 10415, "Errors in Initial Parameters");

    public static final ResultCode DIAMETER_ERROR_TRIGGER_EVENT = ResultCode.define(5141, 10415, "Errors in Trigger Event");

    public static final ResultCode DIAMETER_PCC_RULE_EVENT = ResultCode.define(5142, 10415, "PCC Rule cannot be activated/installed");

    public static final ResultCode DIAMETER_ERROR_BEARER_NOT_AUTHORIZED = ResultCode.define(5143, 10415, "Bearer not authorized");

    /**
     * After 5144 the next code defined here is 5147; 5145 and 5146 have no constant in this class.
     */
    public static final ResultCode DIAMETER_ERROR_TRAFFIC_MAPPING_INFO_REJECTED = ResultCode.define(5144, 10415, "Traffic Mapping Filters not accepted");

    /**
     * Keeps the same second argument, 10415, as every other ResultCode here.
     */
    public static final ResultCode DIAMETER_ERROR_CONFLICTING_REQUEST = ResultCode.define(5147, 10415, "Conflicting Request Parameters");

    /**
     * The one 4xxx code here; the others are all 5xxx.
     */
    public static final ResultCode DIAMETER_PCC_BEARER_EVENT = ResultCode.define(4141, 10415, "PCC Rule cannot be enforced");

    /**
     * Values are positional: AUTHORIZE_ONLY is 0 and AUTHORIZE_AUTHENTICATE is 1. Reordering or
     * inserting constants changes the numbers.
     */
    public static enum ReAuthRequestType
        implements Enumerated
    {
        /**
         * With exactly two constants, values().length is 2, so valueOf(int) accepts only 0 and 1.
         */
        AUTHORIZE_ONLY, AUTHORIZE_AUTHENTICATE;

        /**
         * The integer value is the ordinal, so declaration order defines it.
         */
        public int intValue() {
            return ordinal();
        }

        /**
         * Reverse of intValue: valueOf(1) gives AUTHORIZE_AUTHENTICATE. Out-of-range input, e.g.
         * -1 or 2, gives null rather than an exception.
         */
        public static ReAuthRequestType valueOf(int n)
        {
            // Trace valueOf(0): 0 < 0 is false and 0 >= 2 is false, so it returns values()[0],
            // AUTHORIZE_ONLY; valueOf(2) hits the length test and returns null. values() builds a
            // fresh array on each call, and this line calls it up to twice. The int parameter
            // overloads the String valueOf that Java supplies for every enum, so the two do not
            // clash.
            return (n < 0) || (n >= values().length) ? null : values()[n];
        }
    }
}
