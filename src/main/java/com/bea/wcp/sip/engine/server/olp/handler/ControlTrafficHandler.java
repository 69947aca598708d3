/*
 * Switches the overload-protection singleton between rejecting and accepting traffic when an
 * overload event arrives, logging the start or end of overload each time. It advertises two action
 * names once activated and declares no attributes.
 */
package com.bea.wcp.sip.engine.server.olp.handler;

import com.bea.wcp.sip.engine.server.olp.OlpEventHandler;
import com.bea.wcp.sip.engine.server.olp.OverloadProtection;
import com.bea.wcp.sip.i18n.EngineLogger;

import java.util.HashMap;
import java.util.HashSet;

public class ControlTrafficHandler implements OlpEventHandler {

	private static final String ACCEPT_TRAFFIC = "accept-traffic";
	private static final String REJECT_TRAFFIC = "reject-traffic";

	private HashSet<String> actions = new HashSet<String>();

	public final void doAction(String service, HashMap<String, String> attributes) {

		if (service != null) {
			// Only an exact match on the reject name turns rejection on. Any other non-null
			// service turns it off, not just accept-traffic. A null service changes nothing.
			if (service.equals(REJECT_TRAFFIC)) {
				OverloadProtection.getInstance().setReject(true);
				EngineLogger.logSystemOverLoadStart(this.getClass()
						.getCanonicalName());
			} else {
				OverloadProtection.getInstance().setReject(false);
				EngineLogger.logSystemOverLoadEnd(this.getClass()
						.getCanonicalName());
			}
		}
	}

	public void deactivate() {
	}

	public void activate(HashMap<String, String> attributes) {
		actions.add(REJECT_TRAFFIC);
		actions.add(ACCEPT_TRAFFIC);
	}

	public final HashSet<String> getActions() {
		return actions;
	}

	public final HashSet<String> getAttributeNames() {
		return null;
	}
}
