package com.bea.wcp.sip.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used for creating and managing Id related operations.
 *
 */

public final class IDUtils {

    /**
     * One generator is shared by all tags, ids and tokens created here.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    static final String DERIVED_PREFIX = "wlss-";

    /**
     * Matches ids built by createCallId(String): the prefix, 8 hex digits, '-', then group 1,
     * which is the original call-id.
     */
    private static final Pattern CALLID_PATTERN = Pattern.compile(DERIVED_PREFIX + "[0-9a-fA-F]{8}?-(.*)");
    /**
     * Groups are greedy. With more than two '|', the extra ones land in the first group, and the
     * last two parts are taken from the right.
     */
    private static final Pattern APPID_PATTERN = Pattern.compile("^(.*)\\|(.*)\\|(.*)$"); // three parts
    
    /**
     * Resolved once at class load; falls back to "localhost" when the host name cannot be
     * resolved.
     */
    private static final String LOCAL_HOST = getLocalHost();

    public static final String KEY_ID_PREFIX = "keyEs1q-";
    public static final String APPID_PREFIX = "app-";
    public static final char SEP_IN_MESSAGE = '-';
    public static final char SEP_ID_CLUSTER = '_';
    public static final char SEP_INTERNAL = '|';						//old appId
    public static final char SEP_APP_CALLSTATE = ':';					

    /**
     * Slot layout shared by parsed app session ids and encode-URI parameter arrays.
     */
    public static final int INDEX_ID_PREFIX = 0;// appId prefix;old appId, appprefix | callStateId, the index is 0
    public static final int INDEX_ID_CALLSTATE = 1;
    public static final int INDEX_ID_CLUSTER = 2;
    /**
     * Shares slot 2 with the cluster id. For key based encode-URI parameters, that slot holds the
     * application identifier.
     */
    public static final int INDEX_ID_APPNAME = 2;
    public static final int INDEX_ID_ARRAY_LENGTH = 3;

    public static final int TAG_PARTITION_LENGTH = 8;

