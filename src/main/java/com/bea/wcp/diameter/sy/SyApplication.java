/*
 * Client side of the Sy application: it reports the Sy application id and creates SyClientSession
 * objects bound to itself.
 */
package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

/**
 * Diameter Sy Application
 */
public class SyApplication extends ClientApplication {
	
	/**
	 * static final ApplicationId of the Sy application.
	 */
	public static final ApplicationId ID = PCRFDefinitions.SY_APPLICATION_ID;
	
	/**
	 * @return ApplicationId
	 */
	@Override
	public final ApplicationId getId() {
		return ID;
	}

	@Override
	public final SyClientSession createSession()
	{
		return new SyClientSession(this);
	}

	@Override
	public SyClientSession createSession(String id, Object context)
	{
		// The caller's id and context go to the session constructor unchanged; the no-argument
		// form leaves both to the base session.
		return new SyClientSession(this, id, context);
	}
}
