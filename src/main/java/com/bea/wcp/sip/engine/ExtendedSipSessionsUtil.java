package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.WlssSipSessionsUtil;

import java.util.Iterator;

/*
 * Extension of WlssSipSessionsUtil.
 */
public interface ExtendedSipSessionsUtil extends WlssSipSessionsUtil {

	/**
	 * Enumerates IDs of SipApplicationSessions associated 
	 * with the given application name. 
	 * 
	 * @param appName - application name
	 * @return - IDs of SipApplicationSessions
	 */
	public Iterator<String> getSipApplicationSessionsIds(String appName);
}
