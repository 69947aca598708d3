/*
 * Drives the client side of an INVITE transaction as an integer state machine. startTransaction
 * sends the request and arms Timer B, plus Timer A on unreliable transports;
 * handleReceivedResponse moves the state on each response and passes it upward; the timer
 * callbacks retransmit, time out or terminate. Per-branch data lives in BranchExtensionFields,
 * keyed by the response To tag, so forked 2xx responses, their ACKs and RSeq ordering of reliable
 * provisionals are tracked separately. A CANCEL is held until a provisional arrives, then sent
 * through its own ClientTransaction guarded by Timer F. writeExternal and readExternal must handle
 * fields in the same order.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.i18n.TransactionLogger;
import com.bea.wcp.sip.security.internal.PAssertedIdentityHelper;
import com.bea.wcp.sip.util.IDUtils;
import com.bea.wcp.sip.util.SerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;

import weblogic.utils.Debug;

/**
 * models ICT.
 */
public class InviteClientTransaction extends ClientTransaction  {
  /**
   * if debug is enabled, us it
   */
  private static final boolean DEBUG = Debug.getCategory("wlss.Transaction").isEnabled();
  private static final boolean timerDebug = Debug.getCategory("wlss.Timer").isEnabled();

  /**
   * Read once at class load and false unless the property says true. When true, a retransmitted
   * 2xx that is not answered by resending a stored ACK is forwarded upward even in the UA core
   * (see the state-6 branch of handleReceivedResponse).
   */
  private static final boolean DELIVER_INVITE2xx_RETRANSMIT =
    Boolean.valueOf(System.getProperty("wlss.deliverInvite2xxReTransmit", "false")).booleanValue();

  /**
   * Prefix of the To tag put on the locally built 408 when Timer B fires, if
   * ENABLE_408_TO_TAG_OnTimerB_Timeout is on.
   */
  private static final String PSEUDO_408_PREFIX = "proxy408-";

  /**
   * Boolean.valueOf returns false for a missing property, so the tag is added only when the
   * property is set to "true".
   */
  private static final boolean ENABLE_408_TO_TAG_OnTimerB_Timeout =
    Boolean.valueOf(System.getProperty("wlss.enable408ToTagOnTimerBTimeout")).booleanValue();

  /**
   * Every timer id uses -1 for "not scheduled"; each set, cancel and timeout method resets it to
   * -1 so a stale id is never cancelled twice.
   */
  private int timerAId = -1;
  /**
   * Exponent for Timer A backoff; incremented before each retransmission and never reset.
   */
  private long timerACount;//number of re-transmit

  private int timerBId = -1;

  private int timerDId = -1;

  private int timerFId = -1;

  private int timerMId = -1;

  /**
   * A CANCEL asked for before any provisional response; handleReceivedResponse sends it once the
   * state moves to 3.
   */
  private SipServletRequestImpl pendingCancel;

  /**
   * Separate transaction carrying the CANCEL; terminated together with this one.
   */
  private ClientTransaction cancelTxn;

  /**
   * Created lazily; these transactions are notified and the list cleared when this one reaches
   * state 4 or higher.
   */
  private ArrayList earlyDialogClientTransactions;

  /**
   * Per-branch data keyed by the To tag of responses, so each forked branch keeps its own 2xx, ACK
   * and RSeq ordering; a null tag is a valid HashMap key and groups untagged responses.
   */
  private Map<String, BranchExtensionFields> fieldsMapByTag;

   /**
    * constructor.
    * @param destURI SipURI
    * @param altURIs list of optional alternative SipURIs
    * @param cs CallState
    * @param request request
    * @param ctu client transaction user
    */
   public InviteClientTransaction(SipURI destURI, List<SipURI> altURIs, CallState cs, SipServletRequestImpl request, ClientTransactionUser ctu) {
     super(destURI, altURIs, cs, request, ctu);
     // Sized for the usual single branch. Only this constructor and readExternal create the map,
     // and every getExtFields call needs it non-null.
     fieldsMapByTag = new HashMap<String, BranchExtensionFields>(1);
   }

  /**
   * empty constructor.
   */
  public InviteClientTransaction() {
  }

  public InviteClientTransaction(String key) {
    super(key);
  }

  //--- Public Method ----------------------------------------------------------------------

  /**
   * start transaction.
   * @throws IOException transport failed
   */
  @Override
  public void startTransaction(FlowBinder flow) throws IOException {
    // The request is sent first and the timers armed after it, so a send failure leaves no timer
    // running.
    SipServletRequestImpl request = getRequest();

    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("start: " + request.summary());
    }

