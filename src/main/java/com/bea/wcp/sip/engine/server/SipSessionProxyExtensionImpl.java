package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.header.HeaderCSeq;
import com.bea.wcp.sip.engine.server.header.HeaderField;
import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.engine.server.proxy.ProxyImpl;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.sip.Address;
import javax.servlet.sip.AutomaticProcessingListener;
import javax.servlet.sip.SipErrorEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.TooManyHopsException;
import javax.servlet.sip.UAMode;
import javax.servlet.sip.URI;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Proxy side state of a SIP session, used to terminate a proxied dialog.
 */
public class SipSessionProxyExtensionImpl implements Externalizable {

	/*
	 * Used for debugging SIP problems.
	 */

	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipSession"); //$NON-NLS-1$

	/**
	 * SipSession container for this agent.
	 */
	private SipSessionImpl sipSession;

	/** Record the terminateProxiedDialog is called
	 * at a proxy .
	 */
	private boolean isTerminatePxDlgCalled;

	/**
	 * The terminate flags record which sides were asked to end, byeIn flags record a BYE sent on
	 * that side, and Responded flags record its final response.
	 */
	private boolean terminateInUASSide = false;
	private boolean terminateInUACSide = false; 
	private boolean byeInUASSide = false;
	private boolean byeInUACSide = false;
	private boolean byeInUASResponded = false;
	private boolean byeInUACResponded = false;
	private long proxyUpCSeq = -1;
	private long proxyDownCSeq = -1;
	
	/** This member is used to store the TX key of the
	 * client transaction of the proxied INVITE.
	 */
	private String proxyInviteCtxKey = null;
	
	/**
	 * Stores the route-set information.
	 */
	private HeaderField proxyUpRouteSet;

	/**
	 * Stores the route-set information.
	 */
	private HeaderField proxyDownRouteSet;

	/**
	 * Stores the party at the top of this dialogue.
	 */
	private Address proxyUpParty = null;

	/**
	 * Stores the party at the bottom of this dialogue.
	 */
	private Address proxyDownParty = null;

	/**
	 * Stores the remote target set by upstream UA
	 */
	private URI proxyUpTarget = null;
	
	/**
	 * Stores the remote target set by downstream UA
	 */
	private URI proxyDownTarget = null;
	
	/**
	  * ACK which is forwarded while the dialog is being terminated;
	  * cleared once it has been proxied.
	  */
	private SipServletRequestImpl toBeProxiedAck = null;
	
	/**
	 * Keyed by CSeq. Passing a null transaction to setInvite200TxnOnProxy removes the entry.
	 */
	private HashMap<Long,ServerTransaction> invite200STxnsOnProxy =
		new HashMap<Long,ServerTransaction>();
	
	/**
	 * Used in proxy mode, tracks the flow to which response is successfully forwarded to downstream
	 */
	private String downStreamFlowToken = null;
	
	/**
	 * Used in proxy mode, tracks the flow to which response is successfully forwarded to upstream 
	 */
	private String upStreamFlowToken = null;
	
	/**
	 * Set while a terminating NOTIFY that has not been forwarded is waiting. It is cleared once
	 * terminatePxDlgServerTxn handles that NOTIFY.
	 */
	private boolean pendingTerminatedNotify;
	
	/**
	 * Used to track the ClientTransactions that should remove from client context
	 */
	private List<ClientTransaction> terminatedCtxnList = new ArrayList<ClientTransaction>();
	
	//These methods are used to support ProxyExtension
	
	/**
	 * constructs a blank agent.
	 */
	public SipSessionProxyExtensionImpl() {
	}

