/*
 * Exposes a ForkingContextImpl to applications as a serializable facade. Each operation locks the
 * call state for the stored call id, resolves the implementation through getImpl, delegates to it,
 * and leaves the lock in a finally block. The implementation reference is transient. After
 * deserialization, getImpl finds it again inside the locked call state, using the stored
 * application-session id and context id, and registers this adapter as its facade. wrapImpl hands
 * out one adapter per implementation, caching it on the implementation.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.ForkingContextImpl;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.sip.AutomaticProcessingListener;
import javax.servlet.sip.ForkingContext;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;

public final class ForkingContextAdapter implements ForkingContext, Serializable {
    private static final long serialVersionUID = -3070764761933909182L;

    /**
     * The reference is not serialized; getImpl restores it on first use after deserialization.
     */
    private transient ForkingContextImpl impl;

    /**
     * The context id, call id and application-session id are all that is needed to find the
     * implementation again.
     */
    private final String id;

    private final String callId;

    private final String sasId;

    /**
     * This is private, so adapters come only from wrapImpl, which keeps one facade per
     * implementation.
     */
    private ForkingContextAdapter(ForkingContextImpl imp) {

        this.callId = imp.getInternalCallId();
        this.sasId = imp.getApplicationSessionId();
        this.id = imp.getId();
        this.impl = imp;
    }

    @Override
    public SipServletRequest createRequest(String method) {
        // The call state is held around the delegated call so that the implementation, and any
        // lookup of it, is reached under the lock.
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            // The new request is wrapped so that callers receive the request facade, not the
            // implementation.
            return SipServletRequestAdapter.wrapImpl(getImpl(lr).createRequest(method));
        } finally {
            lr.leave();
        }
    }

    @Override
    public boolean getAttributeCloningEnabled() {
        // Attribute cloning is never enabled.
        return false;
    }

    @Override
    public Set<SipSession> getSipSessions() {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            // The session set is returned as the implementation gives it, without adapter
            // wrapping.
            return getImpl(lr).getSipSessions();
        } finally {
            lr.leave();
        }
    }

    @Override
    public boolean isValid() {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            return getImpl(lr).isValid();
        } finally {
            lr.leave();
        }
    }

    @Override
    public void setAttributeCloningEnabled(boolean cloneAttributes) {
        // The setting is ignored.
    }

    @Override
    public void terminateDialogs(AutomaticProcessingListener listener, SipSession... exclude) {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            getImpl(lr).terminateDialogs(listener, exclude);
        } finally {
            lr.leave();
        }
    }

    @Override
    public void clearAttributes() {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            getImpl(lr).clearAttributes();
        } finally {
            lr.leave();
        }
    }

    @Override
    public Object getAttribute(String name) {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            return getImpl(lr).getAttribute(name);
        } finally {
            lr.leave();
        }
    }

    @Override
    public Set<String> getAttributeNameSet() {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            return getImpl(lr).getAttributeNameSet();
        } finally {
            lr.leave();
        }
    }

    @Override
    public void removeAttribute(String name) {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            getImpl(lr).removeAttribute(name);
        } finally {
            lr.leave();
        }
    }

    @Override
    public void setAttribute(String name, Object attribute) {
        CallStateManager.LockResult lr = SipService.getService().getSipServer().getCallStateManager()
                .enter(callId);
        try {
            getImpl(lr).setAttribute(name, attribute);
        } finally {
            lr.leave();
        }
    }

    public static ForkingContext wrapImpl(ForkingContext forkingContext) {
        if (forkingContext == null)
            return null;

        // Other ForkingContext types, including existing adapters, are returned unchanged.
        if (!(forkingContext instanceof ForkingContextImpl)) {
            return forkingContext;
        }

        // Locking on the implementation makes concurrent callers see the same cached facade
        // instead of each creating one.
        synchronized (forkingContext) {
            ForkingContextImpl forkingCxtImpl = (ForkingContextImpl) forkingContext;
            ForkingContextAdapter adapter = forkingCxtImpl.getFacade();
            if (adapter == null) {
                adapter = new ForkingContextAdapter(forkingCxtImpl);
                forkingCxtImpl.setFacade(adapter);
            }
            return adapter;
        }
    }

    /**
     * The caller must pass the lock it obtained from entering the call state, since the
     * implementation is looked up through that lock's call state.
     */
    ForkingContextImpl getImpl(CallStateManager.LockResult lr) {
        if (impl == null) {
            impl = lr.cs.getApplicationSession(sasId).getForkingContext(id);
        }
        // A freshly looked-up implementation has no facade yet; registering this one keeps
        // wrapImpl from creating a second adapter.
        if (impl.getFacade() == null) {
            impl.setFacade(this);
        }

        return impl;
    }
}
