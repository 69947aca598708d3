package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.InviteBranchAdapter;
import com.bea.wcp.sip.engine.SipSessionAdapter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.servlet.sip.AttributeStoreBindingEvent;
import javax.servlet.sip.InviteBranch;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.UAMode;

/**
 *  <p> An INVITE branch bound to the initial INVITE request of a SIP
 *  session.</p>
 *
 */
public class InviteBranchImpl extends AttributeStoreImpl implements
		InviteBranch {

	private static final long serialVersionUID = -7028662261053874752L;
	private SipServletRequestImpl inviteRequest;
	private SipSessionAdapter sessionAdapter;
	private SipServletResponseImpl finalResp;
	
	/**
	 * Transient, so it is null after deserialization until setFacade is called again.
	 */
	transient private InviteBranchAdapter facade = null;

	/**
	 * Used by deserialization.
	 */
	public InviteBranchImpl() {
	}

	/**
	 * Constructor.
	 * 
	 * @param invite
	 * 
	 * @throws IllegalStateException if the request does not exit a Invite transaction.
	 */
	public InviteBranchImpl(SipServletRequestImpl invite, SipSessionImpl ss) {
		
		// The request must be an initial INVITE whose transaction exists and is still ongoing.
		// Otherwise IllegalStateException is thrown before any field is set.
		this.validateRequest(invite);
		
		this.inviteRequest = invite;
		this.sessionAdapter = (SipSessionAdapter) SipSessionAdapter.wrapImpl(ss);
	}

	/**
	 * Returns whether the session currently has an active invite branch.
	 * 
	 */
	@Override
	public boolean isValid() {
		return this.isActive();
	}
	
	/**
	 * Returns whether the session currently has an active invite branch.
	 * 
	 */
	public boolean isActive() {
		// True whenever the session has any active invite branch, not necessarily this one.
		InviteBranch activeInvite = this.getSession()
				.getActiveInviteBranch();
		
		return activeInvite != null;
	}

	/**
	 * Gets the UASMode or UACMode in which the InviteBranch is acting.
	 * 
	 * @return the UAMode in which the branch is acting.
	 */
	public UAMode getMode() {
		boolean UAC = this.getSessionImpl().isUAC();
		
		return UAC ? UAMode.UAC : UAMode.UAS;
	}

	/**
	 * Gets the first request associated with this InviteBranch.
	 * 
	 * @return the first request I.e., the Invite or Re-Invite request,
	 *         associated with this InviteBranch
	 */
	public SipServletRequest getRequest() {
		return this.inviteRequest;
	}

	/**
	 * Creates a SipServletResponse for this InviteBranch with the status code
	 * and reason.
	 * 
	 * <br>
	 * <br>
	 * The InviteBranch must be in UAS mode.
	 * 
	 * @param statusCode
	 *            - the status code
	 * @param reasonPhrase
	 *            - the reason phrase
	 * @return a SipServletResponse to the Invite request represented by this
	 *         InviteBranch.
	 */
	public SipServletResponse createResponse(int statusCode, String reasonPhrase) {
		// Only the lower bound is checked. Any code of 100 or above passes.
		if (statusCode < 100) {
			throw new IllegalArgumentException(
					"The status code is not a valid SIP status code");
		}
		
		if (UAMode.UAS != this.getMode()) {
			throw new IllegalStateException(
					"This InviteBranch is not acting as the UAS role");
		}
		
		// Once setFinalResponse has recorded a final response, no further responses can be created
		// through this branch.
		if (this.finalResp != null) {
			throw new IllegalStateException(
					"The request has already have a final response");
		}
		
		return inviteRequest.createResponse(this.getSessionImpl(), statusCode, reasonPhrase);
	}
	
	/** 
	 * Gets the final response received, sent for the Invite request represented by this InviteBranch.
	 * 
	 * @return the final response received, sent for the Invite request represented by this InviteBranch,
	 * null if the final response has not been sent or received yet.
	 */
	@Override
	public SipServletResponse getFinalResponse() {
		return this.finalResp;
	}

	/**
	 * Gets the SipSession associated with this InviteBranch.
	 * 
	 * @return the SipSession associated with this InviteBranch.
	 */
	public SipSession getSession() {
		if (this.sessionAdapter == null) {
			return null;
		}
		
		 // resolve the session under the call state lock
		 CanaryServer sipServer = SipService.getService().getSipServer();
		 // The session is resolved under the call state lock for its internal call id. The lock is
		 // always released in finally, even when the lookup throws.
		 CallStateManager.LockResult lr = sipServer.getCallStateManager().enter(this.sessionAdapter.getInternalCallId());
		 try
		  {
			SipSessionImpl impl = this.sessionAdapter.getImpl(lr.cs);
			if(impl != null && impl.getFacade() != null) {
				// Replaces the stored adapter with the session's current facade, so later lookups
				// go through it.
				this.sessionAdapter = impl.getFacade();
			}
	        return impl;
		  }
		 finally
		  {
			lr.leave();
		  }
	}
	
	public InviteBranchAdapter getFacade() {
		return facade;
	}

	public void setFacade(InviteBranchAdapter facade) {
		this.facade = facade;
	}

	@SuppressWarnings("unchecked")
	protected AttributeStoreBindingEvent<InviteBranch> buildBindingEvent(
			String attrName) {
		return new AttributeStoreBindingEvent(InviteBranchAdapter
				.wrapImpl(this), attrName);
	}

	protected boolean isInterestedAttributeStoreType(String typeName) {
		return typeName.equals(InviteBranch.class.getName());
	}

	protected SipApplicationSessionImpl getSipApplicationSessionImpl() {
		return this.getSessionImpl().getSipApplicationSessionImpl();
	}

	public void setFinalResponse(SipServletResponseImpl resp) {
		// Checked only when assertions are enabled. Callers must pass a final response with status
		// 200 or above.
		assert (resp.getStatus() >= 200);
		this.finalResp = resp;
	}
	
	/**
	 * Superclass state first, then the fields in the same order readExternal reads them.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(inviteRequest);
		out.writeObject(sessionAdapter);
		out.writeObject(finalResp);
	}

	public void readExternal(ObjectInput in) throws ClassNotFoundException,
			IOException {
		super.readExternal(in);
		inviteRequest = (SipServletRequestImpl) in.readObject();
		sessionAdapter = (SipSessionAdapter)in.readObject();
		finalResp= (SipServletResponseImpl)in.readObject();
	}
	
	/**
	 * getSession returns the SipSessionImpl itself, which is why this cast holds.
	 */
	private SipSessionImpl getSessionImpl() {
		return (SipSessionImpl)this.getSession();
	}
	
	private void validateRequest(SipServletRequestImpl invite) throws IllegalStateException {
		
		if (invite == null || invite.isInitial() == false || invite.isInvite() == false ) {
			throw new IllegalStateException(
					"The request must be an initial invite request.");
		}
		
		Transaction txn = invite.getTransaction();
		
		if (txn == null) {
			throw new IllegalStateException("Can't create InviteBranch because its transaction does not exit!");
		}
		
		if (txn.isOngoingTransaction() == false) {
			throw new IllegalStateException("Can't create InviteBranch because invalid transaction state ["
					+ txn + "]");
		}
	}
}
