/*
 * Client side of a credit-control session that enforces the order of requests. createCCR checks
 * the type sequence. sndMessage checks the number and marks one request pending. handleCCA clears
 * the pending flag, advances the number, and may end the session. The public entry points that
 * touch requestType, requestNumber and pending are synchronized on the session. Abort-session
 * requests go to the listener if one is set; otherwise the session answers them itself.
 */
package com.bea.wcp.diameter.cc;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.SessionListener;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClientSession extends Session {

  /**
   * Type of the last CCR sent. It stays null until the first send, which is how createCCR knows a
   * request is the first one.
   */
  private RequestType requestType;
  /**
   * Number for the next CCR. It starts at 0 and rises by one for each answer that is not retried.
   */
  private int requestNumber;
  /**
   * True from sending a CCR until its answer is handled, and again while a failover retry is
   * outstanding.
   */
  private boolean pending;
  /**
   * Copied into each new CCR's retry flag. It is cleared once an answer carries
   * CC-Session-Failover 0.
   */
  private boolean failoverSupported = true;
  
  public ClientSession() {
    super();
  }

  public ClientSession(Application app) {
    super(app);
  }
    
  public ClientSession(Application app, String id) {
    super(app, id);
  }
    
  public ClientSession(Application app, String id, Object parent) {
    super(app, id, parent);
  }
    
  public synchronized CCR createCCR(RequestType type) {
    if (isTerminated()) {
      throw new IllegalStateException("Session is terminated");
    }
    if (pending) {
      throw new IllegalStateException("Outstanding request is pending");
    }
    // Example sequences: nothing then INITIAL is allowed; INITIAL then UPDATE is allowed; UPDATE
    // then TERMINATION is allowed; EVENT then UPDATE throws; INITIAL then INITIAL throws, because
    // INITIAL and EVENT are allowed only first.
    if (requestType == null) {
      switch (type) {
        case UPDATE:
        case TERMINATION:
          throw new IllegalStateException(
              "First request must be CCR INITIAL or EVENT");
      }
    } else {
      switch (type) {
        case UPDATE:
        case TERMINATION:
          switch (requestType) {
            case TERMINATION:
            case EVENT:
              throw new IllegalStateException("CCR " + type +
                  " must follow INITIAL or UPDATE request");
          }
          break;

        case EVENT:
        case INITIAL:
          throw new IllegalStateException("CCR " + type +
              " must be first request");
      }
    }

    CCR ccr = (CCR) createRequest(CreditControl.CCR);
    ccr.setCCRequestType(type);
    // Uses the current counter without advancing it. Only a handled answer moves the counter, so
    // two CCRs created before sending carry the same number.
    ccr.setCCRequestNumber(requestNumber);
    ccr.setRetrySupported(failoverSupported);
    return ccr;
  }
    
  public synchronized void sndMessage(Message msg) throws IOException {
    if (!(msg instanceof CCR)) {
      super.sndMessage(msg);
      return;
    }
    if (isTerminated()) {
      throw new IllegalStateException("Session is terminated");
    }
    if (pending) {
      throw new IllegalStateException("Request is pending");
    }
    CCR ccr = (CCR) msg;
    // A CCR created before the previous answer arrived still holds the old number (for example 0
    // after the counter moved to 1) and is refused here.
    if (ccr.getCCRequestNumber() != requestNumber) {
      throw new IllegalStateException("Request out of sequence");
    }
    // Recorded at send time, not in createCCR, so a CCR that is created but never sent leaves the
    // sequence rules unchanged.
    requestType = ccr.getCCRequestType();
    pending = true;
    try {
      ccr.commit();
    } catch (IOException e) {
      // Rolled back so the caller can send a CCR again after a failed commit.
      pending = false;
      throw e;
    }
  }
    
  @Override
    public synchronized void rcvRequest(Request req)
    throws DiameterException, IOException {
    if (req.getCommand() == Command.ASR) {
      SessionListener listener = getListener();
      if (listener != null) {
        listener.rcvMessage(req);
      } else {
        handleASR(req);
      }
    } else {
      super.rcvRequest(req);
    }
  }
    
  @Override
    public synchronized void rcvAnswer(Answer ans)
    throws DiameterException, IOException {
    Debug.debug("ClientSession received an answer");
    if (ans instanceof CCA) {
      handleCCA((CCA) ans);
    } else {
      super.rcvAnswer(ans);
    }
  }
    
  private void handleCCA(CCA cca) throws DiameterException, IOException {
    assert pending;

    pending = false;
    ResultCode rc = cca.getResultCode();
    // The number is compared only on success answers; any other result ends the session below
    // anyway.
    if (rc.isSuccess() && cca.getCCRequestNumber() != requestNumber) {
      throw new DiameterException("CCA with invalid request number received (expected " +
          requestNumber + " but got " +
          cca.getCCRequestNumber());
    }
    // TOO_BUSY always triggers a retry. UNABLE_TO_DELIVER triggers one only when an Error-Message
    // AVP is present and does not read "No available peers".
    boolean shouldRetry = rc == ResultCode.TOO_BUSY;
    if (rc == ResultCode.UNABLE_TO_DELIVER) {
      Avp errorAvp = cca.getAvp(Attribute.ERROR_MESSAGE);
      shouldRetry = errorAvp != null &&
        !"No available peers".equals(errorAvp.getString());
    }
    if (shouldRetry) {
      Debug.debug("Answer is unable/too busy, checking retry");
      Request req = cca.getRequest();
      if (req != null && req.attemptFailover()) {
        Debug.debug("Answer initiated a retry");
        // The request is still outstanding after failover. The number is therefore not advanced
        // and the listener is not notified.
        pending = true;
        return;
      }
    }
    Debug.debug("About to Extract the failover AVP");
    Avp ccSessionFailoverAvp = cca.getAvp(CreditControl.CC_SESSION_FAILOVER);
    if (ccSessionFailoverAvp != null) {
      if ( ccSessionFailoverAvp.getInt() == 0) {
        Debug.debug("Failover of this session will not be supported");
        failoverSupported = false;
      }
    }
        
    requestNumber += 1;

    // Any non-success answer ends the session, as does the answer to an EVENT or TERMINATION
    // request. The listener is notified after terminate.
    if (!rc.isSuccess() ||
        requestType == RequestType.EVENT ||
        requestType == RequestType.TERMINATION) {
      terminate();
    }
    notifyListener(cca);
  }
    
  private void handleASR(Request asr) throws DiameterException, IOException {
    // Refused with UNABLE_TO_COMPLY while a CCR is outstanding or before any CCR was sent.
    // Otherwise a TERMINATION CCR is sent before the SUCCESS answer.
    if (pending || requestType == null) {
      Answer asa = asr.createAnswer(ResultCode.UNABLE_TO_COMPLY);
      asa.send();
    } else {
      createCCR(RequestType.TERMINATION).send();

      Answer asa = asr.createAnswer(ResultCode.SUCCESS);
      asa.send();
    }
  }
    
  /**
   * This method is overridden here so that the CC related state information
   * is externalized
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    // write the internal state specific to CC session
    if (requestType == null) {
      // -1 marks that no type has been recorded; valueOf(-1) in readExternal turns it back into
      // null.
      out.writeInt(-1);
    } else {
      out.writeInt(requestType.intValue());
    }
    out.writeInt(requestNumber);
    out.writeBoolean(pending);
  }
    
  /**
   * This method is overridden here in order to internalize the CC session's
   * internal state.
   */
  public void readExternal(ObjectInput is)
    throws IOException, ClassNotFoundException {
    // Reads in the order writeExternal writes: type code, number, then pending flag.
    // failoverSupported is not part of this saved state.
    super.readExternal(is);

    // read the saved off state
    requestType = RequestType.valueOf(is.readInt());
    requestNumber = is.readInt();
    pending = is.readBoolean();
  }
}
