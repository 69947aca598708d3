package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Enumerated;

/**
 * Spending Limit Request message Request type Enumerate values for Sy
 * Spending-Limit-Request(SLR) Request-Type AVP code: 2904
 * Vendor-Id 10415: 3GPP
 */
public enum SLRequestType implements Enumerated {
	/**
	 *  INITIAL_REQUEST will be 0.
	 * 	In Sy, SLR indicates that it is an initial request.
	 */
	INITIAL_REQUEST,
	/**
	 *  INTERMEDIATE_REQUEST will be 1.
	 * 	In Sy, SLR indicates that it is an intermediate request.
	 */
	INTERMEDIATE_REQUEST;
	
	/**
	 * The wire value is the ordinal, so reordering or inserting constants changes what is sent and
	 * how it is parsed.
	 */
	public int intValue() {
		return ordinal();
	}
	
	/**
	 * Returns null for any value outside 0..1 instead of throwing; callers treat null as invalid.
	 */
	public static SLRequestType valueOf(int value) {
		return value < 0 || value >= SLRequestType.values().length ? null
				: SLRequestType.values()[value];
	}
}
