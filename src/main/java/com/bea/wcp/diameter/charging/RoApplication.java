package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.cc.CCR;
import com.bea.wcp.diameter.cc.RequestType;

/**
 * Client side of the Ro application; every createSession variant returns an RoSession bound to
 * this application.
 */
public class RoApplication extends ClientApplication {

	public static final ApplicationId ID = com.bea.wcp.diameter.charging.Charging.RO_APPLICATION_ID;
	
	/**
	 * Construct a new Ro application.
	 */
	public RoApplication() {
	}

	@Override
	public ApplicationId getId() {
		return ID;
	}

	@Override
	public RoSession createSession() {
		return new RoSession(this);
	}

	@Override
	public RoSession createSession(String id) {
		return new RoSession(this, id);
	}
	
	/**
	 * Create a new RoSession with the given id, mapped to the given parent.
	 */
	@Override
	public RoSession createSession(String id, Object parent) {
		return new RoSession(this, id, parent);
	}
	

	/**
	 * Create a stand-alone event CCR using this application.  Sessions are managed transparently.
	 */
	public CCR createEventCCR() {
		// Each call opens its own new session for the event CCR rather than reusing an existing
		// one.
		RoSession s= createSession();
		return s.createCCR(RequestType.EVENT);
	}

}