    private static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "localhost"; // not perfect, but still better than failing
        }
    }

    /**
     * Each random byte becomes two hex characters: 4 bytes give 8 characters, 16 bytes give 32.
     */
    private static String createId(int len) {
        byte[] bytes = new byte[len];
        RANDOM.nextBytes(bytes);
        return toHexString(bytes);
    }

    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
                                             '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int i = 0, j = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;

            // High nibble first, so byte 0xAF becomes "af".
            chars[j++] = HEX_CHARS[b >> 4];
            chars[j++] = HEX_CHARS[b & 0x0f];
        }

        return new String(chars);
    }

    /**
     * Creates an 8 character random hex string.
     *
     * @return Hex string
     */
    public static String createTag() {
        return createId(4);
    }

    /**
     * 8 random hex characters followed by the partition as 8 zero-padded hex digits. For example,
     * partition 26 appends "0000001a", 16 characters in all. A negative partition already has 8
     * hex digits and gets no padding.
     */
    public static String createTag(int partition) {
        StringBuilder sb = new StringBuilder();
        sb.append(createTag());

        String partitionStr = Integer.toHexString(partition);

        // left-pad the partition to a fixed width
        for (int i = 0; i < TAG_PARTITION_LENGTH - partitionStr.length(); i++) {
            sb.append('0');
        }

        sb.append(partitionStr);

        return sb.toString();
    }

    /**
     * Creates an 8 character crypto random hex string with given prefix
     *
     * @return String
     */
    public static String createTag(String prefix) {
        return prefix + createId(4);
    }

    /**
     * Creates a 16 byte crypto random hex string with @host appended. The generated
     * id can be used to create unique ID for call id such that it can be used
     * to route a request to this host.
     *
     * @return call-id
     */
    public static String createCallId() {
        // 32 hex characters, '@', then the local host address resolved at class load.
        return createId(16) + '@' + LOCAL_HOST;
    }

    /**
     * Creates a call-id derived from the given call-id by prepending the
     * derived prefix and a random hex part.
     *
     * @return The derived call-id
     */
    public static String createCallId(String callId) {
        assert callId != null;

        // Key based ids are not wrapped, so getPrimaryCallId on the result does not give the key
        // back.
        if (isCreatedFromAppSessionKey(callId)) {
            return createCallId(); // key based ids get a fresh call-id
        }

        // For example "wlss-1a2b3c4d-abc@host"; getPrimaryCallId recovers "abc@host".
        return DERIVED_PREFIX + createId(4) + SEP_IN_MESSAGE + callId;
    }

    /**
     * Return call id by stripping off prepended and appended information.
     * 1.returns primary call ID for a derived call ID.
     * 2.return the callId contained in the callStateId.
     */
    public static String getPrimaryCallId(String callId) {
        Matcher matcher = CALLID_PATTERN.matcher(callId);
        // Ids that are not derived are returned unchanged.
        return matcher.find() ? matcher.group(1) : callId;
    }

    /**
     * Returns a base 36 string of a crypto random number that contains
     * only printable characters and can be sent in SIP payload.
     *
     * @return String
     */
    public static String createToken() {
        // Base 36 uses only digits and lowercase letters.
        return Long.toString(Math.abs(RANDOM.nextLong()), 36);
    }

    /**
     * It creates a dummy branch id value.
     *
     * @return Branch ID
     */
    public static String createDummyBranch() {
        // "z9hG4bK" is the SIP branch magic cookie, followed here by a random token.
        return "z9hG4bK" + createToken();
    }

    /**
     * It creates the appSession URI parameter that stores the app session
     * id, the primary call ID and the application identifier. It is in following
     * format: app-id':'callid':'app-identifier, e.g. reqURI =
     * sip:interface@203.0.113.1:8888;app-id:callid:app-identifier
     *
     * @param appIdentifier
     * @param appSessionId
     * @param primaryCallId
     * @return EncodeUri parameter string
     */
    public static String createEncodeUriAppSessionParam(String appIdentifier, String appSessionId, String primaryCallId) {

        assert appIdentifier != null && appSessionId != null && primaryCallId != null;

        // A key based id is returned on its own; appIdentifier and appSessionId are not added.
        if (isCreatedFromAppSessionKey(primaryCallId)) {
            // key based ids are used as they are
            return primaryCallId;
        }
        // Produces appSessionId:primaryCallId:appIdentifier. getEncodeUriParams takes the parts
        // around the first and last ':', so the call-id may itself contain ':'.
        return appSessionId + SEP_APP_CALLSTATE + primaryCallId + SEP_APP_CALLSTATE + appIdentifier;
    }

    /**
     * Used by request URI parser to retrieve the app-id, call ID and
     * application identifier.
     * <p/>
     * EncodeURI = appId + SEP_APP_CALLSTATE + CallId + SEP_APP_CALLSTATE + appIdentifier,
     * split at each separator.
     * For a key based id the first two members are the id itself and the third
     * is the application identifier taken from the id, if present.
     *
     * @return Parameter list
     */
    public static String[] getEncodeUriParams(String encodeUriParamStr) {
        assert encodeUriParamStr != null;
        String[] encodeUriParams = null;

        if (isCreatedFromAppSessionKey(encodeUriParamStr)) {
            encodeUriParams = new String[INDEX_ID_ARRAY_LENGTH];
            encodeUriParams[INDEX_ID_PREFIX] = encodeUriParamStr;
            encodeUriParams[INDEX_ID_CALLSTATE] = encodeUriParamStr;//reuse the key as id, for callId null check.
            // The application identifier is the text between the key prefix and the first '-'
            // after it. Without such a '-', slot 2 stays null.
            int i = encodeUriParamStr.indexOf(SEP_IN_MESSAGE, KEY_ID_PREFIX.length());
            if (i != -1) {
                encodeUriParams[INDEX_ID_CLUSTER] = encodeUriParamStr.substring(KEY_ID_PREFIX.length(), i);//application identifier
            }            
        } else {
            // With fewer than two ':' the array is shorter than three.
            encodeUriParams = encodeUriParamStr.split(":");
            if (encodeUriParams.length > INDEX_ID_ARRAY_LENGTH) {
                // The call-id may itself contain ':', so take the first and last parts around it.
                int first = encodeUriParamStr.indexOf(SEP_APP_CALLSTATE);
                int last = encodeUriParamStr.lastIndexOf(SEP_APP_CALLSTATE);
                encodeUriParams = new String[] {encodeUriParamStr.substring(0, first),
                        encodeUriParamStr.substring(first + 1, last), encodeUriParamStr.substring(last + 1)};
            }
        }
        return encodeUriParams;
    }

    /**
     * Returns the appSession URI parameter given the callId of a SipSession.
     * Key based ids are returned unchanged; if the call id is derived from the
     * primary call id only the app id is returned, otherwise the app id and
     * the primary call id.
     *
     * @param primaryCallId primary call id
     * @param callId call id
     * @param sipAppKey Key of the SIP application session
     * @return appId, or appId:primaryCallId
     */
    public static String createAppSessionParam(String sipAppKey, String primaryCallId, String callId) {
        assert sipAppKey != null && primaryCallId != null && callId != null;

        if (isCreatedFromAppSessionKey(primaryCallId)) {
            return primaryCallId;
        }

        // If callId is the primary call-id or derived from it, only the key is returned.
        // getAppSessionParamCallId then yields null.
        if (primaryCallId.equals(getPrimaryCallId(callId))) {
            // return key if the call-id is derived from primary call id
            return sipAppKey;
        }

        return sipAppKey + SEP_APP_CALLSTATE + primaryCallId;
    }

    /**
     * Checks if the primary call id needs to be encoded in the request URI.
     *
     * @param primaryCallId primary call id
     * @param callId call id
     * @return true if encoding is needed, otherwise false.
     */
    public static boolean isPrimaryCallIdEncodingNeeded(String primaryCallId, String callId) {
        assert primaryCallId != null && callId != null;

        // Key based ids always need encoding.
        if (isCreatedFromAppSessionKey(primaryCallId)) {
            return true;
        }

        return !primaryCallId.equals(getPrimaryCallId(callId));
    }

    /**
     * Return the application id part of the appSession URI parameter.
     * Key based ids are returned unchanged.
     *
     * @param appSessionParam app session parameter
     * @return application id
     */
    public static String getAppSessionParamAppId(String appSessionParam) {
        if (appSessionParam == null) { // safer
            return null;
        }
        if (isCreatedFromAppSessionKey(appSessionParam)) {
            return appSessionParam;
        }
        int i = appSessionParam.indexOf(SEP_APP_CALLSTATE);
        // Splits at the first ':'; anything after it is not part of the app id.
        return (i != -1) ? appSessionParam.substring(0, i) : appSessionParam;
    }

    /**
     * Returns the call-id from the appSession URI parameter: <appId>[:<callId>].
     * Returns null if the parameter holds only the appId; key based ids are
     * returned unchanged.
     *
     * @param appSessionParam App session parameter
     * @return CallId
     */
    public static String getAppSessionParamCallId(String appSessionParam) {
        if (appSessionParam == null) { // safer
            return null;
        }
        if (isCreatedFromAppSessionKey(appSessionParam)) {
            return appSessionParam;
        }
        int i = appSessionParam.indexOf(SEP_APP_CALLSTATE);
        // Everything after the first ':' is returned, so a call-id may itself contain ':'.
        return (i != -1) ? appSessionParam.substring(i + 1) : null;
    }

    public static long getClusterId(String domainName, String clusterName) {
        return Hash.djb2(domainName + clusterName);
    }

    public static String getCallStateIdFromAppSessionId(String appSessionId) {  
        String[] ids = getIdsFromAppSessionId(appSessionId);

        // Null when the id cannot be parsed into three parts.
        return ids == null ? null : ids[INDEX_ID_CALLSTATE];
    }


    /**
     * Only creates the new appId in this new style.
     *
     * @return new style application Id
     */
    public static String createIdFromAppSessionKey(String appIdentifier, String appSessionKey, String clusterId) {
        // Layout: key prefix, appIdentifier, '-', appSessionKey, '_', clusterId. Parsing takes the
        // cluster id after the last '_' and the identifier up to the first '-'. So the cluster id
        // must not contain '_' and the identifier must not contain '-'.
        return new StringBuilder(KEY_ID_PREFIX).append(appIdentifier).append(SEP_IN_MESSAGE).append(appSessionKey).append(SEP_ID_CLUSTER).append(clusterId).toString();
    }


    public static String createAppIdPrefix() {
        return APPID_PREFIX + createToken();
    }


    public static String createAppSessionIdFromCallStateId(String callStateId, String idPrefix, String clusterId) {
        // Layout idPrefix|callStateId|clusterId, parsed back by APPID_PATTERN.
        return new StringBuilder(idPrefix).append(SEP_INTERNAL).append(callStateId).append(SEP_INTERNAL).append(clusterId).toString();
    }


    public static String getAppSessionClusterId(String appId) {
        Matcher matcher = APPID_PATTERN.matcher(appId);
        return matcher.find() ? matcher.group(INDEX_ID_CLUSTER + 1) : null;
    }

    /**
     * This method used to parse the ID from appSessionId
     *
     * @param appSessionId
     * @return the id prefix, call state id and cluster id, or null if not parsable
     */
    public static String[] getIdsFromAppSessionId(String appSessionId) {
        if (appSessionId == null) {
            throw new NullPointerException("the input id should not be null");
        }

        String[] ret = null;

        if (isCreatedFromAppSessionKey(appSessionId)) { // new style  
            // The cluster id is the text after the last '_'. A trailing '_' gives an empty cluster
            // id, and no '_' at all gives null.
            int index = appSessionId.lastIndexOf(SEP_ID_CLUSTER);

            if (index > 0 && index < appSessionId.length()) {
                ret = new String[INDEX_ID_ARRAY_LENGTH];
                ret[INDEX_ID_PREFIX] = appSessionId;
                // For key based ids the whole id serves as both prefix and call state id.
                ret[INDEX_ID_CALLSTATE] = ret[INDEX_ID_PREFIX];
                ret[INDEX_ID_CLUSTER] = appSessionId.substring(index + 1, appSessionId.length());
            }
        } else { //the earlier design 
            Matcher matcher = APPID_PATTERN.matcher(appSessionId);

            // Null unless the id has at least two '|'.
            if (matcher.find()) {
                ret = new String[INDEX_ID_ARRAY_LENGTH];
                ret[INDEX_ID_PREFIX] = matcher.group(INDEX_ID_PREFIX + 1);
                ret[INDEX_ID_CALLSTATE] = matcher.group(INDEX_ID_CALLSTATE + 1);
                ret[INDEX_ID_CLUSTER] = matcher.group(INDEX_ID_CLUSTER + 1);
            }
        }

        return ret;
    }



    /**
     * check if the string is created based on appsessionKey.
     *
     * @param id
     * @return true if appKeyId,otherwise false
     */
    public static boolean isCreatedFromAppSessionKey(String id) {
        // Null gives false, so callers can pass optional ids.
        return id == null ? false : id.startsWith(KEY_ID_PREFIX);

    }

    /**
     * Self-check of the id round trips; the asserts only run with assertions enabled. No arguments
     * builds an old style id. One argument is used as the call-id. Two or more build a key based
     * id with the second argument as key.
     */
    public static void main(String[] args) {
        String callId;
        String appId;
        String appSessionId;
        String clusterId = "testClusterId"; 

        if (args.length == 0) { // create old style
            callId = "testCallId@127.0.0.1";
            appId = createAppIdPrefix();
            appSessionId = createAppSessionIdFromCallStateId(callId, appId, clusterId);
            assert (!isCreatedFromAppSessionKey(appSessionId));
        } else if (args.length == 1) {
            callId = args[0];
            appId = createAppIdPrefix();
            appSessionId = createAppSessionIdFromCallStateId(callId, appId, clusterId);
            assert (!isCreatedFromAppSessionKey(appSessionId));

        } else { // create new style
            String appKey = args[1];
            String appIdentifier = "testApplication";
            callId = createIdFromAppSessionKey(appIdentifier, appKey, clusterId);
            appId = callId;
            appSessionId = callId;
            assert (isCreatedFromAppSessionKey(appSessionId));
        }

        String derivedCallId = createCallId(callId);
        String appSessionParamId = createAppSessionParam(appId, callId, derivedCallId);

        String primaryCallId = getPrimaryCallId(derivedCallId);

        assert (appId.equals(getAppSessionParamAppId(appSessionParamId)));
        assert (isPrimaryCallIdEncodingNeeded(callId, derivedCallId) ? callId.equals(getAppSessionParamCallId(appSessionParamId)) : getAppSessionParamCallId(appSessionParamId) == null);


        String[] ids = getIdsFromAppSessionId(appSessionId);
        assert (appId.equals(ids[INDEX_ID_PREFIX]));
        assert (callId.equals(ids[INDEX_ID_CALLSTATE]));
        assert (clusterId.equals(ids[INDEX_ID_CLUSTER]));


        if (!isCreatedFromAppSessionKey(appSessionId)) {
            assert (false == isPrimaryCallIdEncodingNeeded(primaryCallId, derivedCallId));//old style:matched
            assert (primaryCallId.equals(callId));//old style: matched
        }
        System.out.println("CallId = " + callId);
        System.out.println("idPrefix = " + appId);
        System.out.println("appSessionId = " + appSessionId);
        System.out.println("Derived = " + derivedCallId);
        System.out.println("Primary = " + primaryCallId);
        String id = "callIdes1q-34dfsdfggdsfgdfgsgfsgsgsgs@127.0.0.1app-51p4fsfsfaafs";
        System.out.println(getCallStateIdFromAppSessionId(id));

    }
}
