package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.cc.CreditControl;

/**
 * Application ids of the 3GPP offline (Rf) and online (Ro) charging interfaces.
 */
public final class Charging {

	/**
	 * Ro runs over Diameter Credit-Control, so it shares that application's id (4, auth). Reading
	 * it also loads CreditControl, which defines the CCR/CCA commands and their factory.
	 */
	public static final ApplicationId RO_APPLICATION_ID = CreditControl.APPLICATION_ID;

	/**
	 * Rf runs over Diameter base accounting (3, acct).
	 */
	public static final ApplicationId RF_APPLICATION_ID = ApplicationId.BASE_ACCOUNTING;

	private Charging() {
	}
}
