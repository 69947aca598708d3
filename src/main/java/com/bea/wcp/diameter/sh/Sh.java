/*
 * Central table of Sh constants: the application id, the attribute definitions, the request and
 * answer command pairs, and the vendor result codes that the client and simulator match against.
 * Each request and its answer share a command code and application number. Only the
 * Push-Notification request is registered with a custom message factory, which builds incoming
 * requests with that code as PNR objects so ShApplication can cast them. The class is final and
 * has only static members.
 */
package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.GenericMessageFactory;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.MessageFactory;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Type;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public final class Sh {
	/**
	 * Vendor id given to every attribute and result code defined here.
	 */
	public static final int VENDOR_3GPP = 10415;

	/**
	 * Application id whose number is also passed to every command definition below.
	 */
	public static final ApplicationId APPLICATION_ID =
		new ApplicationId(0x01000001, true, new int[] { VENDOR_3GPP });

	/**
	 * Must equal the PNR command code defined below, since the factory compares the raw message
	 * code against it.
	 */
	private static final int CODE_PNR = 309;
	/**
	 * Reads the code from the raw buffer via Message.getCode: the PNR code yields a PNR object,
	 * and every other request becomes a plain Request.
	 */
	private static final MessageFactory FACTORY = new GenericMessageFactory() {
			public Request createRequest(ByteBuffer bb, Connection c) {
				switch (Message.getCode(bb)) {
				case CODE_PNR:
					return new PNR(bb, c);
				default:
					return new Request(bb, c);
				}
			}
		};

	/**
	 * Codes of the two identity choices, reused to define MSISDN and Public-Identity below.
	 */
	public static final int CODE_MSISDN = 701;
	public static final int CODE_PUBLIC_IDENTITY = 601;

	/**
	 * Grouped container for the identity; MSISDN holds raw bytes while Public-Identity holds a
	 * string.
	 */
	public static final Attribute USER_IDENTITY =
		Attribute.define(700, "User-Identity", VENDOR_3GPP, Type.GROUPED);
	public static final Attribute MSISDN =
		Attribute.define(CODE_MSISDN, "MSISDN", VENDOR_3GPP, Type.BYTES);
	public static final Attribute PUBLIC_IDENTITY =
		Attribute.define(CODE_PUBLIC_IDENTITY, "Public-Identity", VENDOR_3GPP, Type.STRING);

	/**
	 * Carries the serialized XML document as raw bytes in both directions.
	 */
	public static final Attribute USER_DATA =
		Attribute.define(702, "User-Data", VENDOR_3GPP, Type.BYTES);
	public static final Attribute DATA_REFERENCE =
		Attribute.define(703, "Data-Reference", VENDOR_3GPP, Type.INTEGER32);
	public static final Attribute SERVICE_INDICATION =
		Attribute.define(704, "Service-Indication", VENDOR_3GPP, Type.STRING);
	/**
	 * The simulator accepts only 0 (subscribe) and 1 (unsubscribe) here.
	 */
	public static final Attribute SUBS_REQ_TYPE =
		Attribute.define(705, "Subs-Req-Type", VENDOR_3GPP, Type.INTEGER32);
	public static final Attribute REQUESTED_DOMAIN =
		Attribute.define(706, "Requested-Domain", VENDOR_3GPP, Type.INTEGER32);
	public static final Attribute CURRENT_LOCATION =
		Attribute.define(707, "Current-Location", VENDOR_3GPP, Type.INTEGER32);
	public static final Attribute IDENTITY_SET =
		Attribute.define(708, "Identity-Set", VENDOR_3GPP, 0,
						 Type.INTEGER32);

	public static final Attribute SERVER_NAME =
		Attribute.define(602, "Server-Name", VENDOR_3GPP, Type.STRING);
	public static final Attribute SUPPORTED_FEATURES =
		Attribute.define(628, "Supported-Features", VENDOR_3GPP,
						 196608, Type.GROUPED);
	public static final Attribute FEATURE_LIST_ID =
		Attribute.define(629, "Feature-List-ID", VENDOR_3GPP,
						 0, Type.UNSIGNED32);
	public static final Attribute FEATURE_LIST =
		Attribute.define(630, "Feature-List", VENDOR_3GPP,
						 0, Type.UNSIGNED32);
	public static final Attribute SUPPORTED_APPLICATIONS =
		Attribute.define(631, "Supported-Applications", VENDOR_3GPP,
						 0, Type.GROUPED);

	/**
	 * In every pair the first boolean is true for the request and false for the answer; the two
	 * share code and application number.
	 */
	public static final Command UDR = Command.define(306,
		APPLICATION_ID.getNum(), "User-Data-Request", true, true);
	public static final Command UDA = Command.define(306,
		APPLICATION_ID.getNum(), "User-Data-Answer", false, true);
	public static final Command PUR = Command.define(307,
		APPLICATION_ID.getNum(), "Profile-Update-Request", true, true);
	public static final Command PUA = Command.define(307,
		APPLICATION_ID.getNum(), "Profile-Update-Answer", false, true);
	public static final Command SNR = Command.define(308,
		APPLICATION_ID.getNum(), "Subscribe-Notifications-Request", true, true);
	public static final Command SNA = Command.define(308,
		APPLICATION_ID.getNum(), "Subscribe-Notifications-Answer", false, true);
	/**
	 * Only PNR is defined with FACTORY.
	 */
	public static final Command PNR = Command.define(309,
		APPLICATION_ID.getNum(), "Push-Notification-Request", true, true, FACTORY);
	public static final Command PNA = Command.define(309,
		APPLICATION_ID.getNum(), "Push-Notification-Answer", false, true);

	/**
	 * The simulator raises ERROR_USER_DATA_NOT_RECOGNIZED and ERROR_OPERATION_NOT_ALLOWED and
	 * answers a sequence mismatch with ERROR_TRANSPARENT_DATA_OUT_OF_SYNC. ShApplication turns
	 * USER_DATA_NOT_AVAILABLE into an empty document for repository keys.
	 */
	public static final ResultCode ERROR_USER_DATA_NOT_RECOGNIZED =
		ResultCode.define(5100, VENDOR_3GPP, "User data not recognized");
	public static final ResultCode ERROR_OPERATION_NOT_ALLOWED =
		ResultCode.define(5101, VENDOR_3GPP, "Operation not allowed");
	public static final ResultCode ERROR_USER_DATA_CANNOT_BE_READ =
		ResultCode.define(5102, VENDOR_3GPP, "The requested user data cannot be read");
	public static final ResultCode ERROR_USER_DATA_CANNOT_BE_MODIFIED =
		ResultCode.define(5103, VENDOR_3GPP, "The requested user data cannot be modified");
	public static final ResultCode ERROR_USER_DATA_CANNOT_BE_NOTIFIED =
		ResultCode.define(5104, VENDOR_3GPP, "The requested user data cannot be notified");
	public static final ResultCode ERROR_TOO_MUCH_DATA =
		ResultCode.define(5008, VENDOR_3GPP, "Data too big");
	public static final ResultCode ERROR_TRANSPARENT_DATA_OUT_OF_SYNC =
		ResultCode.define(5105, VENDOR_3GPP, "Transparent data out of sync");
	public static final ResultCode ERROR_FEATURE_UNSUPPORTED =
		ResultCode.define(5011, VENDOR_3GPP, "Feature unsupported");
	public static final ResultCode USER_DATA_NOT_AVAILABLE =
		ResultCode.define(4100, VENDOR_3GPP, "User data not available");
	public static final ResultCode PRIOR_UPDATE_IN_PROGRESS =
		ResultCode.define(4101, VENDOR_3GPP, "Prior update in progress");
	public static final ResultCode ERROR_USER_UNKNOWN =
		ResultCode.define(5001, VENDOR_3GPP, "User unknown");

}
