package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Predefined result codes are shared instances. Equality uses only the code and vendor id, never
 * the message, so compare with equals rather than ==.
 */
public final class ResultCode {

    // attributes
    private final int code;
    private final int vendorId; // zero for non-experimental
    private final String msg;

    // contains the predefined set of result codes
    private static final Map<Long, ResultCode> codes = new ConcurrentHashMap<Long, ResultCode>();

    // 1xxx, Infomational
    public static final ResultCode MULTI_ROUND_AUTH = define(1001, "Multi-round authentication required");

    // 2xxx, Success
    public static final ResultCode SUCCESS =  define(2001, "Success");
    public static final ResultCode LIMITED_SUCCESS =  define(2002, "Limited success");

    // 3xxx, Protocol errors
    public static final ResultCode COMMAND_UNSUPPORTED =  define(3001, "Command unsupported");
    public static final ResultCode UNABLE_TO_DELIVER =  define(3002, "Unable to deliver");
    public static final ResultCode REALM_NOT_SERVED =  define(3003, "Realm not served");
    public static final ResultCode TOO_BUSY =  define(3004, "Too busy");
    public static final ResultCode LOOP_DETECTED =  define(3005, "Loop detected");
    public static final ResultCode REDIRECT_INDICATION =  define(3006, "Redirect indication");
    public static final ResultCode APPLICATION_UNSUPPORTED =  define(3007, "Application unsupported");
    public static final ResultCode INVALID_HDR_BITS =  define(3008, "Invalid header bits");
    public static final ResultCode INVALID_AVP_BITS =  define(3009, "Invalid AVP bits");
    public static final ResultCode UNKNOWN_PEER =  define(3010, "Unknown peer");

    // 4xxx, Transient failures
    public static final ResultCode AUTHENTICATION_REJECTED =  define(4001, "Authentication rejected");
    public static final ResultCode OUT_OF_SPACE =  define(4002, "Out of space");
    public static final ResultCode ELECTION_LOST =  define(4003, "Election lost");
    public static final ResultCode DIAMETER_CREDIT_LIMIT_REACHED = define(4012, "Credit limit reached.");

    // 5xxx, Permanent failures
    public static final ResultCode AVP_UNSUPPORTED =  define(5001, "AVP unsupported");
    public static final ResultCode UNKNOWN_SESSION_ID =  define(5002, "Unknown session id");
    public static final ResultCode AUTHORIZATION_REJECTED =  define(5003, "Authorization rejected");
    public static final ResultCode INVALID_AVP_VALUE =  define(5004, "Invalid AVP value");
    public static final ResultCode MISSING_AVP =  define(5005, "Missing AVP");
    public static final ResultCode RESOURCES_EXCEEDED =  define(5006, "Resources exceeded");
    public static final ResultCode CONTRADICTING_AVPS =  define(5007, "Contradicting AVPs");
    public static final ResultCode AVP_NOT_ALLOWED =  define(5008, "AVP not allowed");
    public static final ResultCode AVP_OCCURS_TOO_MANY_TIMES =  define(5009, "AVP occurs too many times");
    public static final ResultCode NO_COMMON_APPLICATION =  define(5010, "No common application");
    public static final ResultCode UNSUPPORTED_VERSION =  define(5011, "Unsupported version");
    public static final ResultCode UNABLE_TO_COMPLY =  define(5012, "Unable to comply");
    public static final ResultCode INVALID_BIT_IN_HEADER =  define(5013, "Invalid bit in header");
    public static final ResultCode INVALID_AVP_LENGTH =  define(5014, "Invalid AVP length");
    public static final ResultCode INVALID_MESSAGE_LENGTH =  define(5015, "Invalid message length");
    public static final ResultCode INVALID_AVP_BIT_COMBO =  define(5016, "Invalid AVP bit combination");
    public static final ResultCode NO_COMMON_SECURITY =  define(5017, "No common security");
    public static final ResultCode DIAMETER_USER_UNKNOWN =  define(5030, "Unknown end user");
    public static final ResultCode DIAMETER_RATING_FAILED =  define(5031, "Rating failed");

    /**
     * Defines a non-experimental result code. If the value is already defined,
     * the existing result code is returned.
     */
    public static ResultCode define(int code, String msg) {
        return define(code, 0, msg);
    }

    /**
     * Defines an experimental result code. If the value is already defined,
     * the existing result code is returned.
     */
    public static ResultCode define(int code, int vendorId, String msg) {
        return define(new ResultCode(code, vendorId, msg));
    }

    /**
     * Synchronized so that the lookup and the put happen as one step. If two threads define the
     * same code, both receive the same instance. When a code is defined again, the first message
     * is kept.
     */
    private static synchronized ResultCode define(ResultCode rc) {
        Long key = key(rc.getCode(), rc.getVendorId());
        ResultCode defined = codes.get(key);
        if (defined != null) {
            return defined;
        }
        codes.put(key, rc);
        return rc;
    }

    // returns well-defined or unknown result code
    private static ResultCode get(int code, int vendorId) {
        ResultCode rc = codes.get(key(code, vendorId));
        // Unknown codes get a new, unregistered instance with a null message.
        return (rc != null ? rc : new ResultCode(code, vendorId, null));
    }

    private static Long key(int code, int vendorId) {
        // Example: vendor 1 with code 5001 (0x1389) gives the key 0x0000000100001389. Vendor 0
        // gives the plain code.
        return (((long)vendorId << 32) | code);
    }

