/*
 * Turns the application-session properties of a concurrent task into an accessor that can later
 * find or create the SIP application session under its call-state lock. createAccessor reads the
 * id, key and create flag from the property map. It picks IdAccessor when an id is present,
 * otherwise KeyAccess when a key is present, otherwise IdAccessor with no id. Both subclasses work
 * out a call-state id when constructed. getApplicationSession then enters that call state, fetches
 * or creates the session, and leaves the lock in a finally block. The accessor keeps only strings
 * and a boolean, and looks the context up again by deployed name each time it is needed.
 */
package com.bea.wcp.sip.engine.server.concurrent.utils;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipApplicationSessionImpl;
import com.bea.wcp.sip.engine.server.SipApplicationSessionScopeContext;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.util.IDUtils;

import java.io.Serializable;
import java.util.Map;

public abstract class ApplicationSessionAccessor implements Serializable
{
    /**
     * Deployed name of the context, turned back into a CanaryContext by getCanaryContext.
     */
    String contextDeployedName;
    /**
     * Call-state id whose lock guards session access; each subclass constructor sets it.
     */
    String callStateId;
    boolean isCreate;
    /**
     * Prefix that selects one session within the call state; it can stay null until a session is
     * created on the create path.
     */
    String appSessionPrefix;

    private ApplicationSessionAccessor(CanaryContext canaryContext, boolean create)
    {
        contextDeployedName = canaryContext.getDeployedName();
        isCreate = create;
    }

    public String getCallStateId()
    {
        return callStateId;
    }

    public String getAppSessionPrefix()
    {
        return appSessionPrefix;
    }

    public CanaryContext getCanaryContext()
    {
        // The lookup by deployed name runs on every call, so the result is whatever the server has
        // deployed under that name at that moment.
        return SipService.getService().getSipServer().getCanaryContextByDeployedName(contextDeployedName);
    }

    public abstract SipApplicationSessionImpl getApplicationSession();

    public abstract String getApplicationSessionId();

    public static ApplicationSessionAccessor createAccessor(Map<String, String> props, CanaryContext context)
    {
        String appSessionId = ConcurrentUtils.getAppSessionId(props);
        String appSessionKey = ConcurrentUtils.getAppSessionKey(props);
        boolean create = ConcurrentUtils.isAppSessionCreate(props);

        // 2 situations should be handles: 1.both key and id are set 2. only one of key or id is set.
        // if both key and id are set, use id
        if (appSessionId != null && appSessionKey != null)
        {
            return new IdAccessor(context, appSessionId, create);
        }
        if (appSessionKey != null)
        {
            return new KeyAccess(context, appSessionKey, create);
        }
        // Reached when no key is set; appSessionId may be null here, and IdAccessor then either
        // creates a new call state or uses the session bound to the current thread.
        return new IdAccessor(context, appSessionId, create);
    }

    /**
     * Looks up the application session via its id; if no id is set,
     * uses the application session bound to the current thread.
     */
    private static class IdAccessor extends ApplicationSessionAccessor {
        private String appSessionId;

        private IdAccessor(CanaryContext context, String appSessionId, boolean create)
        {
            super(context, create);
            this.appSessionId = appSessionId;
            if (appSessionId != null && create)
                create = false;

            if (appSessionId != null) {
                // A valid id splits into prefix, call-state id and cluster id at indexes 0, 1 and
                // 2. checkClusterId throws IllegalStateException when the cluster part is not this
                // server's.
                String[] ids = IDUtils.getIdsFromAppSessionId(appSessionId);
                // A null result means the id could not be parsed, so construction fails with
                // IllegalArgumentException.
                if (ids == null)
                    throw new IllegalArgumentException("The given application session id <"+appSessionId+"> is invalid");
                ConcurrentUtils.checkClusterId(ids[2]);
                callStateId = ids[1];
                appSessionPrefix = ids[0];
            } else {
                if (create) // a new call state and sas must be created
                    callStateId = IDUtils.createCallId();
                else {// if create is not set, retrieve appSession on current thread from SipApplicationSessionScopeContext
                    SipApplicationSessionImpl sasImpl = SipApplicationSessionScopeContext.getApplicationSession();
                    // With no id, no key and no create flag, the only source is the session bound
                    // to the current thread, and its call state and prefix are reused; without
                    // one, construction fails.
                    if (sasImpl != null) {
                        callStateId = sasImpl.getCallState().getCallId();
                        appSessionPrefix = sasImpl.getIdPrefix();
                    } else
                        throw new IllegalArgumentException("Please specify a application session Id/Key in non SIP scope!");
                }
            }
        }

        @Override
        public SipApplicationSessionImpl getApplicationSession()
        {
            // Entering the call state takes its lock for the lookup or creation, and lr.cs is the
            // call state it returns.
            CallStateManager.LockResult lr =
                    SipService.getService().getSipServer().getCallStateManager().enter(callStateId);
            try {
                SipApplicationSessionImpl sas;
                // Storing the new prefix means later calls on the same accessor fetch this session
                // instead of creating another one.
                if (isCreate && appSessionPrefix == null) {
                    sas = new SipApplicationSessionImpl(getCanaryContext(), lr.cs, true);
                    appSessionPrefix = sas.getIdPrefix();
                } else {
                    // Looks the session up by prefix within the locked call state.
                    sas = lr.cs.getApplicationSession(appSessionPrefix);
                }
                return sas;
            } finally {
                lr.leave();
            }
        }

        @Override
        public String getApplicationSessionId()
        {
            return appSessionId;
        }
    }

    private static class KeyAccess extends ApplicationSessionAccessor {
        private String key;

        private KeyAccess(CanaryContext context, String appSessionKey, boolean create)
        {
            super(context, create);
            this.key = appSessionKey;
            // The call-state id is derived from the deployed name, the key and this server's
            // cluster id as a hex string.
            this.callStateId = IDUtils.createIdFromAppSessionKey(context.getDeployedName(), key,
						SipService.getService().getSipServer().getSipServerRuntimeMBean().getClusterIdHexString());
        }

        @Override
        public SipApplicationSessionImpl getApplicationSession()
        {
            CallStateManager.LockResult lr =
                    SipService.getService().getSipServer().getCallStateManager().enter(callStateId);
            try {
                SipApplicationSessionImpl sas;
                // On the create path the session is built with the two-argument constructor, and
                // its prefix is recorded so later calls take the lookup branch.
                if (isCreate && appSessionPrefix == null) {
                    sas = new SipApplicationSessionImpl(getCanaryContext(), lr.cs);
                    appSessionPrefix = sas.getIdPrefix();
                } else {
                    // Otherwise the session is looked up by the value getApplicationSessionId
                    // returns, which for key access is the call-state id.
                    sas = lr.cs.getApplicationSession(getApplicationSessionId());
                }
                return sas;
            } finally {
                lr.leave();
            }
        }

        @Override
        public String getApplicationSessionId()
        {
            return callStateId;
        }
    }

}
