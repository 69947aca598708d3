/*
 * Static checks, each reading a grouped AVP's member list and looking up one required member code,
 * where a null lookup fails the check. The methods keep no state, so callers can run any of them
 * alone or in any order.
 */
package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.AvpList;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

/**
 * Presence checks for required members of grouped Rx AVPs. Each throws missingAvp naming the
 * absent member, and member values are not checked.
 */
public class RxUtil {
	
	/**
	 * The check stops at its single member, so a group missing several required members reports
	 * only this one.
	 */
	public static void validateCodeAccessNWChgId(final Avp groupedAvp) throws AvpException {
		final AvpList groupedAvpList = groupedAvp.getAvpList();
		if (groupedAvpList.get(PCRFDefinitions.ACCESS_NW_CHG_ID_VAL) == null) {
			throw AvpException.missingAvp(PCRFDefinitions.ACCESS_NW_CHG_ID_VAL);
		}
	}

	public static void validateMediaCompDesc(final Avp groupedAvp) throws AvpException {
		final AvpList groupedAvpList = groupedAvp.getAvpList();
		if (groupedAvpList.get(PCRFDefinitions.MEDIA_COMP_NO) == null) {
			throw AvpException.missingAvp(PCRFDefinitions.MEDIA_COMP_NO);
		}
	}

	public static void validateMediaSubCompAvp(final Avp groupedAvp) throws AvpException {
		final AvpList groupedAvpList = groupedAvp.getAvpList();
		if (groupedAvpList.get(PCRFDefinitions.FLOW_NO) == null) {
			throw AvpException.missingAvp(PCRFDefinitions.FLOW_NO);
		}
	}

}
