/*
 * Exposes an InviteBranchImpl to applications as a serializable facade. Attribute calls and
 * getMode go straight through to the implementation. Requests, responses and sessions are wrapped
 * in their own adapter types before they are returned. wrapImpl caches one adapter on each
 * implementation. Unlike ForkingContextAdapter, no call-state lock is taken, and the
 * implementation reference is an ordinary field that is serialized with the adapter.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.InviteBranchImpl;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipServletResponseImpl;
import com.bea.wcp.sip.engine.server.SipSessionImpl;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.UAMode;

public class InviteBranchAdapter implements InviteBranch, Serializable {
    private static final long serialVersionUID = 4523640380610714038L;

    /**
     * Set once in the constructor; every method delegates to it.
     */
    private InviteBranchImpl inviteBranch;

    public InviteBranchAdapter(InviteBranchImpl impl) {
        inviteBranch = impl;
    }

    @Override
    public Object getAttribute(String key) {
        return inviteBranch.getAttribute(key);
    }

    @Override
    public Set<String> getAttributeNameSet() {
        return inviteBranch.getAttributeNameSet();
    }

    @Override
    public void removeAttribute(String key) {
        inviteBranch.removeAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        inviteBranch.setAttribute(key, value);
    }

    @Override
    public SipServletResponse createResponse(int statusCode, String reasonPhrase) {
        // The new response is wrapped so that callers get the response facade.
        return SipServletResponseAdapter.wrapImpl(inviteBranch.createResponse(statusCode,
                reasonPhrase));
    }

    @Override
    public SipServletResponse getFinalResponse() {
        // The cast requires the branch's final response to be the engine implementation; the
        // adapter's wrapImpl then supplies its facade.
        SipServletResponseImpl impl = (SipServletResponseImpl) inviteBranch.getFinalResponse();
        return SipServletResponseAdapter.wrapImpl(impl);
    }

    @Override
    public UAMode getMode() {
        return inviteBranch.getMode();
    }

    @Override
    public SipServletRequest getRequest() {
        SipServletRequestImpl impl = (SipServletRequestImpl) inviteBranch.getRequest();
        return SipServletRequestAdapter.wrapImpl(impl);
    }

    @Override
    public SipSession getSession() {
        // The session is wrapped so that callers get the same SipSession facade as elsewhere.
        SipSessionImpl impl = (SipSessionImpl) inviteBranch.getSession();
        return SipSessionAdapter.wrapImpl(impl);
    }

    @Override
    public void clearAttributes() {
        inviteBranch.clearAttributes();
    }

    /**
     * A null implementation gives null. Otherwise an adapter already cached on the implementation
     * is reused, and a new one is created and stored only if none exists. No lock is taken here,
     * unlike ForkingContextAdapter.wrapImpl.
     */
    public static InviteBranchAdapter wrapImpl(InviteBranchImpl impl) {
        if (impl == null) {
            return null;
        }
        InviteBranchAdapter adapter = impl.getFacade();
        if (adapter == null) {
            adapter = new InviteBranchAdapter(impl);
            impl.setFacade(adapter);
        }
        return adapter;
    }

}
