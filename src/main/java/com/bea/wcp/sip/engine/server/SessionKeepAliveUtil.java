/*
 * Static helpers used by the keep-alive code to detect header tags and to format Session-Expires
 * values; the private constructor prevents instances.
 */
package com.bea.wcp.sip.engine.server;

import java.util.ListIterator;

import javax.servlet.sip.ServletParseException;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public final class SessionKeepAliveUtil {
  
  private SessionKeepAliveUtil(){}
  
  private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipSession");
  
  final static String TAG_TIMER       = "timer";
  
  /**
   * Only logs, and only when the wlss.SipSession debug category is on; callers set their own
   * fallback values.
   */
  public static void handleServletParseException(ServletParseException spe){
    if (DEBUG.isEnabled()) {
      com.bea.wcp.sip.util.Debug.say("Got ServletParseException when parse Session-Expires header:"+spe.getMessage());
    } 
  }
  
  public static boolean isSupportTimer(SipServletMessageImpl message) {
     return hasHeaderTag(message, "Supported", TAG_TIMER);
  }
  
  /**
   * Walks every value of the named header and compares case-insensitively, so "Timer" matches
   * "timer". A null iterator or no match gives false.
   */
  public static boolean hasHeaderTag(SipServletMessageImpl message, String headerName, String tag) {
    ListIterator<String> supportedList = message.getHeaders(headerName);
    if (supportedList != null) {
      while (supportedList.hasNext()) {
        String supportTag = supportedList.next();
        if(supportTag.equalsIgnoreCase(tag)) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Example: 1800 with "uac" gives "1800;refresher=uac", and 1800 with null gives "1800".
   */
  public static String buildSessionExpires(int interval, String refresherParam) {
    StringBuilder sessionExpires=new StringBuilder(Integer.toString(interval));
    if(refresherParam != null) {
      sessionExpires.append(";").append(SessionKeepAlivePreferenceImpl.REFRESHER_PARAM).append("=").append(refresherParam);
    }
    return sessionExpires.toString();
  }
}