	/**
	 * Used by session.
	 * @param session 
	 * 
	 */
	public SipSessionProxyExtensionImpl(SipSessionImpl session) {
		// The upstream party is the session's remote party and the downstream party is its local
		// one. The down target is not set here, so it is still null when printed below.
		sipSession = session;
		// Store information need by this proxied agent.
		// Note, in this period, the route set will not be stored.
		setProxyUpParty(sipSession.getRemoteParty());
		setProxyDownParty(sipSession.getLocalParty());
		setProxyDownCSeq(sipSession.getRemoteCSeq());

		// Store information need by this proxied agent.
		setProxyUpTarget(sipSession.getRemoteTarget());

		setProxyUpCSeq(0);
		
		// debugging
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("##proxyUpTarget = " + proxyUpTarget);
			com.bea.wcp.sip.util.Debug.say("##proxyDownTarget = " + proxyDownTarget);
			com.bea.wcp.sip.util.Debug.say("##proxyUpParty = " + proxyUpParty);
			com.bea.wcp.sip.util.Debug.say("##proxyDownParty = " + proxyDownParty);
		}
	}

	/**
	 * Flags, CSeq counters, flow tokens and terminatedCtxnList are not reset.
	 */
	protected void clear() {
		this.sipSession = null;
		this.proxyUpRouteSet = null;
		this.proxyDownRouteSet = null;
		this.proxyUpParty = null;
		this.proxyDownParty = null;
		this.proxyUpTarget = null;
		this.proxyDownTarget = null;
		this.toBeProxiedAck = null;
		synchronized(invite200STxnsOnProxy) {
			invite200STxnsOnProxy.clear();
		}
	}

	/**
	 * Copies the initial values from another extension.
	 * @param agent
	 */
	protected void copyInitialValues(SipSessionProxyExtensionImpl agent) {
		// Only the up party, the up target and both CSeq counters are copied.
		this.proxyUpParty = agent.getProxyUpParty();
		this.proxyUpTarget = agent.getProxyUpTarget();
		this.proxyUpCSeq = agent.getProxyUpCSeq();
		this.proxyDownCSeq = agent.getProxyDownCSeq();
	}

	protected void terminateProxiedDialog(UAMode direction,
			AutomaticProcessingListener listener) {

		// A null direction terminates both sides. The flags only accumulate, so a later call for
		// the other side adds to the first.
		if (direction == null) {
			terminateInUASSide = true;
			terminateInUACSide = true;
		} else if (direction == UAMode.UAS) {
			terminateInUASSide = true;
		} else if (direction == UAMode.UAC) {
			terminateInUACSide = true;
		}
		isTerminatePxDlgCalled = true;
		terminatePxDialogInternal();
	}

	public boolean isPxDialogTerminationInitiated() {
		return isTerminatePxDlgCalled;
	}

	/**
	 * The write order must match readExternal exactly. toBeProxiedAck is not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(sipSession);
		out.writeBoolean(isTerminatePxDlgCalled);
		out.writeBoolean(terminateInUASSide);
		out.writeBoolean(terminateInUACSide);
		out.writeBoolean(byeInUASSide);
		out.writeBoolean(byeInUACSide);
		out.writeBoolean(byeInUASResponded);
		out.writeBoolean(byeInUACResponded);
		out.writeLong(proxyUpCSeq);
		out.writeLong(proxyDownCSeq);
		out.writeObject(proxyInviteCtxKey);
		out.writeObject(proxyUpParty);
		out.writeObject(proxyDownParty);
		SerializationUtils.writeMap(invite200STxnsOnProxy, out);
		out.writeObject(proxyUpTarget);
		out.writeObject(proxyDownTarget);
		out.writeObject(proxyUpRouteSet);
		out.writeObject(proxyDownRouteSet);
		out.writeObject(downStreamFlowToken);
		out.writeObject(upStreamFlowToken);
		out.writeBoolean(pendingTerminatedNotify);
		SerializationUtils.writeList(terminatedCtxnList, out);
	}

	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		this.sipSession = (SipSessionImpl) in.readObject();
		this.isTerminatePxDlgCalled = in.readBoolean();
		this.terminateInUASSide = in.readBoolean();
		this.terminateInUACSide = in.readBoolean();
		this.byeInUASSide = in.readBoolean();
		this.byeInUACSide = in.readBoolean();
		this.byeInUASResponded = in.readBoolean();
		this.byeInUACResponded  = in.readBoolean();
		this.proxyUpCSeq = in.readLong();
		this.proxyDownCSeq = in.readLong();
		this.proxyInviteCtxKey = (String) in.readObject();
		this.proxyUpParty = (Address) in.readObject();
		this.proxyDownParty = (Address) in.readObject();
		// The map and the list are filled in place. They exist because the public no-arg
		// constructor runs the field initializers first, and the ArrayList cast relies on that
		// initializer.
		SerializationUtils.readHashMap(invite200STxnsOnProxy, in);
		this.proxyUpTarget = (URI) in.readObject();
		this.proxyDownTarget = (URI) in.readObject();
		this.proxyUpRouteSet = (HeaderField) in.readObject();
		this.proxyDownRouteSet = (HeaderField) in.readObject();
		this.downStreamFlowToken = (String) in.readObject();
		this.upStreamFlowToken = (String) in.readObject();
		this.pendingTerminatedNotify = in.readBoolean();
		SerializationUtils.readArrayList((ArrayList) terminatedCtxnList, in);
	}

	protected void terminatePxDialogInternal() {
		terminatePxDialogInternal(null, null);
	}
	
	/**
	 * Create required request to terminate the dialogue on a proxy.
	 */
	protected void terminatePxDialogInternal(SipErrorEvent evt, TimeoutType type) {
		int currentState = sipSession.getIntState();
		// 0/1: initial or early, 2: confirmed, otherwise terminated
		if (currentState <= 1) {
			terminatePxDlgInitialAndEarly();
		} else if (currentState == 2) {
			terminatePxDlgConfirmed(evt, type);
		} else {
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug.say("terminatePxDlg for STATE_TERMINATED session, id=" //$NON-NLS-1$
						+ this.sipSession.getId());
		}
	}

	private void terminatePxDlgInitialAndEarly() {
		if (DEBUG.isEnabled())
			com.bea.wcp.sip.util.Debug.say("Enter terminatePxDlgInitialAndEarly from session"); //$NON-NLS-1$
		// The order matters. First, requests not yet forwarded are answered. Then termination
		// waits for client transactions, then for server transactions, and only then ends
		// subscriptions. Each early return leaves the rest to a later call, such as the one from
		// ProxyExtensionTU when a final response arrives.
		terminatePxDlgServerTxnOfNotForwardedRequest();

		boolean isOngoingCtxn = terminatePxDlgClientTxn();
		if (isOngoingCtxn) {
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug.say("terminatePxDlgInitialAndEarly: waiting client transaction completed"); //$NON-NLS-1$
			return;
		}

		boolean isOngingStxn = terminatePxDlgServerTxn();
		if (isOngingStxn) {
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug.say("terminatePxDlgInitialAndEarly: waiting server transaction completed"); //$NON-NLS-1$
			return;
		}

		// In the initial or early state, a subscription is ended only when a NOTIFY alone set up
		// the dialog, the base method is SUBSCRIBE, and no SUBSCRIBE transaction is ongoing.
		if (!this.sipSession.getSubscriptions().isEmpty()) {
			boolean terminateInitSub = this.sipSession
					.isEstablishDialogOnlyNotify()
					&& this.sipSession.isSubscribeBaseMethod()
					&& !this.sipSession.hasOngoingSubscribeTxn();
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug.say("There is subscription found to terminate."); //$NON-NLS-1$

			if (terminateInitSub) {
				terminateSubscriptionForProxy();
				return;
			}

		}
	}

	private void terminatePxDlgConfirmed(SipErrorEvent evt, TimeoutType type) {
		if (DEBUG.isEnabled())
			com.bea.wcp.sip.util.Debug.say("Enter terminatePxDlgConfirmed from session"); //$NON-NLS-1$

		terminatePxDlgServerTxnOfNotForwardedRequest();

		boolean isOngoingCtxn = terminatePxDlgClientTxn();

		if (isOngoingCtxn) {
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug
						.say("terminatePxDlg: waiting client transaction completed"); //$NON-NLS-1$
			return;
		}

		boolean isOngingStxn = terminatePxDlgServerTxn();
		if (isOngingStxn) {
			if (DEBUG.isEnabled())
				com.bea.wcp.sip.util.Debug.say("terminatePxDlg: waiting server transaction completed"); //$NON-NLS-1$
			return;
		}
		
		// A proxy that did not record-route cannot send in-dialog requests, so a confirmed dialog
		// is left alone.
		if (this.sipSession.getIntState() == 2 &&
				!this.sipSession.isRecordRoutingProxy()) {
		    	if (DEBUG.isEnabled()) {
		        	com.bea.wcp.sip.util.Debug.say("terminatePxDlg: invalid session");
		    	}
		    	return;
		}
			
		// Subscriptions are ended before the INVITE usage. Each pass handles one subscription.
		if(!this.sipSession.getSubscriptions().isEmpty()) {
			terminateSubscriptionForProxy();
			return;
		}
		
		if(this.sipSession.isInviteBaseMethod()
				&& this.sipSession.getIntState() == 2) {
			//If 2xx response not completed yet(ACK not received) 
			boolean hasPending2xxResp = false;
			for (ServerTransaction stxn : invite200STxnsOnProxy.values()) {
				if (stxn == null) {
					continue;
				}
				// A stored 2xx counts as pending unless this call comes from the NO_ACE_RECEIVED
				// timeout of that same request. The requests are compared by identity.
				if(evt == null || type == null 
						|| stxn.getRequest() != (SipServletRequestImpl)evt.getRequest() 
							|| type != TimeoutType.NO_ACE_RECEIVED){
					hasPending2xxResp = true;
					break;
				} else {
					if (DEBUG.isEnabled()) {
						com.bea.wcp.sip.util.Debug.say("NO_ACK_RECEIVED for Server transaction : " + stxn.getKey());
					}
				}				
			}
			// With a 2xx still waiting for its ACK, only the UAS-side BYE is sent and the UAC-side
			// BYE is held back.
			terminateInviteUsingByeForProxy(hasPending2xxResp);
			return;
		}
		
	}

	/**
	 * A request is unforwarded when its proxy has not started. CANCEL gets 200 and other requests
	 * get 487. A terminating NOTIFY is deferred through pendingTerminatedNotify. BYE and
	 * unsubscribe are left for terminatePxDlgServerTxn to forward.
	 */
	private void terminatePxDlgServerTxnOfNotForwardedRequest() {
		// Handling requests that are not forwarded yet.
		for (ServerTransaction stxn : getSessionStxns()) {
			if (transactionCompleted(stxn)) {
				continue;
			}
			SipServletRequestImpl request = (SipServletRequestImpl) stxn
					.getRequest();
			ProxyImpl proxy = getProxy(request);

			// Every ongoing server transaction of this session must have been received by a proxy.
			if (proxy == null) {
				// While we get to point, we should have a proxy
				// instance.
				throw new IllegalStateException(
						"The terminateProxiedDialog should called at proxy "); //$NON-NLS-1$
			}

			if (proxy.isStarted()) {
				continue;
			}

			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("handle not forwarded incoming request "); //$NON-NLS-1$
			}

			if (request.isCancel()) {
				// Return 200
				createResponseInvokeListener(request, SipServletResponse.SC_OK);
				continue;
			}
			if (this.sipSession.isNotifyTerminate(request)) {
				pendingTerminatedNotify = true;
				continue;
			}
			if (request.isBye() || this.sipSession.isUnsubscribe(request)) {
				continue;
			}
			// For other non-cancel request, return 487
			createResponseInvokeListener(request,
					SipServletResponse.SC_REQUEST_TERMINATED);
		}
	}

	private boolean terminatePxDlgClientTxn() {
		boolean isOngoingCTxn = false;
		boolean finalResponseNeedForwarded = false;
		// Rebuilt on every pass. terminatePxDlgServerTxn reads it in the same pass to choose
		// between 200 and 487.
		terminatedCtxnList.clear();
		for (ClientTransaction ctxn : getSessionCtxns()) {
			SipServletRequestImpl request = (SipServletRequestImpl) ctxn
					.getRequest();
			ProxyImpl proxy = getProxy(request);
			if (!transactionCompleted(ctxn)) {
				// There is ongoing client transaction,
				// but if its request cannot be completed,
				// we should ignore it
				if(canCompleteRequest(request)) {
					// Only an INVITE of this same session gets a CANCEL, and only while its
					// transaction still allows one.
					isOngoingCTxn = true;
					//If the ctxn is Invite, we should send cancel on that
					if(proxy != null && request.isInvite() 
							&& ctxn.getSipSession().getId().equals(this.sipSession.getId())
							&& ((InviteClientTransaction)ctxn).canInitiateCancel()) {
						proxy.doCancelInProxyBranch(true, ctxn.getKey());
					}
				} else {
					// Since the request cannot be completed, remember
					// to interrupt the waiting for the response in the low
					// transport layer
					ctxn.terminated();
					terminatedCtxnList.add(ctxn);
				}
				continue;
			} else {
				if (proxy != null
						&& !transactionCompleted(proxy.getRefServerTxn())) {
					if (DEBUG.isEnabled())
						com.bea.wcp.sip.util.Debug.say("The final response for proxied request " //$NON-NLS-1$
								+ request + " is received , should be forwarded. "); //$NON-NLS-1$
					finalResponseNeedForwarded = true;
				}
			}

			//Since we have clients trxn, and it is completed,
			//then we have received the final response
			//for the proxied call, we should send ACK on it.
			String tag = proxyUpParty.getParameter("tag"); //$NON-NLS-1$
			if(proxyUpParty.equals(ctxn.getRequest().getFrom())) {
				tag = proxyDownParty.getParameter("tag"); //$NON-NLS-1$
			}
			SipServletResponseImpl invite2xxResp = (ctxn.isInvite())
				? ((InviteClientTransaction)ctxn).getUnacknowledged2xx(tag) : null;

			// In the early state, the INVITE was accepted but no unacknowledged 2xx carries this
			// tag. That 2xx went to another session, so this one is ended with a BYE on the UAS
			// side.
			if (sipSession.getIntState() == 1 &&
					ctxn.isInvite() && 
					ctxn.isAccepted() && invite2xxResp == null) {
				if(DEBUG.isEnabled()){
					com.bea.wcp.sip.util.Debug.say("create BYE for derived session with tag "
							+ tag + " since other session had received 2xx response");
				}
				terminateInUASUsingBye();
			}

			if (sipSession.getIntState() == 2 &&
					invite2xxResp != null) {
				// if ACK present, forward
				if (toBeProxiedAck != null) {

					if (DEBUG.isEnabled()) {
						com.bea.wcp.sip.util.Debug.say("terminatePxDlg: Forward ACK to  " //$NON-NLS-1$
								+ this.toBeProxiedAck.getRequestURI());
					}
					try {
						this.toBeProxiedAck.getProxy(false).proxyTo(
								this.toBeProxiedAck.getRequestURI());
					} catch (TooManyHopsException e) {
						throw new IllegalStateException("Failed to proxy ACK"
								+ e);
					} finally {
						// Cleared even if proxying fails, so a stored ACK is forwarded at most
						// once.
						toBeProxiedAck = null;
					}
				} else {

					if (this.sipSession.isRecordRoutingProxy()) {
						// There is no ACK to proxy, so...
						if (DEBUG.isEnabled())
							com.bea.wcp.sip.util.Debug.say("terminatePxDlg: Create and send ACK "); //$NON-NLS-1$
						SipServletRequest ackReq = invite2xxResp.createAck(
								invite2xxResp.getFrom(), invite2xxResp.getTo());

						sendDlgTerminateOutgoingMsg((SipServletRequestImpl) ackReq);
					} // else a non-record-routing proxy
					else {
						// A non-record-routing proxy cannot send requests in the dialog. The loop
						// stops and any remaining client transactions are skipped.
						break;
					}
				}
			} else {
				// reset... for next round
				this.toBeProxiedAck = null;
			}
		}//end client loop
		
		//if all client transactions completed,but there is pending Notify has to be treated
		if(isOngoingCTxn && !pendingTerminatedNotify) {
			return true;
		}

		// A completed client transaction whose final response has not yet been forwarded upstream
		// also keeps termination waiting.
		return finalResponseNeedForwarded;
	}

	private boolean terminatePxDlgServerTxn() {
		boolean isOngingStxn = false;
		for (ServerTransaction stxn : getSessionStxns()) {
			// 4 is the terminated transaction state
			if (stxn.getState() < 4) {
				SipServletRequestImpl request = (SipServletRequestImpl) stxn
						.getRequest();
				ProxyImpl proxy = getProxy(request);

				if (proxy != null && proxy.isStarted()) {
					if(canCompleteRequest(request)) {
						isOngingStxn = true;
					} else {
						// No client transaction was dropped in this pass, so the proxy answers 200
						// itself. Otherwise it answers 487 because its branch is gone.
						if(this.terminatedCtxnList.size() == 0 ) {
							proxy.selfSendingFinalResponse(request,SipServletResponse.SC_OK);
						} else {
							// Send Request Terminated response for the reqeust
							// because the associated client txn has been removed
							proxy.selfSendingFinalResponse(request,SipServletResponse.SC_REQUEST_TERMINATED);
						}
					}
				}

				//Just handle terminating reqeust
				if (proxy != null && !proxy.isStarted()
						&& (request.isBye()
						|| (this.sipSession.isUnsubscribe(request))
						|| this.sipSession.isNotifyTerminate(request))) {

					if(canCompleteRequest(request)) {
						proxy.proxyTo(request.getRequestURI());
						isOngingStxn = true;
					} else {
						createResponseInvokeListener(request,SipServletResponse.SC_OK);
					}
					
					// The pending terminating NOTIFY has been handled now.
					if (this.sipSession.isNotifyTerminate(request)) {
						pendingTerminatedNotify = false;
					}
				}
			}
		}
		return isOngingStxn;
	}

	private void terminateInviteUsingByeForProxy(boolean hasPending2xxResp) {
		terminateInUASUsingBye();
		//If there is no unacknowledged 2xx response, hasPending2xxResps == false
		if (!hasPending2xxResp) { 
			terminateInUACUsingBye();
		}
	}
	private void terminateInUASUsingBye() {
		// The byeIn flags limit each side to one BYE. If the UAC side is also being terminated, a
		// failed send here is not reported, leaving the report to the UAC-side BYE.
		if (!byeInUASSide && terminateInUASSide){
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("Create and send BYE out to UAS side!");
			}
			SipServletRequestImpl byeReqInUAS = (SipServletRequestImpl) 
						createRequest("BYE", proxyUpParty, proxyDownParty);
			if (sendDlgTerminateOutgoingMsg(byeReqInUAS)) {
				byeInUASSide = true;
			} else {
				if (!terminateInUACSide) {
					sipSession.handleIOException(byeReqInUAS);	
				}
			}
		}
	}
	
	private void terminateInUACUsingBye() {
		if (!byeInUACSide && terminateInUACSide) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("Create and send BYE out to UAC side!");
			}
			SipServletRequestImpl byeReqInUAC = (SipServletRequestImpl) createRequest("BYE", 
									proxyDownParty, proxyUpParty);
			
			if(sendDlgTerminateOutgoingMsg(byeReqInUAC)) {
				byeInUACSide = true;
			} else {
				// The failure is reported unless the UAS side was terminated and its BYE was sent.
				if ((terminateInUASSide && !byeInUASSide)|| !terminateInUASSide) {
					sipSession.handleIOException(byeReqInUAC);
				}
			}
		}
	}

	private void terminateSubscriptionForProxy() {
		if (DEBUG.isEnabled())
			com.bea.wcp.sip.util.Debug.say("terminatePxDlg: subscriptions.size() = "
					+ this.sipSession.getSubscriptions().size());
		List<SubscriptionUsage> subUsages = this.sipSession.getSubscriptions();
		// Only the first subscription is handled per call. Callers must ensure the list is not
		// empty, or next() throws.
		SubscriptionUsage subUsage = subUsages.iterator().next();
		if (!subUsage.unsubscribeSent()) {
			// Create SUBSCRIBE with expire 0 ,...
			createTerminateRequestForSubscription(subUsage.getKey(), false);
			// Create FINAL NOTIFY with subscription-state:
			// terminated;reason=...
			createTerminateRequestForSubscription(subUsage.getKey(), true);
		}
	}

	private Collection<ServerTransaction> getSessionStxns() {
		return this.sipSession.getOngoingServerTransactions();
	}

	private Collection<ClientTransaction> getSessionCtxns() {
		return this.sipSession.getOngoingClientTransactions();
	}

	private ProxyImpl getProxy(SipServletRequestImpl request) {
		try {
			ProxyImpl proxy = (ProxyImpl) request.getProxy(false);
			return proxy;
		} catch (TooManyHopsException e) {
			// Can't happen since we set the flag false and not proxy here.
			throw new IllegalStateException("Failed to get proxy" + e);
		}
	}

	/**
	 * Creates and sends the terminating SUBSCRIBE or NOTIFY
	 * of a subscription.
	 * @param key
	 * @param isNotify
	 */
	private void createTerminateRequestForSubscription(
			SubscriptionUsage.Key key, boolean isNotify) {
		Address notifySender;
		Address notifierParty;
		// For a subscriber key, the NOTIFY sender is the down party and the notifier is the up
		// party. Otherwise the roles swap.
		if (key.isSubscriber()) {
			notifySender = proxyDownParty;
			notifierParty = proxyUpParty;
		} else {
			notifySender = proxyUpParty;
			notifierParty = proxyDownParty;
		}
		
		// When both sides are terminated, only the SUBSCRIBE with expires 0 is sent and the final
		// NOTIFY is skipped.
		if(isNotify && terminateInUASSide && terminateInUACSide) {
			return;
		}
		SipServletRequestImpl request = null;
		if (isNotify) {
			request = (SipServletRequestImpl)createRequest("NOTIFY", notifierParty, notifySender);
		} else {
			request = (SipServletRequestImpl)createRequest("SUBSCRIBE", notifySender, notifierParty);
		}

		// if request can't be completed, don't send it
		if(!canCompleteRequest(request)) {
			return;
		}

		 SipSessionImpl.populateTerminationHeaders(request, isNotify, key);
		if (DEBUG.isEnabled())
			request.trace();
		boolean isSent = sendDlgTerminateOutgoingMsg(request);
		
		if(!isSent) {
			sipSession.handleIOException(request);
		}
	}
	
	/**
	 * If both sides are terminated, any request may complete. An initial request needs the UAS
	 * side. Otherwise the request's dialog must be the one being terminated: the upstream dialog
	 * for the UAS side, the downstream dialog for the UAC side. With neither flag set, this
	 * returns false.
	 */
	private boolean canCompleteRequest(SipServletRequestImpl req) {
		if(terminateInUASSide && terminateInUACSide) {
			return true;
		}
		
		if(req.isInitial()) {
			return terminateInUASSide;
		}
		
		String upstreamDialog = this.sipSession.getUpstreamDialogId();
		String downstreamDialog = this.sipSession.getDownstreamDialogId();
		if(DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("session upstreamDialog = " + upstreamDialog);
			com.bea.wcp.sip.util.Debug.say("session downstreamDialog = " + downstreamDialog);
		}
		String dialogId = req.getDialogId(true);
		if(DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("request dialogID = " + dialogId);
		}

		if(terminateInUASSide && !terminateInUACSide
				&& dialogId.equals(upstreamDialog)) {
		    if(DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("dialogId equal to  session upstreamDialog");
			}
			return true;
		}

		if(!terminateInUASSide && terminateInUACSide
				&& dialogId.equals(downstreamDialog)) {
			if(DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("dialogId equal to session downstreamDialog");
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param request
	 * @param sc
	 */
	private void createResponseInvokeListener(SipServletRequestImpl request,
			int sc) {
		sipSession.createResponseInvokeListener(request, sc);
	}
	
	/**
	 *  Send out the message to terminate the SIP dialog.
	 *  @param request
	 */
	private boolean sendDlgTerminateOutgoingMsg(SipServletRequestImpl request) {
		// The listener fires before the send, so it sees the request even when sending then fails.
		sipSession.fireDialogTerminateListener(request);
		
		/**
		 * Send the message on the flow tracked for the
		 * dialog side it belongs to.
		 */
		String flowToken = null;
		String dialogId = request.getDialogId(true);
		// A request in the upstream dialog goes toward the downstream UA, so it uses the
		// downstream flow, and the reverse holds for the other dialog. If the dialog id matches
		// neither, the token stays null.
		if (dialogId.equals(this.sipSession.getUpstreamDialogId())) {
			flowToken = this.getDownStreamFlowToken();
		} 
		else if (dialogId.equals(this.sipSession.getDownstreamDialogId())) {
			flowToken = this.getUpStreamFlowToken();
		}
		FlowBinder flow = FlowManager.getInstance().lookupFlowBinder(flowToken);
		
		try {
			request.send(new ProxyExtensionTU(this), flow);
		} catch (IOException ioex) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("Got IOException when sending message to terminate dialog, "
								+ ioex.getMessage());
			}
			// Only SUBSCRIBE, NOTIFY and BYE report a failed send. For any other method the
			// IOException is logged and the method still returns true.
			if (request.isSubscribe() || request.isNotify()) {
				return false;
			} else if (request.isBye()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Create a request within the call leg specified by 'from' and 'to'.
	 * @param method
	 * @param fromAddr
	 * @param toAddr
	 * @return
	 */
	private SipServletRequest createRequest(String method, Address fromAddr,
			Address toAddr) {
		if (DEBUG.isEnabled())
			com.bea.wcp.sip.util.Debug.say("creating request: method=[" + method + "]," //$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$
					+ "session=[" + this.sipSession.getId() + "]"); //$NON-NLS-1$ //$NON-NLS-2$

		// if the SipSession is in TERMINATED state,
		// then throw an IllegalStateException
		if (sipSession.getState() == SipSession.State.TERMINATED) {
			throw new IllegalStateException(
					"Could not create request when session is in TERMINATED state!"); //$NON-NLS-1$
		}
		if ("CANCEL".equalsIgnoreCase(method) || "ACK".equalsIgnoreCase(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException("Invalid request method: [" + method + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		SipServletRequestImpl createdReq = null;
		synchronized (this.sipSession) {
			// Returns null if either party is unknown. The CSeq is filled in later by
			// modifyRequestCreatedByProxy.
			if (fromAddr != null && toAddr != null) {
				createdReq = createRequest(method, 0, fromAddr, toAddr, 
						null);
			}
		}
		return createdReq;
	}

	protected SipServletRequestImpl createRequest(String method,
			long cseq, Address from, Address to, InviteClientTransaction inv200ClientTxn) {

		assert inv200ClientTxn == null || "ACK".equalsIgnoreCase(method); //$NON-NLS-1$

		// create a new request
		SipServletRequestImpl req = new SipServletRequestImpl(
				this.sipSession, method, from, to, inv200ClientTxn); 

		req.setHeaderField(HeaderType.CALL_ID, this.sipSession.getCallId());

		if (cseq > 0) {
			req.setHeaderField(HeaderType.CSEQ, new HeaderCSeq(cseq, method));
		}

		// default Max-Forwards
		req.setHeaderField(HeaderType.MAX_FORWARDS, Integer.valueOf(70));

		req = modifyRequestCreatedByProxy(req);
		if (DEBUG.isEnabled())
			com.bea.wcp.sip.util.Debug.say("created request " + req.summary()); //$NON-NLS-1$

		return req;
	}

	private SipServletRequestImpl modifyRequestCreatedByProxy(
			SipServletRequestImpl req) {
		long cseq = 0;
		HeaderField proxyRouteSet = null;
		String dialogId = req.getDialogId(true);
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say(" request dialogId is " + dialogId);
			com.bea.wcp.sip.util.Debug.say(" sipSession upstreamDialog " + sipSession.getUpstreamDialogId());
		}

		// upstream Dialog Id
		if (dialogId.equals(sipSession.getUpstreamDialogId())) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say(" create/send request in UAS side");
			}
			if (!req.isAck() && !req.isCancel()) {
				cseq = increaseAndGetProxyDownCSeq();
			}

			if (proxyDownRouteSet != null) {
				proxyRouteSet = proxyDownRouteSet;
			}

			if (proxyDownTarget != null) {
				// Cloned so that later changes to the Request-URI do not alter the stored target.
				req.setRequestURI(proxyDownTarget.clone());
			}

			// proxyUpTarget as contact of request in UAS side.
			if (proxyUpTarget != null) {
				req.setContact(new AddressImpl(proxyUpTarget));
			}
		} 
		//down stream dialogID
		else if (dialogId.equals(sipSession.getDownstreamDialogId())) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say(" create/send request in UAC side");
			}
			if (!req.isAck() && !req.isCancel()) {
				cseq = increaseAndGetProxyUpCSeq();
			}

			if (proxyUpTarget != null) {
				req.setRequestURI(proxyUpTarget.clone());
			}

			if (proxyUpRouteSet != null) {
				proxyRouteSet = proxyUpRouteSet;
			}

			// proxyDownTarget as contact of request in UAC side.
			if (proxyDownTarget != null) {
				req.setContact(new AddressImpl(proxyDownTarget));
			}
		}

		if (proxyRouteSet != null) {
			req.setRoute(proxyRouteSet);
		}

		// This overrides any CSeq set by the caller. When the dialog id matches neither side, cseq
		// is still 0 here.
		if (!req.isAck() && !req.isCancel()) {
			// CSeq MUST BE overriden.
			req.setHeaderField(HeaderType.CSEQ, new HeaderCSeq(cseq, req
					.getMethod()));
		}
		return req;
	}

	/**
	 *  This method is called inside SipSessionProxyExtensionImpl.
	 * @param res
	 */
	protected boolean shouldTerminatePxDialog(SipServletResponseImpl res) {
		// A response that destroys the dialog ends it at once. For INVITE, each side is done when
		// it was asked to terminate and its BYE was sent and answered, or when it was never asked
		// and sent nothing. In the early state the UAS side alone suffices. Any remaining
		// subscription keeps the session alive.
		if (SipSessionImpl.isDestroyDialogFailure(res.getStatus())) {
			return true;
		}

		boolean isByeInUacOK = false;
		boolean isByeInUasOK = false;
		if (this.sipSession.isInviteBaseMethod()) {
			//If BYE has been sent first, then response to the BYE received
			if ((terminateInUACSide && byeInUACSide && this.byeInUACResponded) 
					|| (!terminateInUACSide && !byeInUACSide && !byeInUACResponded)) {
				isByeInUacOK = true;
			}
			
			//If BYE has been sent first, then response to the BYE received
			if ((terminateInUASSide && byeInUASSide && byeInUASResponded)
					|| (!terminateInUASSide && !byeInUASSide && !byeInUASResponded)) {
				isByeInUasOK = true;
			}
			
			if (isByeInUacOK && isByeInUasOK
					&& this.sipSession.getSubscriptions().isEmpty()) {
				return true;
			}
			
			// early state
			if (this.sipSession.getIntState() == 1 &&
					isByeInUasOK && this.sipSession.getSubscriptions().isEmpty()) {
				return true;
			}
			
			if (this.sipSession.isPendingTerminate() && this.sipSession.getSubscriptions().isEmpty()) {
				return true;
			}
			return false;
		} else {
			return this.sipSession.getSubscriptions().isEmpty();
		}
	}

	Address getProxyDownParty() {
		return proxyDownParty;
	}

	HeaderField getProxyUpRouteSet() {
		return proxyUpRouteSet;
	}

	HeaderField getProxyDownRouteSet() {
		return proxyDownRouteSet;
	}

	void setProxyUpCSeq(long cseq) {
		this.proxyUpCSeq = cseq;
	}

	void setProxyDownCSeq(long cseq) {
		this.proxyDownCSeq = cseq;
	}
	
	public void setProxyInviteCtxKey(String key) {
		this.proxyInviteCtxKey = key;
	}
	
	void setProxyUpRouteSet(HeaderField routeSet) {
		this.proxyUpRouteSet = routeSet;
	}

	void setProxyDownRouteSet(HeaderField routeSet) {
		this.proxyDownRouteSet = routeSet;
	}

	void setProxyUpParty(Address upParty) {
		this.proxyUpParty = upParty;
	}

	void setProxyDownParty(Address downParty) {
		this.proxyDownParty = downParty;
	}

	void setProxyUpTarget(URI upTarget) {
		this.proxyUpTarget = upTarget;
	}

	void setProxyDownTarget(URI downTarget) {
		this.proxyDownTarget = downTarget;
	}

	URI getProxyDownTarget() {
		return proxyDownTarget;
	}

	protected Address getProxyUpParty() {
		return proxyUpParty;
	}

	protected URI getProxyUpTarget() {
		return proxyUpTarget;
	}

	protected long increaseAndGetProxyUpCSeq() {
		// -1 marks a counter that has not been set. It yields CSeq 1 and leaves the field
		// unchanged. The constructor starts the up counter at 0, so its first value is 1.
		if(proxyUpCSeq == -1) {
			return 1;
		}
		return ++proxyUpCSeq;
	}

	protected long increaseAndGetProxyDownCSeq() {
		if(proxyDownCSeq == -1) {
			return 1;
		}
		return ++proxyDownCSeq;
	}

	protected long getProxyUpCSeq() {
		return this.proxyUpCSeq;
	}
	
	protected long getProxyDownCSeq() {
		return this.proxyDownCSeq;
	}


	/**
	 * Set the ACK which will be proxied while the dialog
	 * termination is processed.
	 *
	 * @param request
	 */
	public void setToBeProxiedAck(SipServletRequestImpl request) {
		toBeProxiedAck = request;	
	}
	
	public String getProxyInviteCtxKey() {
		return this.proxyInviteCtxKey;
	}
	
	public void setInvite200TxnOnProxy(long cSeq, ServerTransaction txn) {
		if(txn != null) {
			invite200STxnsOnProxy.put(Long.valueOf(cSeq),txn);
		} else {
			invite200STxnsOnProxy.remove(cSeq);
		}
	}
	
	public ServerTransaction getInvite200TxnOnProxy(long cSeq) {
		return invite200STxnsOnProxy.get(cSeq);
	}

	/**
	 * Any state of 4 or higher counts as completed.
	 */
	private static boolean transactionCompleted(final Transaction txn) {
		// 4 is the terminated transaction state
		return txn.getState() >= 4;
	}
	
	public final void setDownStreamFlowToken(String token) {
		this.downStreamFlowToken = token;
	}
	
	public final String getDownStreamFlowToken() {
		return this.downStreamFlowToken;
	}
	
	public final void setUpStreamFlowToken(String token) {
		this.upStreamFlowToken = token;
	}
	
	public final String getUpStreamFlowToken() {
		return this.upStreamFlowToken;
	}

	static class ProxyExtensionTU extends UaCore {
		private SipSessionProxyExtensionImpl proxyExtImpl;

		public ProxyExtensionTU() {
		}

		public ProxyExtensionTU(SipSessionProxyExtensionImpl proxyExt) {
			this.proxyExtImpl = proxyExt;
		}

		@Override
		public void receiveProvisionalResponse(ClientTransaction txn,
				SipServletResponseImpl res) {
			// Provisional responses to termination requests need no handling.
			return;
		}

		@Override
		public void receiveFinalResponse(ClientTransaction txn,
				SipServletResponseImpl res) {
			if (DEBUG.isEnabled()) {
				com.bea.wcp.sip.util.Debug.say("ProxyExtensionTU Received response " + res.summary()); //$NON-NLS-1$
			}

			if (this.proxyExtImpl.sipSession.isProxiedDialogTerminationInitiated()) {
				// Fire the dialog terminate listener on reception of the
				// final response on a request sent to terminate the dialog.

				this.proxyExtImpl.sipSession.fireDialogTerminateListener(res);
			}

			// If the response is for a subscribe or notify,
			// update the subscription usage and drop it once terminated.

			int sc = res.getStatus();

			SipServletRequestImpl req = (SipServletRequestImpl) res.getRequest();
			SipSessionImpl session = (SipSessionImpl)res.getSessionImpl();
			if (res.isSubscribe()) {
				SubscriptionUsage.Key key = SubscriptionUsage.buildKey(
						this.proxyExtImpl.sipSession, req); // passing this.proxyExtImpl.sipSession instead of
											// session, since when proxy
											// extension is removed,
											// the session in the dialog
											// may null
				SubscriptionUsage usage = session
						.getSubscriptionUsage(key);
				if (usage != null) {
					usage.onReceiveSubscribeResponse(res);
					if (usage.isTerminated()) {
						session.removeSubscription(key);
					}
				}

			} else if (res.isNotify()) {
				SubscriptionUsage.Key key = SubscriptionUsage.buildKey(
						this.proxyExtImpl.sipSession, req); // passing this.proxyExtImpl.sipSession instead of
											// session, since when proxy
											// extension is removed,
											// the session in the dialog
											// may null
				SubscriptionUsage usage = session
						.getSubscriptionUsage(key);
				if (usage != null) {
					usage.onReceiveNotifyResponse(res);
					if (usage.isTerminated()) {
						session.removeSubscription(key);
					}
				}
			} else if(res.isBye())  {
				// A failure that destroys the usage counts as a response on both sides. Otherwise
				// the dialog id picks the side, and any id other than the upstream one counts as
				// the UAC side.
				if(SipSessionImpl.isDestroyUsageFailure(sc)) {
					this.proxyExtImpl.byeInUASResponded = true;
					this.proxyExtImpl.byeInUACResponded = true;
				} else {
					String dialogId = res.getDialogId(true);
					if(dialogId.equals(session.getUpstreamDialogId())) {
						this.proxyExtImpl.byeInUASResponded = true;
					} else {
						this.proxyExtImpl.byeInUACResponded = true;
					}
				}
			}

			// Either the session is finished, or termination runs again, since this response may
			// have unblocked a waiting step.
			if (this.proxyExtImpl.shouldTerminatePxDialog(res)) {
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("proxy sipsession [" + this.proxyExtImpl.sipSession.getId()
							+ "] should be terminated");
				}
				this.proxyExtImpl.sipSession.terminateUselessSession();
			}
			else {
				// Try to terminate the dialog using pending dangling reqests.
				this.proxyExtImpl.terminatePxDialogInternal();
			}
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(this.proxyExtImpl);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			super.readExternal(in);
			this.proxyExtImpl = (SipSessionProxyExtensionImpl) in.readObject();
		}
	}

}
