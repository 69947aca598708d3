package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.accounting.ACR;
import com.bea.wcp.diameter.accounting.RecordType;

/**
 * Client side of the Rf application; every session it creates is an RfSession bound to this
 * application.
 */
public class RfApplication extends ClientApplication {

	public static final ApplicationId ID = com.bea.wcp.diameter.charging.Charging.RF_APPLICATION_ID;
	
	/**
	 * Construct a new Rf application.
	 */
	public RfApplication() {
	}

	@Override
	public ApplicationId getId() {
		return ID;
	}

	@Override
	public RfSession createSession() {
		return new RfSession(this);
	}

	/**
	 * Create a new RfSession with the given id, mapped to the given parent.
	 */
	@Override
	public RfSession createSession(String id, Object parent) {
		return new RfSession(this, id, parent);
	}
	
	/**
	 * Create a stand-alone event ACR using this application.  Sessions are managed transparently.
	 */
	public ACR createEventACR() {
		// Each call opens its own new session for the event ACR rather than reusing an existing
		// one.
		RfSession s = createSession();
		return s.createACR(RecordType.EVENT);
	}

}
