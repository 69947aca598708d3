package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Enumerated;

/**
 * Values of the Sh Data-Reference AVP (3GPP TS 29.329): which part of the user's data a request
 * reads, updates or subscribes to. The name is the one used in an access key selector.
 */
public enum DataReference implements Enumerated {
	REPOSITORY_DATA(0, "RepositoryData", true, true),
	IMS_PUBLIC_IDENTITY(10, "IMSPublicIdentity", false, false),
	IMS_USER_STATE(11, "IMSUserState", false, true),
	S_CSCF_NAME(12, "S-CSCFName", false, true),
	INITIAL_FILTER_CRITERIA(13, "InitialFilterCriteria", false, true),
	LOCATION_INFORMATION(14, "LocationInformation", false, false),
	USER_STATE(15, "UserState", false, false),
	CHARGING_INFORMATION(16, "ChargingInformation", false, false),
	MSISDN(17, "MSISDN", false, false),
	PSI_ACTIVATION(18, "PSIActivation", true, true),
	DSAI(19, "DSAI", true, true);

	private final int value;
	private final String refName;
	private final boolean canUpdate;
	private final boolean canSubscribe;

	DataReference(int value, String refName, boolean canUpdate, boolean canSubscribe) {
		this.value = value;
		this.refName = refName;
		this.canUpdate = canUpdate;
		this.canSubscribe = canSubscribe;
	}

	public int intValue() {
		return value;
	}

	/**
	 * Returns the Data-Reference with the given wire value, or null if there is none.
	 */
	public static DataReference valueOf(int value) {
		for (DataReference dr : values()) {
			if (dr.value == value)
				return dr;
		}
		return null;
	}

	/**
	 * Returns the Data-Reference with the given selector name (case ignored), or null.
	 */
	public static DataReference forName(String name) {
		for (DataReference dr : values()) {
			if (dr.refName.equalsIgnoreCase(name))
				return dr;
		}
		return null;
	}

	/**
	 * True if the reference may be used in the given request: every reference can be read (UDR),
	 * only some updated (PUR) or subscribed to (SNR).
	 */
	public boolean isValid(Command cmd) {
		if (cmd == Sh.UDR)
			return true;
		if (cmd == Sh.PUR)
			return canUpdate;
		if (cmd == Sh.SNR)
			return canSubscribe;
		return false;
	}

	public boolean canSubscribe() {
		return canSubscribe;
	}

	/**
	 * True if an access key with this reference carries a Service-Indication parameter.
	 */
	boolean hasParameter() {
		return this == REPOSITORY_DATA;
	}

	public String toString() {
		return refName;
	}
}
