/*
 * Holds a targeted-request record (type, application name, call-state id) for the application
 * router, and turns it into a Base64 string of its comma-joined fields with encode and back with
 * decode. generateTargetedRequestInfo builds a record from a request. It first tries the request's
 * Join/Replaces header matched to a known dialog, then falls back to the request's app session
 * parameter. getTargetedRequestInfo and removeTargetedRequestInfo read and clear the record held
 * on the request's router info, and both do nothing when that router info is null.
 */
package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.CallStateException;
import com.bea.wcp.sip.engine.server.CallStateInfo;
import com.bea.wcp.sip.engine.server.JoinReplacesHeaderInfo;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.util.IDUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.sip.ar.SipTargetedRequestInfo;
import javax.servlet.sip.ar.SipTargetedRequestType;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.encoders.BASE64Decoder;
import weblogic.utils.encoders.BASE64Encoder;

public class WlssSipTargetedRequestInfo extends SipTargetedRequestInfo {
  private final static DebugCategory DEBUG = Debug.getCategory("wlss.AppRouter");
  
  private String targetedCallStateId;
  
  
  /**
   * Java requires super to run first, so the null check follows it. Any null argument still aborts
   * construction with IllegalArgumentException.
   */
  public WlssSipTargetedRequestInfo(SipTargetedRequestType type, String appName, String callStateId){
    super(type, appName);
    if (type == null || appName == null || callStateId == null){
      throw new IllegalArgumentException("The type, appName and callStateId should not be null");
    }
    targetedCallStateId = callStateId;
    
  }
  
  public String getTargetedCallStateId() {
     return targetedCallStateId; 
  }
  
  /**
   * Produces the Base64 of the UTF-8 bytes of "TYPE,appName,callStateId", the form decode expects.
   * It returns null if the runtime lacks UTF-8.
   */
  public String encode() {
    String me = toString(false);
    BASE64Encoder encoder = new BASE64Encoder();
    byte[] meBytes = null;
    try {
      meBytes = me.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    
    return encoder.encodeBuffer(meBytes);
  }
  
  @Override
  public String toString(){
    return toString(true);
  }
  
  /**
   * With redundent set, the simple class name and a colon come first, for logging only. The
   * unprefixed form is what encode and decode exchange, so the field order here must match
   * decode's indexes 0, 1 and 2.
   */
  public String toString(boolean redundent){
    
    StringBuilder sb = new StringBuilder();
    if (redundent){
      sb.append(this.getClass().getSimpleName()).append(":");
    }
    
    sb.append(getType()).append(",");
    sb.append(getApplicationName()).append(",");
    sb.append(targetedCallStateId);
    
    
    
    return sb.toString();
  }
  
  public boolean isJoinReplacesType(){
    
    return SipTargetedRequestType.JOIN == this.getType() || SipTargetedRequestType.REPLACES == this.getType();
  }
  
  public boolean isEncodedURIType(){
    
    return SipTargetedRequestType.ENCODED_URI == this.getType();
  }
  
  /**
   * Reverses encode: "JOIN,app1,abc" gives type JOIN, application "app1" and call-state id "abc".
   * A name or id containing a comma yields more than three parts and is rejected. String.split
   * drops trailing empty strings, so "JOIN,app1," gives two parts and is rejected too. An unknown
   * type name makes valueOf throw IllegalArgumentException.
   */
  public static WlssSipTargetedRequestInfo decode(String value) throws IOException{
    if (value == null) return null;
    
    BASE64Decoder decoder = new BASE64Decoder();
    
    byte[] temp = decoder.decodeBuffer(value);
    
    String me = new String(temp, "UTF-8");
    
    String[] results = me.split(",");
    
    if (results.length != 3){
      throw new IllegalArgumentException("Invalid format: " + me);
    }
    
    SipTargetedRequestType type = SipTargetedRequestType.valueOf(results[0]);
    
    return new WlssSipTargetedRequestInfo(type, results[1], results[2]);
  }
  
  public static WlssSipTargetedRequestInfo getTargetedRequestInfo(SipServletRequestImpl req){
    if (req.getSipApplicationRouterInfo() == null) return null;
    
    return req.getSipApplicationRouterInfo().
        getSipTargetedRequestInfo();
  }
  
  /**
   * Join/Replaces wins over the encoded URI. A record is built from the header only when the
   * call-state manager finds the matching dialog, which supplies the application name and
   * call-state id. Otherwise the app session parameter is tried, and null is returned when neither
   * source yields a record.
   */
  public static WlssSipTargetedRequestInfo generateTargetedRequestInfo(SipServletRequestImpl req) throws CallStateException{
    WlssSipTargetedRequestInfo targetedRequestInfo = null;
    
    JoinReplacesHeaderInfo joinReplacesHeaderInfo = req.getJoinReplacesHeaderInfo();
    if (joinReplacesHeaderInfo != null) {
      if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("JoinReplacesHeaderInfo is "+ joinReplacesHeaderInfo );
      
      CallStateInfo dialog = SipService.getService().getSipServer().getCallStateManager().getCallStateInfo(req);
      
      if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("Dialog found is "+ dialog);

      if (dialog != null) {
        targetedRequestInfo = new WlssSipTargetedRequestInfo(joinReplacesHeaderInfo.isJoin() ? 
            SipTargetedRequestType.JOIN : SipTargetedRequestType.REPLACES, dialog.getApplicationName(),dialog.getCallStateId());
      }
    }
    
    if (targetedRequestInfo == null) {
      // Try to check if there is appSessionParam in the request
      String appParam = req.getAppSessionParam();
      
      if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("The appParam is "+ appParam);
      
      if (appParam != null) {
        String[] encodeUriParams = IDUtils.getEncodeUriParams(appParam);
        // All three parts must be present. Index 2 becomes the application name and index 1 the
        // call-state id, while index 0 is only checked for null.
        if (encodeUriParams.length == 3 && encodeUriParams[0] != null && encodeUriParams[1] != null && encodeUriParams[2] != null) {
          targetedRequestInfo = new WlssSipTargetedRequestInfo(
              SipTargetedRequestType.ENCODED_URI, encodeUriParams[2], encodeUriParams[1]);
          
        }
      }
    }
    
    if (DEBUG.isEnabled()) com.bea.wcp.sip.util.Debug.say("Generate SipTargetedRequestInfo "+ targetedRequestInfo);
    return targetedRequestInfo;
  }
  
  public static void removeTargetedRequestInfo(SipServletRequestImpl req){
    if (req.getSipApplicationRouterInfo() == null) return;
    
    req.getSipApplicationRouterInfo().setSipTargetedRequestInfo(null);
  }
}
