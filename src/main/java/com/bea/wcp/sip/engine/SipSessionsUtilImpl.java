package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.WlssAction;
import com.bea.wcp.sip.WlssAsynchronousAction;
import com.bea.wcp.sip.engine.server.CallState;
import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.LockTimeoutException;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipSessionImpl;
import com.bea.wcp.sip.util.IDUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SipSession;

/**
 * Finds an application's sessions by id or key, and runs work with a session's call state
 * locked. An application session id names its call state.
 */
public final class SipSessionsUtilImpl {

	private final CanaryContext context;

	public SipSessionsUtilImpl(CanaryContext context) {
		this.context = context;
	}

	private static CallStateManager csm() {
		return SipService.getService().getSipServer().getCallStateManager();
	}

	private static String callStateId(String appSessionId) {
		String id = IDUtils.getCallStateIdFromAppSessionId(appSessionId);
		return id != null ? id : appSessionId;
	}

	/**
	 * The application session of that id in this application, looked up in its call state
	 * (locked for the lookup), or null.
	 */
	public SipApplicationSessionImpl getApplicationSessionById(String appSessionId) {
		CallStateManager.LockResult lr = csm().enter(callStateId(appSessionId));
		try {
			return find(lr.cs, appSessionId);
		} finally {
			lr.leave();
		}
	}

	private SipApplicationSessionImpl find(CallState cs, String appSessionId) {
		SipApplicationSessionImpl sas = cs.getApplicationSession(appSessionId);
		return sas != null && sas.getContext() == context && sas.isValid() ? sas : null;
	}

	/**
	 * The application session of a key (@SipApplicationKey semantics), created when asked for.
	 */
	public SipApplicationSessionImpl getApplicationSessionByKey(String key, boolean create) {
		String id = IDUtils.createIdFromAppSessionKey(context.getDeployedName(), key,
			SipService.getService().getSipServer().getSipServerRuntimeMBean().getClusterIdHexString());
		CallStateManager.LockResult lr = csm().enter(id);
		try {
			SipApplicationSessionImpl sas = find(lr.cs, id);
			if (sas == null && create) {
				sas = new SipApplicationSessionImpl(context, lr.cs);
			}
			return sas;
		} finally {
			lr.leave();
		}
	}

	/**
	 * The session of the dialog that the Join or Replaces header of the INVITE that made the
	 * given session names.
	 */
	public SipSession getCorrespondingSipSession(SipSession session, String headerName) {
		return session instanceof SipSessionImpl ? ((SipSessionImpl) session).getCorrespondingSession(headerName) : null;
	}

	/**
	 * The application session of the call state the current thread works on, if it is this
	 * application's.
	 */
	public SipApplicationSessionImpl getCurrentApplicationSession() {
		CallState cs = CallStateManager.getCurrentCallState();
		if (cs == null) {
			return null;
		}
		for (Iterator<SipApplicationSessionImpl> it = cs.getAppSessionsIterator(); it.hasNext();) {
			SipApplicationSessionImpl sas = it.next();
			if (sas.getContext() == context) {
				return sas;
			}
		}
		return null;
	}

	/**
	 * The application session of that id, its call state locked for the caller (waiting at most
	 * the timeout); the lock is released when the caller's work on the thread ends.
	 */
	public SipApplicationSessionImpl getApplicationSession(String appSessionId, long timeout, TimeUnit unit)
			throws LockTimeoutException {
		CallStateManager.LockResult lr = csm().enter(callStateId(appSessionId), unit.toMillis(timeout));
		return find(lr.cs, appSessionId);
	}

	/**
	 * Runs the action with the session's call state locked.
	 */
	public Object doAction(String appSessionId, WlssAction action) throws Exception {
		CallStateManager.LockResult lr = csm().enter(callStateId(appSessionId));
		try {
			return action.run();
		} finally {
			lr.leave();
		}
	}

	/**
	 * Queues the action on the session's call state; it runs later with the call state locked.
	 */
	public void doAsynchronousAction(String appSessionId, WlssAsynchronousAction action) {
		SipService.getService().getSipServer().getMessageHandler().receiveWork(appSessionId, callStateId(appSessionId), action);
	}

	/**
	 * Whether the current thread holds the lock of the session's call state.
	 */
	public boolean hasLock(String appSessionId) {
		CallState cs = CallStateManager.getCurrentCallState(callStateId(appSessionId));
		return cs != null && cs.isLocked();
	}

	/**
	 * The ids of the application's sessions in the call state the thread works on.
	 */
	public Iterator<String> getSipApplicationSessionsIds(String appName) {
		List<String> ids = new ArrayList<String>();
		CallState cs = CallStateManager.getCurrentCallState();
		if (cs != null) {
			for (Iterator<SipApplicationSessionImpl> it = cs.getAppSessionsIterator(); it.hasNext();) {
				SipApplicationSessionImpl sas = it.next();
				if (appName.equals(sas.getApplicationName())) {
					ids.add(sas.getId());
				}
			}
		}
		return ids.iterator();
	}
}