    private ResultCode(int code, int vendorId, String msg) {
        this.code = code;
        this.vendorId = vendorId;
        this.msg = msg;
    }

    /**
     * Returns the numeric result code.
     *
     * @return the result code
     */
    public int getCode() { return this.code; }

    /**
     * Returns the vendor id.
     *
     * @return the vendor id (non-zero means the vendor defined the result code)
     */
    public int getVendorId() { return this.vendorId; }

    /**
     * Returns the default message string associated with the code.
     *
     * @return the default message string
     */
    public String getMessage() { return this.msg; }


    /**
     * Checks if this result code is informational.
     *
     * @return true if informational
     */
    public boolean isInformational() {
        // Integer division puts codes into classes by thousands, so 2001/1000 = 2. Codes below
        // 1000 or from 6000 upward belong to no class.
        return (this.code/1000 == 1);
    }

    /**
     * Checks if this result code is success.
     *
     * @return true if successfull processing
     */
    public boolean isSuccess() {
        return (this.code/1000 == 2);
    }

    /**
     * Checks if this result code is protocol error.
     *
     * @return true if protocol error
     */
    public boolean isProtocolError() {
        return (this.code/1000 == 3);
    }

    /**
     * Checks if this result code is transient failure.
     *
     * @return true if the result is a temporary failure
     */
    public boolean isTransientFailure() {
        return (this.code/1000 == 4);
    }

    /**
     * Checks if this result code is permanent failure.
     *
     * @return true if the result is a permanent error
     */
    public boolean isPermanentFailure() {
        return (this.code/1000 == 5);
    }

    /**
     * Checks if the result code is experimental (vendor specific).
     *
     * @return true if it is experimental
     */
    public boolean isExperimental() {
        return this.vendorId != 0;
    }

    /**
     * Decode the result code avp
     * 
     * @param avp the Result-Code or Experimental-Result avp
     * @return the decoded result code, or null if the avp is not a result code
     * @throws AvpException if the Experimental-Result avp is malformed
     */
    public static ResultCode decode(Avp avp) throws AvpException {
        // AVPs with these codes that carry a vendor id are not treated as result codes.
        if (avp.isVendorSpecific()) {
            return null;
        }
        switch (avp.getCode()) {
        case 268: // Result-Code
            // The Unsigned32 value is narrowed to int, so values above Integer.MAX_VALUE become
            // negative.
            return get(avp.getUnsigned32().intValue(), 0);
        case 297: // Experimental-Result
            // -1 marks "not seen yet", since an Unsigned32 value can never be -1.
            long code = -1, vendorId = -1;
            for (Avp nested : avp.getAvpList()) {
                switch (nested.getCode()) {
                case 266: // Vendor-Id
                    // Each nested AVP may appear only once. Any other nested AVP makes the whole
                    // Experimental-Result invalid.
                    if (vendorId != -1) {
                        throw AvpException.invalidAvpValue(avp);
                    }
                    vendorId = nested.getUnsigned32(); 
                    break;
                case 298: // Experimental-Result-Code
                    if (code != -1) {
                        throw AvpException.invalidAvpValue(avp);
                    }
                    code = nested.getUnsigned32();
                    break;
                default:
                    throw AvpException.invalidAvpValue(avp);
                }
            }
            // Both Vendor-Id and Experimental-Result-Code are required.
            if (code == -1 || vendorId == -1) {
                throw AvpException.invalidAvpValue(avp);              
            }
            return get((int)code, (int)vendorId);
        }
        return null;
    }

    /**
     * Checks if the code is a result code.
     *
     * @param avp the avp to check
     * @return true if it is a result code
     */
    public static boolean isResultCode(Avp avp) {
        if (avp.isVendorSpecific()) {
            return false;
        }
        switch (avp.getCode()) {
        case 268: // Result-Code
        case 297: // Experimental-Result
            return true;
        }
        return false;
    }

    /**
     * Encodes this result code as an AVP.
     *
     * @return the AVP encoded result code
     */
    public Avp getAvp() {
        // This is the reverse of decode: vendor 0 is encoded as Result-Code, and anything else as
        // a grouped Experimental-Result.
        if (!isExperimental()) {
            return new Avp(Attribute.RESULT_CODE, this.code);
        } else {
            AvpList avps = new AvpList();
            avps.add(Attribute.VENDOR_ID, this.vendorId);
            avps.add(Attribute.EXPERIMENTAL_RESULT_CODE, this.code);
            return new Avp(Attribute.EXPERIMENTAL_RESULT, avps);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null || !(obj instanceof ResultCode)) { return false; }
        ResultCode rc = (ResultCode) obj;
        return this.code == rc.code && this.vendorId == rc.vendorId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal codes hash alike.
        return this.code ^ this.vendorId;
    }

    @Override
    public String toString() {
        return appendXml(new XmlBuffer()).toString().trim();
    }

    /**
     * Gets an xml representation of this result code.
     *
     * Only one tag "Result-Code" with attributes is outputted, for example:
     *
     *   &lt;Result-Code Code="2001" Message="Success"/&gt;
     *
     * @param xb xml buffer to append to
     */
    public XmlBuffer appendXml(XmlBuffer xb) {
        xb.start("Result-Code");
        xb.attr("Code", this.code);
        // Vendor-Id appears only for experimental codes. Message appears only for defined codes,
        // so an unknown code shows just its Code.
        if (this.vendorId != 0) {
            xb.attr("Vendor-Id", this.vendorId);
        }
        String msg = getMessage();
        if (msg != null) {
            xb.attr("Message", msg);
        }
        return xb.end();
    }

}