    try {
      // State 1 is the only state in which the first response is accepted, Timer A retransmits and
      // Timer B raises a 408, so it must be set before the request goes out.
      setState(1);
      sendRequest(request, flow);

      //fire timerB
      setTimerB(TimerB);

      //fire timerA only for UDP
      if (!isReliableTransport()){
        // Reliable transports retransmit by themselves, so only Timer B guards them.
        setTimerA(T1);
      }
    } catch (IOException e) {
      if (DEBUG) {
         com.bea.wcp.sip.util.Debug.say("Encounter " + e + "when sending " + request.summary());
      }

      // Cancels timers and removes this transaction from the CallState before the caller sees the
      // exception.
      terminated();
      //rethrow exception
      throw e;
    }
  }

  /**
   * A CANCEL is stored, dropped or sent depending on how far the INVITE has progressed; only a
   * state above 2 and below 4 (state 3) actually sends it.
   */
  public void sendCancel(SipServletRequestImpl cancel) {
    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("Client Transaction ["+toString()+"] send cancel: "+cancel);
    }
    if (!isInvite()) {
      TransactionLogger.logIllegalCancelInNonInviteRequest();
      return;
    }

    // No provisional response has arrived yet; the CANCEL is kept and replayed from
    // handleReceivedResponse when state 3 is entered.
    if (getState() <= 2) {
      TransactionLogger.logIllegalCancelBeforeProvisionalRequest();
      // remember the cancel, send it when receiving a provisional response.
      pendingCancel = cancel;
      return;
    }

    // A final response already arrived, so there is nothing left to cancel.
    if (getState() >= 4) {
      TransactionLogger.logCancelComplete();
      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("Not sending cancel since the Transaction is already in COMPLETED state");
      }

      return;
    }

    try {
      Connection connection = getConnection();
      // Without a connection the CANCEL is logged and dropped, and Timer F is not started.
      if (connection == null) {
        TransactionLogger.logCancelError();
        return;
      }

      cancel.setConnection(connection);
      getTransactionManager().countOutgoing(cancel);
      //start timer F
      setTimerF(TimerF);

      // start cancel client transaction
      cancelTxn =
        new ClientTransaction(getCallState(),
                              getDestURI(),
                              getKey(),
                              cancel,
                              getUser());
      // The CANCEL transaction reuses this transaction's key and destination; a null flow lets it
      // pick its own path.
      cancelTxn.startTransaction(null);
    } catch (IOException e) {
      TransactionLogger.logStartTxnCancelError(e);
    }
  }

   public SipServletResponseImpl removeUncommitted100rel(SipServletResponseImpl res){
    // Reliable provisionals are indexed by RSeq within their branch; the removed response is
    // returned, or null when the tag or RSeq is unknown.
    BranchExtensionFields extFields = getExtFields(res.getTo().getParameter("tag"), false);
    if (extFields!= null && extFields.uncommitted100relList != null) {
      return extFields.uncommitted100relList.remove(res.getRSeq());
    }
    return null;
  }


  public SipServletResponseImpl getUnacknowledged2xx(String tag){
    BranchExtensionFields extFields = getExtFields(tag, false);
    if (extFields != null) {
      return extFields.unacknowledged2xx;
    }

    return null;
  }

   @Override
   public List<SipServletMessage> getPendingMessages(String tag) {
     // Collects what the application still has to act on for one branch: every reliable
     // provisional not yet removed, in RSeq order, then the unacknowledged 2xx.
     List <SipServletMessage>resultList = new ArrayList<SipServletMessage>(2);

     BranchExtensionFields extFields = getExtFields(tag, false);
     if (extFields != null) {
       if (extFields.uncommitted100relList != null) {
       resultList.addAll(extFields.uncommitted100relList.values());
      }

      if (extFields.unacknowledged2xx != null) {
            // For a JSR116 application the 2xx is listed even when committed; otherwise only while
            // uncommitted.
            if(extFields.unacknowledged2xx.isJsr116Application()){
            	resultList.add(extFields.unacknowledged2xx);              
            } else
            if (!extFields.unacknowledged2xx.isCommitted()) {
               resultList.add(extFields.unacknowledged2xx);
            }
      }
     }
     return resultList;
  }

  public boolean canInitiateCancel(){
    // True only while no final response has arrived and no CANCEL has been sent or queued, so at
    // most one CANCEL is ever issued.
    return getState() < 4 && cancelTxn == null && pendingCancel == null;
  }

  public Collection<SipServletResponseImpl> getUnacknowledgedProvisionalResponses(String tag) {
    BranchExtensionFields extFields = getExtFields(tag, false);
    List<SipServletResponseImpl> respList = new ArrayList<SipServletResponseImpl>();
    if (extFields != null && extFields.uncommitted100relList != null) {
      respList.addAll(extFields.uncommitted100relList.values());
    }

    return respList;
  }

  public void setSentAck(SipServletRequestImpl sentAck, Connection connection){
    // ACKs for 2xx are built outside the transaction and recorded here; state 6 is the state
    // entered on a 2xx.
    assert getState() == 6;
    // The call state is marked for persistence because the stored ACK is needed to answer 2xx
    // retransmissions.
    getCallState().setPersist(true);

    BranchExtensionFields extFields = getExtFields(sentAck.getTo().getParameter("tag"), false);
    assert extFields != null;
    
    // Clearing the 2xx and storing the ACK keeps is2xxReceived true, so later retransmissions of
    // this 2xx get the ACK resent by reSndAck.
    extFields.unacknowledged2xx = null;
    extFields.sentAck = sentAck;
    extFields.sentAckConnection = connection;
  }

  @Override
  public void cleanPendingTransaction(){
    // a Client Transaction needs a cancel in order to clean up:
    // App initiated an Invite but did not receive a final response.
    if (canInitiateCancel()) {
      // With a valid session the INVITE is cancelled so the far end is told; with no usable
      // session the transaction is just terminated.
      SipSessionImpl session = getSipSession();
      if (session != null && session.isValid()) {
        if (DEBUG) {
          com.bea.wcp.sip.util.Debug.say("Clean-up cancels transaction ["+getKey()+"]"+getStateName());
        }
        sendCancel((SipServletRequestImpl)getRequest().createCancel());
      } else {
        if (DEBUG) {
          com.bea.wcp.sip.util.Debug.say("Clean-up terminates transaction ["+getKey()+"]"+getStateName());
        }
        terminated();
      }
    } else {
      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("Clean-up takes no action for transaction ["+getKey()+"]");
      }
    }
  }

  /**
   * Add an early dialog client transaction
   * @param clientTransaction
   */
  public void addEarlyDialogClientTransaction(ClientTransaction clientTransaction) {
    // Registers a transaction on the same early dialog so it can be finished when this INVITE gets
    // a final response.
    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("Added early dialog ClientTransaction " + clientTransaction + " to " + this);
    }
    if (earlyDialogClientTransactions == null) {
      earlyDialogClientTransactions = new ArrayList();
    }
    earlyDialogClientTransactions.add(clientTransaction);
  }

  @Override
   public boolean isOngoingTransaction() {
     // isAccepted also keeps the transaction counted as ongoing while a 2xx still awaits its ACK.
     if (super.isOngoingTransaction()) {
       return true;
     }

     //ICT has not sent an ACK yet - this is waiting for delivery of a resent 2xx response to the remote party.
     if (isAccepted()) {
       return true;
     }
     
     return false;
   }

  //--- Protected Method ----------------------------------------------------------------------

  @Override
  protected synchronized void handleReceivedResponse(SipServletResponseImpl res) {
    // Synchronized so a response and a timer callback cannot change state at the same time. States
    // 1 and 3 accept provisionals and finals; 4 only re-ACKs final retransmissions; 6 only handles
    // 2xx; any other state drops the response.
    switch(getState()) {
    case 1:
      //cancel timerB
      cancelTimerB();
      if (res.getStatus() < 200) {
        // The state must be 3 before the pending CANCEL is replayed, otherwise sendCancel would
        // store it again instead of sending it.
        setState(3);

        //also, send a CANCEL if one is pending:
        if (pendingCancel != null) {

          try {
            TransactionLogger.logIllegalCancelBeforeProvisionalRequest();
            sendCancel(pendingCancel);
          } finally {
            // Cleared in finally so a failing send cannot leave the CANCEL queued for a second
            // attempt.
            pendingCancel = null;
          }
        }

        // 100 Trying is never handled as reliable; only 101-199 carrying Require 100rel go through
        // RSeq ordering.
        if (res.getStatus() > 100 && res.containsRequire100rel()) {
          // Need to record the Require:100Rel header, so that when we send a PRACK,
          // later, we are able to add a reference to this response.
          receive100relResponse(res);
        } else {
          forwardProvisionalResponse(res);
        }

      } else if (200 <= res.getStatus() && res.getStatus() < 300) {
        // The 2xx is not ACKed here; it stays unacknowledged until setSentAck records the ACK
        // built above.
        getExtFields(res).unacknowledged2xx = res;

        setState(6);

        forwardFinalResponse(res);

        //start timer M
        setTimerM(TimerM);

      } else {
        // Failure responses (300 and up) are ACKed by the transaction itself, then Timer D absorbs
        // retransmissions.
        setState(4);

        //send an ACK
        sendAck(res);

        forwardFinalResponse(res);

        setTimerD();
      }
      break;

    case 3:
      if (res.getStatus() < 200) {
      if (res.getStatus() > 100 && res.containsRequire100rel()) {
          // Need to record the Require:100Rel header, so that when we send a PRACK,
          // later, we are able to add a reference to this response.
          receive100relResponse(res);
      } else {
          forwardProvisionalResponse(res);
      }
      } else if (200 <= res.getStatus() && res.getStatus() < 300) {
        getExtFields(res).unacknowledged2xx = res;

        //cancel timer F for cancel
        cancelTimerF();

        setState(6);

        forwardFinalResponse(res);

        //start timer M
        setTimerM(TimerM);
      } else {
        setState(4);

        //cancel timer F
        cancelTimerF();

        //send an ACK
        sendAck(res);

        forwardFinalResponse(res);

        setTimerD();
      }
      break;

    case 4:
      if (res.getStatus() < 300) {
        // Provisionals and 2xx that arrive after a failure response are ignored.
        return;
      }

      // A retransmitted failure response gets a freshly built ACK each time.
      sendAck(res);

      break;

    case 6:
      // Non-2xx responses in state 6 fall through to break and are dropped.
      if (res.getStatus() >= 200 && res.getStatus() < 300) {
        BranchExtensionFields extFields = getExtFields(res);
        // A known branch with a 2xx already seen means this is a retransmission. In the UA core
        // with an ACK already sent, the stored ACK is resent; outside the UA core, or with the
        // property on, the response is forwarded; otherwise it is dropped.
        if (extFields.is2xxReceived()) {
          res.setRetransmitted(true);

          if (extFields.sentAck != null && isUACore()) {
            reSndAck(extFields);
           } else if (DELIVER_INVITE2xx_RETRANSMIT || !isUACore()) {
             // proxy code will forward 200 if we deliver it
             forwardFinalResponse(res);
             return;
           }
        } else {
          // A 2xx with a new To tag is a new forked branch and is stored and delivered like the
          // first one.
          extFields.unacknowledged2xx = res;

          // notify client on new 200
          forwardFinalResponse(res);
        }
      }
      break;

    default:
      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("Illegal State : State=[" + getStateName()+"]");
      }
     return;
    }
  }

  @Override
  protected void setState(int state) {
    // Early-dialog transactions are notified before this state changes.
    handleEarlyDialogClientTransactions(state);
    super.setState(state);
  }

  @Override
  protected void terminated() {
     if (DEBUG) {
         com.bea.wcp.sip.util.Debug.say("terminated invite txn: " + getKey());
      }

    // State 7 is set first so timer callbacks that check the state do nothing. Timer D is not
    // cancelled here, but timeoutTimerD acts only in state 4.
    setState(7);
    if (cancelTxn != null) {
      cancelTxn.terminated();
    }

    //cancel timerB
    cancelTimerB();
    cancelTimerF();
    // Removing from the CallState last keeps the transaction reachable until every timer has been
    // cancelled.
    cancelTimerM();

    getCallState().removeClientTransaction(this);
  }

  /**
   * timeout.
   * @param id time id
   */
  @Override
  protected void timeout(int id) {
    try {
      // Ids match the Task ids scheduled by the set methods: 0 Timer A, 1 B, 3 D, 5 F, 15 M;
      // unknown ids are ignored.
      switch(id) {
      case 0:
        timeoutTimerA();
        break;

      case 1:
        timeoutTimerB();
        break;

      case 3:
        timeoutTimerD();
        break;
      case 5:
        timeoutTimerF();
        break;

      case 15:
        timeoutTimerM();
        break;

      default :
      }
    } catch (Exception e) {
      // Failures are logged so one failing timer task does not escape the timer thread.
      TransactionLogger.logClientTimerTaskFailed(e);
    }
  }

  ClientTransaction getCancelTransaction() {
    return cancelTxn;
  }

  //--- Private Method ----------------------------------------------------------------------

 private void handleEarlyDialogClientTransactions(int state){
    // Only a final-response state triggers the handling, and only transactions still in state 2 or
    // 3 are told. The list is then cleared so each is told once.
    if (state >= 4) {

      //take care of early dialog client transactions associated with this
      //client transaction.

      if (earlyDialogClientTransactions == null) {
        return;
      }

      Iterator it = earlyDialogClientTransactions.iterator();
      while (it.hasNext()) {
        ClientTransaction earlyDialogClientTransaction  = (ClientTransaction)it.next();
        if (earlyDialogClientTransaction.getState() == 2 ||
            earlyDialogClientTransaction.getState() == 3) {
          earlyDialogClientTransaction.handleEarlyDialogClientTransaction(state);
        }
      }

      earlyDialogClientTransactions.clear();
    }
  }

  private BranchExtensionFields getExtFields(SipServletResponseImpl res) {
    // Creates the branch entry on first use, so every response carrying a new To tag opens a new
    // branch.
    return getExtFields(res.getTo().getParameter("tag"), true);
  }

  private BranchExtensionFields getExtFields(String tag, boolean created) {
    BranchExtensionFields fields = fieldsMapByTag.get(tag);
    // With created false an unknown tag returns null, which every caller of that form checks.
    if (fields == null && created) {
      fields = new BranchExtensionFields();
      fieldsMapByTag.put(tag, fields);
    }

    return fields;
  }

  private void sendAck(SipServletResponseImpl res) {
    // Forged responses produce no ACK.
    if (res.isForgedResponse()) {
      return;
    }

    // The To address is cloned so adding the response tag below does not change the original
    // request's To header.
    SipServletRequestImpl ack =
      new SipServletRequestImpl(getRequest(),
                                getRequest().getFrom(),
                                (Address)getRequest().getTo().clone(),
                                "ACK");
    // An initial INVITE has no To tag; the ACK takes the tag of the response being acknowledged so
    // it matches that branch.
    if (ack.getTo().getParameter("tag") == null) {
      String tag = res.getTo().getParameter("tag");
      if (tag != null) {
        ack.getTo().setParameter("tag", tag);
      }
    }

    try {
      getTransactionManager().countOutgoing(ack);
      getConnection().sendRequest(ack);

      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("sent ACK=[" + ack.summary()+"]");
      }
    } catch (IOException ioe) {
      TransactionLogger.logFailedAckRequest(ioe);
    }
  }

  private void reSndAck(BranchExtensionFields extFields) {
    // Resends the exact ACK stored by setSentAck on the connection it was first sent on, instead
    // of building a new one.
    assert extFields.sentAck != null;
    assert extFields.sentAckConnection !=null;

    try {
      getTransactionManager().countOutgoing(extFields.sentAck);
      extFields.sentAckConnection.sendRequest(extFields.sentAck);

      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("2XX Retransmission detected. Resent ACK=["+extFields.sentAck.summary()+"] Connection=["+extFields.sentAckConnection+"]");
      }
    } catch (IOException ioe) {
      TransactionLogger.logFailedAckRequest(ioe);
    }
  }

  private synchronized void setTimerA(long msec) {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("start Timer A, transaction key=[" + getKey() + "]");
    }

    // Rescheduling first cancels any running instance, so at most one Timer A task exists.
    if (timerAId != -1) {
      getCallState().cancelTimer(timerAId);
      timerAId = -1;
    }

    Task task = new Task(0);
    timerAId = getCallState().scheduleTimer(task, msec);
  }

  private synchronized void cancelTimerA() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("cancel Timer A, transaction key=[" + getKey() + "]");
    }

    if (timerAId != -1) {
      getCallState().cancelTimer(timerAId);
      timerAId = -1;
    }
  }

  private synchronized void timeoutTimerA() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("timeout Timer A, re-transmit, transaction key=[" + getKey() + "]");
    }

    // The id is cleared first because the fired task no longer needs cancelling.
    timerAId = -1;
    if (getState() == 1) {
      // re-transmit request and restart Timer A
      timerACount++;

      SipServletRequestImpl req = getRequest();
      // Privacy-related identity headers are filtered for this destination before the resend.
      PAssertedIdentityHelper.filterPPIHeader(req);
      Set paiHeaders = PAssertedIdentityHelper.filterPAIHeaders(req, getDestURI());
      try {
        getConnection().sendRequest(req);
      } catch (IOException ioe){
        TransactionLogger.logFailedToSendRequest(
          getConnection().getRemoteInetAddress().toString(),
          String.valueOf(getConnection().getRemotePort()),
          ioe);
      } finally {
        // Headers removed by filterPAIHeaders are added back to the stored request in finally, so
        // it keeps them for later retransmissions even if the send fails.
        if (paiHeaders != null) {
          for (Object paiHeader : paiHeaders) {
            req.addAddressHeader(HeaderType.P_ASSERTED_IDENTITY, (Address) paiHeader, false);
          }
        }
      }
      // The count is raised before this line, so delays run 2*T1, 4*T1, 8*T1 and so on after the
      // initial T1 from startTransaction, until a response or Timer B stops it.
      setTimerA((long)Math.pow(2, timerACount) * T1);
    } else {
      if (timerDebug) {
        com.bea.wcp.sip.util.Debug.say("Timeout timer A failed, state is not 'calling' but " + getStateName());
      }
    }
  }

  private synchronized void setTimerB(long msec) {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("start Timer B, transaction key=[" + getKey() + "]");
    }

    if (timerBId != -1) {
      getCallState().cancelTimer(timerBId);
      timerBId = -1;
    }

    Task task = new Task(1);
    timerBId = getCallState().scheduleTimer(task, msec);
  }

  private synchronized void cancelTimerB() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("cancel Timer B, transaction key=[" + getKey() + "]");
    }

    // Timer A is always stopped with Timer B, because retransmitting makes no sense once the
    // request is answered or timed out.
    cancelTimerA();

    if (timerBId != -1) {
      getCallState().cancelTimer(timerBId);
      timerBId = -1;
    }
  }

  private synchronized void timeoutTimerB() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("timeout Timer B, transaction key=[" + getKey() + "]");
    }

    cancelTimerA();

    timerBId = -1;
    // In any later state a response already arrived, and the timeout does nothing.
    if (getState() == 1) {
      // A local 408 is built from the request and delivered as if the far end had sent it, then
      // the transaction ends.
      SipServletResponse res = getRequest().createResponse(408);

      // a To tag is added to the locally generated 408 only when
      // the property "wlss.enable408ToTagOnTimerBTimeout" is set to "true"
      if (ENABLE_408_TO_TAG_OnTimerB_Timeout) {
        String tag = IDUtils.createTag(PSEUDO_408_PREFIX);
        res.getTo().setParameter("tag", tag);
      }


      if (timerDebug) {
        com.bea.wcp.sip.util.Debug.say("send timeout response : " + res.getMethod());
      }

      forwardFinalResponse((SipServletResponseImpl)res);



      terminated();
    }
  }

  private void setTimerD() {
    //for reliable transport, timer D is zero
    if (isReliableTransport()) {
      // A reliable transport sees no retransmissions, so the timer fires at once and termination
      // follows straight away.
      setTimerD(0L);
    } else {
      // Sixty-four times T1 on unreliable transports to absorb retransmitted failure responses.
      setTimerD(64L * T1);
    }
  }

  private synchronized void setTimerD(long msec) {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("start Timer D, transaction key=[" + getKey() + "]");
    }

    if (timerDId != -1) {
      // Timer D goes through the CallState clean-up task scheduler, not scheduleTimer like the
      // other timers.
      getCallState().cancelCleanUpTask(timerDId);
      timerDId = -1;
    }

    Task task = new Task(3);
    timerDId = getCallState().scheduleCleanUpTask(task, msec);
  }

  private synchronized void timeoutTimerD() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("timeout Timer D, transaction key=[" + getKey() + "]");
    }

    timerDId = -1;
    // Only a transaction still in state 4 is ended; if it was already terminated, nothing happens.
    if (getState() == 4) {
      terminated();
    }
  }

  private synchronized void setTimerF(long msec) {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("start Timer F, transaction key=[" + getKey() + "]");
    }

    if (timerFId != -1) {
      getCallState().cancelTimer(timerFId);
      timerFId = -1;
    }

    Task task = new Task(5);
    timerFId = getCallState().scheduleTimer(task, msec);
  }

  private synchronized void cancelTimerF() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("cancel Timer F, transaction key=[" + getKey() + "]");
    }

    if (timerFId != -1) {
      getCallState().cancelTimer(timerFId);
      timerFId = -1;
    }
  }

  private synchronized void timeoutTimerF() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("timeout Timer F, transaction key=[" + getKey() + "]");
    }

    // The transaction is marked failed whatever its state when the CANCEL wait runs out.
    setFailed();

    timerFId = -1;
    // States 2 and 3 mean no final response arrived after the CANCEL. A local 408, flagged as
    // incoming, is delivered upward, and the transaction is then terminated.
    if (getState() == 2 || getState() == 3) {
      SipServletResponse res = getRequest().createResponse(408);

      if (timerDebug) {
        com.bea.wcp.sip.util.Debug.say("timeout response : " + res.getMethod());
      }

      setState(7);
      ((SipServletResponseImpl)res).setIsIncoming(true);
      forwardFinalResponse(((SipServletResponseImpl)res));      

      terminated();
    }
  }

  private synchronized void setTimerM(long msec) {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("start Timer M, transaction key=[" + getKey() + "]");
    }

    if (timerMId != -1) {
      getCallState().cancelTimer(timerMId);
      timerMId = -1;
    }

    Task task = new Task(15);
    timerMId = getCallState().scheduleTimer(task, msec);
  }

  private synchronized void cancelTimerM() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("cancel Timer M, transaction key=[" + getKey() + "]");
    }

    if (timerMId != -1) {
      getCallState().cancelTimer(timerMId);
      timerMId = -1;
    }
  }

  private synchronized void timeoutTimerM() {
    if (timerDebug) {
      com.bea.wcp.sip.util.Debug.say("timeout Timer M, transaction key=[" + getKey() + "]");
    }

    timerMId = -1;
    // Ends the wait for further 2xx retransmissions or forked 2xx unconditionally.
    terminated();
  }

  private void process100relResponse(SipServletResponseImpl res, BranchExtensionFields extFields){

    // processedRseq is the highest RSeq passed upward in this branch. An RSeq equal to it is a
    // retransmission and a lower one is out of range; both are dropped.
    long respRseq = res.getRSeq();
    if (extFields.processedRseq >= respRseq) {

      //check retransmission
      if (DEBUG) {
        if (extFields.processedRseq == respRseq) {
          com.bea.wcp.sip.util.Debug.say("received retransmitted 100rel response");
        } else {
          com.bea.wcp.sip.util.Debug.say("RSeq is illegal, RSeq=["+respRseq +"]," +
                      "curr=["+extFields.processedRseq +"]");
        }
      }

      return;
    }

    // The next expected RSeq is forwarded. Example: processedRseq 5, RSeq 6 arrives, is forwarded,
    // processedRseq becomes 6, then a cached RSeq 7 follows at once.
    if (extFields.processedRseq == (respRseq - 1)) {
      extFields.processedRseq = respRseq;

      forwardProvisionalResponse(res);

      // process cached 100rel responses
      processCached100relResponses(extFields, respRseq);
    } else {
      //cache 100rel response
      if (DEBUG) {
        com.bea.wcp.sip.util.Debug.say("RSeq is cached; RSeq=["+respRseq +"],curr=["+extFields.processedRseq +"]");
      }

      if (extFields.cached100relList == null) {
        extFields.cached100relList = new TreeMap();
      }

      // A gap in RSeq keeps the response in the TreeMap until the missing ones arrive.
      extFields.cached100relList.put(respRseq, res);
    }
    
  }

  private void processCached100relResponses(BranchExtensionFields extFields, long respRseq) {
    // Called after each in-order forward to release cached responses that have become contiguous.
    if (extFields.cached100relList == null || extFields.cached100relList.isEmpty()) {
      return;
    }

    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("sending cached 100rel responses,RSeq=["+respRseq+"],"+
                  "curr=["+extFields.processedRseq+"],"+
                  "cached=["+extFields.cached100relList.size()+"]");
    }

    //process cached response

    Collection<SipServletResponseImpl> values = extFields.cached100relList.values();
    // The TreeMap yields cached responses in ascending RSeq, and processedRseq follows each one.
    // Forwarding stops at the first gap; later responses stay cached until it is filled.
    Iterator<SipServletResponseImpl> it = values.iterator();
    while (it.hasNext()) {
      SipServletResponseImpl cached = it.next();
      if (cached.getRSeq() != extFields.processedRseq + 1) {
        break;
      }
      extFields.processedRseq = cached.getRSeq();
      forwardProvisionalResponse(cached);
      it.remove();
    }
  }

  private synchronized void receive100relResponse(SipServletResponseImpl res) {
    // Every reliable provisional is also kept in uncommitted100relList, keyed by RSeq, until
    // removeUncommitted100rel takes it out.
    long rseqnum = res.getRSeq();
    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("Received 100rel response,rseq=["+rseqnum +"]");
    }

    BranchExtensionFields extFields = getExtFields(res);
    if (extFields.uncommitted100relList == null) {
      extFields.uncommitted100relList = new TreeMap<Long, SipServletResponseImpl>();
    }

    extFields.uncommitted100relList.put(rseqnum, res);

    //set initial processedRseq for response out of order
    if (DEBUG) {
      com.bea.wcp.sip.util.Debug.say("The processedRseq " + extFields.processedRseq + " for transaction " + this);
    }
    // The first reliable provisional of a branch fixes the start of the sequence. Example: RSeq 5
    // arrives first, processedRseq becomes 4, so 5 counts as next in order and is forwarded.
    if (extFields.processedRseq == -1) {
      extFields.processedRseq = rseqnum - 1;
    }

    process100relResponse(res, extFields);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Field order here must match readExternal exactly, because values are read back by position.
    super.writeExternal(out);
    out.writeInt(timerAId);
    out.writeLong(timerACount);
    out.writeInt(timerBId);
    out.writeInt(timerDId);
    out.writeInt(timerFId);
    out.writeInt(timerMId);
    out.writeObject(pendingCancel);
    out.writeObject(cancelTxn);
    SerializationUtils.writeList(earlyDialogClientTransactions,out);

    // The entry count is written as a short ahead of the entries so readExternal knows how many
    // tag and field pairs follow.
    out.writeShort(fieldsMapByTag.size());
    Set<Map.Entry<String, BranchExtensionFields>> entries = fieldsMapByTag.entrySet();
    for (Map.Entry<String, BranchExtensionFields> entry : entries) {
      out.writeObject(entry.getKey());
      entry.getValue().writeExternal(out);
    }

  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in the same order writeExternal wrote, after the superclass state.
    super.readExternal(in);
    timerAId = in.readInt();
    timerACount = in.readLong();
    timerBId = in.readInt();
    timerDId = in.readInt();
    timerFId = in.readInt();
    timerMId = in.readInt();
    pendingCancel = (SipServletRequestImpl)in.readObject();
    cancelTxn = (ClientTransaction) in.readObject();

    earlyDialogClientTransactions = SerializationUtils.readArrayList(null, in);

    short size = in.readShort();
    // The map is rebuilt here because the no-argument constructor used for deserialization leaves
    // it null.
    fieldsMapByTag = new HashMap<String, BranchExtensionFields>(size);
    for (; size > 0; size--) {
      String key = (String) in.readObject();
      BranchExtensionFields value = new BranchExtensionFields();
      value.readExternal(in);
      fieldsMapByTag.put(key, value);
    }
  }

  /**
   * Per-branch state for one To tag: RSeq ordering of reliable provisionals, the 2xx waiting for
   * an ACK, and the sent ACK kept for resending.
   */
  private class BranchExtensionFields implements Externalizable {
    /**
     * -1 means no reliable provisional seen yet; receive100relResponse then sets it to one below
     * the first RSeq received.
     */
    private long processedRseq = -1;
    /**
     * Out-of-order reliable provisionals, sorted by RSeq so they can be released in ascending
     * order.
     */
    private TreeMap<Long, SipServletResponseImpl> cached100relList;
    private SipServletRequestImpl sentAck;
    private Connection sentAckConnection;
    /**
     * The 2xx received on this branch until setSentAck replaces it with the ACK.
     */
    private SipServletResponseImpl unacknowledged2xx;
    /**
     * Reliable provisionals still pending for the application, keyed by RSeq.
     */
    private TreeMap<Long, SipServletResponseImpl> uncommitted100relList;

    public BranchExtensionFields() {
    }

	private boolean is2xxReceived(){
      // True once a 2xx arrived on this branch, whether or not it has been ACKed yet, so later 2xx
      // on the tag count as retransmissions.
      return unacknowledged2xx != null || sentAck != null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Must stay in step with readExternal below, field by field.
      out.writeLong(processedRseq);
      SerializationUtils.writeMap(cached100relList, out);
      out.writeObject(sentAck);
      out.writeObject(sentAckConnection);
      out.writeObject(unacknowledged2xx);
      SerializationUtils.writeMap(uncommitted100relList, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      processedRseq = in.readLong();
      cached100relList = SerializationUtils.readTreeMap(null, in);
      sentAck = (SipServletRequestImpl)in.readObject();
      sentAckConnection = (Connection)in.readObject();
      unacknowledged2xx = (SipServletResponseImpl)in.readObject();
      uncommitted100relList = SerializationUtils.readTreeMap(null, in);
    }
  }

}
