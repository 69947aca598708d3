/*
 * Holds the session-timer preference of one SIP message by mirroring its Session-Expires header
 * (an interval plus an optional refresher parameter) and its Min-SE header. These are kept in the
 * fields expire, minExpire and refresherRole, where -1 and null mean absent. The message
 * constructor parses both headers once and turns the preference on only if Session-Expires was
 * present and numeric. setEnabled adds or removes the headers. The other setters require the
 * preference to be enabled and the message uncommitted; each updates a field and then rewrites the
 * matching header, so fields and headers stay in step.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SessionKeepAlivePreferenceAdapter;
import com.bea.wcp.sip.engine.server.header.HeaderType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SessionKeepAlive;

public class SessionKeepAlivePreferenceImpl implements SessionKeepAlive.Preference, Externalizable {

  final static String REFRESHER_PARAM     = "refresher";

  final static String REFRESHER_PARAM_UAC = "uac";
  final static String REFRESHER_PARAM_UAS = "uas";

  final static String TAG_TIMER       = "timer";

  /**
   * Floor enforced by setMinimumExpiration, and the Min-SE value used when enabling a message that
   * had none.
   */
  final static int    RFC4028_MIN_SESSION_EXPIRES = 90;
  /**
   * Session-Expires interval used when enabling a message that had none.
   */
  final static int    RFC4028_DEFAULT_SESSION_EXPIRES = 1800;

  private SipServletMessageImpl messageImpl       = null;

  /**
   * -1 marks no usable Session-Expires; setEnabled and setExpiration test for this marker.
   */
  private int                   expire            = -1;
  private int                   minExpire         = -1;
  private String                refresherRole     = null;

  /**
   * Transient, and not written by writeExternal either.
   */
  private transient SessionKeepAlivePreferenceAdapter facade;

  private boolean                        enableFlag;

  public SessionKeepAlivePreferenceImpl(SipServletMessageImpl sipServletMessageImpl) {
    this.messageImpl = sipServletMessageImpl;
    parseHeaders();
  }

  /**
   * Public no-argument constructor that Externalizable needs; readExternal then fills the fields.
   */
  public SessionKeepAlivePreferenceImpl() {
  }

  private void parseHeaders() {
    expire = getExpiration();
    minExpire = getMinimumExpiration();
    enableFlag = (expire != -1);
  }

  public final boolean getEnabled() {
    return enableFlag;
  }

  /**
   * Re-reads the header on every call and overwrites expire and refresherRole as a side effect.
   * Example: "1800;refresher=uac" yields 1800 with refresher "uac", while a missing or non-numeric
   * header yields -1 and null.
   */
  public final int getExpiration() {
    try {
      Parameterable msgSessionExpires = messageImpl.getParameterableHeader("Session-Expires");
      if (msgSessionExpires != null) {
        String sessionExpires = msgSessionExpires.getValue();
        refresherRole = msgSessionExpires.getParameter(REFRESHER_PARAM);
        expire = Integer.parseInt(sessionExpires);
      }
      else {
        expire = -1;
        refresherRole = null;
      }

    }
    catch (ServletParseException e) {
      refresherRole = null;
      expire = -1;
      // The parse error is only logged; the preference falls back to the absent markers set just
      // above.
      SessionKeepAliveUtil.handleServletParseException(e);
    }
    catch (NumberFormatException e) {
      // Non-numeric Session-Expires, treated as absent
      refresherRole = null;
      expire = -1;
    }

    return expire;
  }

  /**
   * Also re-reads the header on every call and overwrites minExpire; any parse failure gives -1.
   */
  public final int getMinimumExpiration() {
    String msgMinSE = messageImpl.getHeader(HeaderType.MIN_SE);
    if (msgMinSE != null) {

      try {
        minExpire = Integer.parseInt(msgMinSE);
      }
      catch (Exception e) {
        // Expected, invalid Min-SE
        minExpire = -1;
      }
    }
    else {
      minExpire = -1;
    }
    return minExpire;
  }

  @Override
  public final SessionKeepAlive.Refresher getRefresher() {
    return string2Refresher(refresherRole);
  }

  /**
   * Matching is exact and case-sensitive, so any value other than "uac" or "uas" maps to NONE.
   */
  private SessionKeepAlive.Refresher string2Refresher(String r) {
    if (r == null)
      return SessionKeepAlive.Refresher.NONE;
    if (r.equals(REFRESHER_PARAM_UAC))
      return SessionKeepAlive.Refresher.UAC;
    if (r.equals(REFRESHER_PARAM_UAS))
      return SessionKeepAlive.Refresher.UAS;
    return SessionKeepAlive.Refresher.NONE;

  }

  public final void setEnabled(boolean enabled) {
    if (messageImpl.isCommitted()) {
      throw new IllegalStateException("message can not be changed");
    }

    // Asking for the current state returns without touching any header.
    if (enabled == enableFlag) {
      return;
    }
    enableFlag = enabled;

    if (enabled) {

      // Existing values are kept, so a message that already carried Session-Expires 600 keeps 600
      // rather than 1800.
      if (expire == -1) {
        expire = RFC4028_DEFAULT_SESSION_EXPIRES;
      }

      if (minExpire == -1) {
        minExpire = RFC4028_MIN_SESSION_EXPIRES;
      }
      
      // A request leaves the refresher unset. A response names the UAS as refresher, and responses
      // in a proxy session are refused.
      if(messageImpl.isRequest()){
        refresherRole = null; 
      } else{
        //in response situation
        if(messageImpl.getSessionImpl().isProxy()){
          throw new IllegalStateException("Proxy can not enable keep alive for response");
        }
        
        refresherRole = REFRESHER_PARAM_UAS;
      }

      // Writes Session-Expires from expire and refresherRole, e.g. "1800;refresher=uas" for a
      // response.
      setSessionExpires2Msg();

      // Min-SE and Supported: timer are added only outside proxy sessions. The timer tag is added
      // only if it is not already present, which avoids a duplicate.
      if (messageImpl.getSessionImpl() == null || !messageImpl.getSessionImpl().isProxy()) {
        messageImpl.setHeader(HeaderType.MIN_SE, Integer.toString(minExpire));
        
        if(!SessionKeepAliveUtil.isSupportTimer(messageImpl)) {
          messageImpl.addHeader("Supported", TAG_TIMER);
        }

      }

    }
    else {
      // Disabling strips both headers and resets all three fields to their absent markers.
      messageImpl.removeHeader("Session-Expires");
      messageImpl.removeHeader(HeaderType.MIN_SE);
      minExpire = -1;
      expire = -1;
      refresherRole = null;
    }
  }

  /**
   * Checks run in order: enabled, uncommitted, not below minExpire, and for responses not above
   * the current interval. Example: a response carrying 1800 with Min-SE 90 accepts 600 but rejects
   * 60 and 3600.
   */
  public final void setExpiration(int expiration) {

    if (!getEnabled()) {
      throw new java.lang.IllegalStateException("session keep alive is not enabled");
    }

    if (messageImpl.isCommitted()) {
      throw new IllegalStateException("message can not be changed");
    }
    if (expiration < minExpire) {
      throw new java.lang.IllegalArgumentException("expiration is smaller than Min-SE");
    }

    if(!messageImpl.isRequest() && expire != -1 && expiration > expire){
      throw new java.lang.IllegalArgumentException("can not increase Session-Expires");
    }
    
    expire = expiration;
    setSessionExpires2Msg();
  }
  
  private void setSessionExpires2Msg(){
    // A null refresher produces just the number.
    String sessionExpires= SessionKeepAliveUtil.buildSessionExpires(expire, refresherRole);
    messageImpl.setHeader("Session-Expires", sessionExpires.toString());
  }

  public final void setMinimumExpiration(int minSE) {
    if (!getEnabled()) {
      throw new java.lang.IllegalStateException("session keep alive is not enabled");
    }

    if (messageImpl.isCommitted()) {
      throw new IllegalStateException("message can not be changed");
    }
    // Checked against the fixed floor of 90, not against the current interval.
    if (minSE < RFC4028_MIN_SESSION_EXPIRES) {
      throw new java.lang.IllegalArgumentException("Min-SE too small");
    }

    minExpire = minSE;
    messageImpl.setHeader(HeaderType.MIN_SE, Integer.toString(minExpire));
  }

  /**
   * Proxy sessions cannot choose the refresher. For a response, the request must have left the
   * refresher unset, and if the request lacked Supported: timer only UAS is allowed.
   */
  public final void setRefresher(SessionKeepAlive.Refresher refresher) {

    if (!getEnabled()) {
      throw new java.lang.IllegalStateException("session keep alive is not enabled");
    }

    if (messageImpl.isCommitted()) {
      throw new IllegalStateException("message can not be changed");
    }
    
    if (((SipSessionImpl) messageImpl.getSession()).isProxy() ) {
      throw new java.lang.IllegalArgumentException("refresher can not be changed in proxy mode");
    }
    
    if(!messageImpl.isRequest()){
      // The response's originating request supplies these constraints.
      SipServletRequestImpl req = (SipServletRequestImpl) ((SipServletResponseImpl)messageImpl).getRequest();
      SessionKeepAlive.Preference p = req.getSessionKeepAlivePreference();
      boolean supportTimer = SessionKeepAliveUtil.isSupportTimer(req);
      
      if(p.getRefresher().equals(SessionKeepAlive.Refresher.NONE) == false ){
        throw new java.lang.IllegalArgumentException("refresher setting MUST comply with reqeust");
      }
      
      if(supportTimer == false && !refresher.equals(SessionKeepAlive.Refresher.UAS)){
        throw new java.lang.IllegalArgumentException("only 'uas' can be set since UAC doesn't support timer");
      }
    }

    // NONE maps to null, which drops the refresher parameter from the rewritten header.
    refresherRole = refresher2String(refresher);
    setSessionExpires2Msg();     
  }

  private String refresher2String(SessionKeepAlive.Refresher refresher) {
    if(refresher.equals(SessionKeepAlive.Refresher.UAC))return REFRESHER_PARAM_UAC;
    else if(refresher.equals(SessionKeepAlive.Refresher.UAS)) return REFRESHER_PARAM_UAS;    
    else return null;
  }

  public final SessionKeepAlivePreferenceAdapter getFacade() {
    return facade;
  }

  public final void setFacade(SessionKeepAlivePreferenceAdapter adapter) {
    facade = adapter;
  }

     @Override
     public final void writeExternal(ObjectOutput out) throws IOException {
        // The write order is message, expire, minExpire, refresher; readExternal must read in the
        // same order.
        out.writeObject(messageImpl);
        out.writeInt(expire);
        out.writeInt(minExpire);
        out.writeObject(refresherRole);        
    }    
 
    @Override
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        messageImpl = (SipServletMessageImpl) in.readObject();
        expire = in.readInt();
        minExpire = in.readInt();
        refresherRole = (String) in.readObject();
    }
    

}
