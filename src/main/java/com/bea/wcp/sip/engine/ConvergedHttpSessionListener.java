/*
 * When an HTTP session is destroyed, detaches it from the SIP application session that it was
 * converged with. The application session id is read from the session's internal attribute
 * "sipappsessionid". Sessions that lack the attribute are ignored. Otherwise the id is split into
 * an application-session prefix and a call-state id. The call state is locked, the application
 * session is looked up, and every HTTP session adapter whose id matches the destroyed session is
 * removed. The lock is released afterwards. Session creation needs no action.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.util.IDUtils;

import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import weblogic.servlet.internal.session.SessionInternal;

public class ConvergedHttpSessionListener implements HttpSessionListener {

    public void sessionCreated(HttpSessionEvent event) {
        
    }
        
    public void sessionDestroyed(HttpSessionEvent event) {

        HttpSession httpSession = event.getSession();
        String appSessionId = getApplicationSessionId(httpSession);
        if (appSessionId != null) {
            // Index 0 holds the application-session prefix and index 1 holds the call-state id
            // used for locking.
            String[] ids = IDUtils.getIdsFromAppSessionId(appSessionId);
            String callStateId = ids[1];
            String appSessionPrefix = ids[0];
            CallStateManager.LockResult lr =
                SipService.getService().getSipServer().getCallStateManager().enter(callStateId);
            try{
                SipApplicationSessionImpl appSessionImpl = lr.cs.getApplicationSession(appSessionPrefix);
                // The application session may already be gone, in which case there is nothing to
                // detach.
                if (appSessionImpl != null) {
                    Iterator sessionIterator = appSessionImpl.getSessions("HTTP");
                    while (sessionIterator.hasNext()) {
                        ConvergedHttpSessionAdapter adpter = (ConvergedHttpSessionAdapter)sessionIterator.next();
                        if (adpter.getId().equals(httpSession.getId())) {
                            appSessionImpl.removeSession(adpter);
                        }
                    }
                }
            }
            finally {
                // Leaving in finally releases the call state even when the lookup or the removal
                // throws.
                lr.leave();
            }
        }
        
    }

    private String getApplicationSessionId(HttpSession httpSession) {
        // The cast requires the container's own session class; any other HttpSession throws
        // ClassCastException.
        SessionInternal sess = (SessionInternal) httpSession;
        return  (String)sess.getInternalAttribute("sipappsessionid");
    }

}
