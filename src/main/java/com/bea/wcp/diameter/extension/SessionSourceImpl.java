/*
 * Creates Diameter sessions bound to a SIP application session and maps a Diameter session back to
 * its application session. The two-argument createSession asks the node's provider for an id built
 * from the application session id, then uses the explicit-id overload; getApplicationSession reads
 * the id stored in the session's SessionAdapter and looks it up through the injected
 * SipSessionsUtil.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.beans.SessionSource;
import com.bea.wcp.diameter.provider.Provider;

import javax.inject.Inject;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSessionsUtil;

class SessionSourceImpl implements SessionSource<SipApplicationSession> {

    @Inject private SipSessionsUtil sipSessionsUtil;

    public <T extends Session> T createSession(Application app, SipApplicationSession sas) {
        Provider p = app.getNode().getProvider();
        String sessionId = p.createSessionId(sas.getId());
        return createSession(app, sas, sessionId);
    }

    public <T extends Session> T createSession(Application app, SipApplicationSession sas, String sessionId) {
        return (T) app.createSession(sessionId, sas);
    }

    public SipApplicationSession getApplicationSession(Session diameterSession) {
        SessionAdapter<?> adapter = (SessionAdapter<?>)diameterSession.getAdapter();
        return sipSessionsUtil.getApplicationSessionById(adapter.getApplicationSessionId());
    }

}
