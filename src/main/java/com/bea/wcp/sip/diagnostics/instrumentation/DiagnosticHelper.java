package com.bea.wcp.sip.diagnostics.instrumentation;

import java.security.Principal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextConstants;
import weblogic.diagnostics.context.DiagnosticContextFactory;
import weblogic.diagnostics.context.InvalidDyeException;
import weblogic.diagnostics.i18n.DiagnosticsLogger;
import weblogic.diagnostics.instrumentation.DiagnosticMonitor;
import weblogic.diagnostics.instrumentation.support.DyeInjectionMonitorSupport;
import weblogic.diagnostics.type.UnexpectedExceptionHandler;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/** Helper class used by the SIP instrumentation monitors to capture properties and compute dyes.
 */
public class DiagnosticHelper implements DiagnosticContextConstants, WlssDiagnosticContextConstants{

   /**
    * Set from the monitor's enabled state on each capture; while false, dyeSIPMessage adds no SIP
    * dyes.
    */
   private static boolean computeDyes;
   private static String  propSIP_REQ;
   /**
    * Holds -1 when SIP_RES is missing, non-numeric or not positive, and checkSIP_RES is then
    * false.
    */
   private static int     propSIP_RES;
   private static String  propSIP_REQURI;
   private static String  propSIP_ANY_HEADER;

   // flags to check if the corresponding computations are needed
   private static boolean checkSIP_REQ;
   private static boolean checkSIP_RES;
   private static boolean checkSIP_REQURI;
   private static boolean checkSIP_ANY_HEADER;

   private static int propDIAMETER_MSG_CODE;
   private static boolean checkDIAMETER_MSG_CODE;

   /**
    * Only read when checkSIP_REQURI is true. A pattern that fails to compile turns that flag off,
    * so this is never used with a bad pattern.
    */
   private static Pattern reqURIPattern;

   // format: "request.<header name>=<value pattern>" or "response.<header name>=<value pattern>"
   private static final Pattern wildCardHeaderPattern =
    Pattern.compile("(request|response)(\\.)([\\p{Graph}]+)(\\=)(.*)", Pattern.CASE_INSENSITIVE);

   private static Pattern sipHeaderValuePattern;

   /**
    * These four fields are filled only when SIP_ANY_HEADER matches wildCardHeaderPattern.
    */
   private static String sipHeaderValue;
   private static String sipHeaderName;
   private static boolean isSipRequest;
   private static boolean isSipResponse;

   // covers dye bits 34, 35, 36, 37 and 40
   public static final long SIP_MASK = 0x13C00000000L;

   private static final DebugCategory DEBUG = Debug.getCategory("wlss.instrumentation");

   /**
    * Reads the monitor's SIP properties into static fields used by dyeSIPMessage. A null monitor
    * leaves every check off.
    */
   public static void captureProperties(DiagnosticMonitor monitor) {
      computeDyes = monitor != null ? monitor.isEnabled() : false;

      propSIP_REQ = getAttribute(monitor, "SIP_REQ");
      checkSIP_REQ = (propSIP_REQ != null);

      propSIP_RES = getIntAttribute(monitor, "SIP_RES");
      checkSIP_RES = (propSIP_RES != -1);

      propSIP_REQURI = getAttribute(monitor, "SIP_REQURI");

      checkSIP_REQURI = (propSIP_REQURI != null);

      if (checkSIP_REQURI) {
         try {
            reqURIPattern = Pattern.compile(propSIP_REQURI, Pattern.CASE_INSENSITIVE);
         } catch (PatternSyntaxException pe) {
            DiagnosticsLogger.logUnexpectedException(
             "due to invalid pattern for DyeInjectionMonitor property SIP_REQURI: " +
                    propSIP_REQURI + " " + "This property will be ignored. ", pe);

            // A bad regex disables only this check; the other properties are still captured.
            checkSIP_REQURI = false;
         }
      }

      propSIP_ANY_HEADER = getAttribute(monitor, "SIP_ANY_HEADER");
      checkSIP_ANY_HEADER = false;

      if (propSIP_ANY_HEADER != null) {
         checkSIP_ANY_HEADER = matchSipWildCardHeader(propSIP_ANY_HEADER);
      }

      if (DEBUG.isEnabled()) {
         com.bea.wcp.sip.util.Debug.say(
          "SIP properties captured: " +
                 "SIP_REQURI=[" + propSIP_REQURI + "] " +
                 "SIP_REQ=[" + propSIP_REQ + "] " +
                 "SIP_RES=[" + propSIP_RES + "] " +
                 "SIP_ANY_HEADER=[" + propSIP_ANY_HEADER + "]");

         com.bea.wcp.sip.util.Debug.say(
          "SIP checkers: " +
                 "SIP_REQURI=[" + checkSIP_REQURI + "] " +
                 "SIP_REQ=[" + checkSIP_REQ + "] " +
                 "SIP_RES=[" + checkSIP_RES + "] " +
                 "SIP_ANY_HEADER=[" + checkSIP_ANY_HEADER + "]");
      }
   }

   /** Checks if the given header matches the REGEX as defined by the request and response wildcard.
    * Splits the name and values of the header.
    * @param header the SIP_ANY_HEADER property value
    * @return true if the property matched and its value pattern compiled
    */
   private static boolean matchSipWildCardHeader(String header) {
      boolean matched = false;
      // find() is not anchored, and the greedy name group backs off to the last '=' before the
      // first blank. "request.Foo=bar.*" gives name "Foo" and value "bar.*", but "request.A=b=c"
      // gives name "A=b" and value "c".
      Matcher matcher = wildCardHeaderPattern.matcher(header);

      if (matcher.find()) {
         String sipMessageType = matcher.group(1);
         sipHeaderName = matcher.group(3);
         sipHeaderValue = matcher.group(5);

         try {
            // Compiled without CASE_INSENSITIVE, so the value pattern is case-sensitive, unlike
            // SIP_REQURI.
            sipHeaderValuePattern = Pattern.compile(sipHeaderValue);
         } catch (PatternSyntaxException pe) {
            DiagnosticsLogger.logUnexpectedException(
             "due to invalid pattern for DyeInjectionMonitor property SIP_ANY_HEADER" +
                    ": " + propSIP_ANY_HEADER + " " +
                    "This property will be ignored. ", pe);

            return false;
         }

         if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say(
             "SIP_ANY_HEADER pattern matched groups: " + "sipMessageType=[" + sipMessageType +
                    "] " + "sipHeaderName=[" + sipHeaderName + "] " + "sipHeaderValue=[" +
                    sipHeaderValue + "]");
         }

         // The type is compared ignoring case because wildCardHeaderPattern is case-insensitive.
         isSipRequest = false;
         isSipResponse = false;
         if ("request".equalsIgnoreCase(sipMessageType)) {
            isSipRequest = true;
         } else if ("response".equalsIgnoreCase(sipMessageType)) {
            isSipResponse = true;
         }

         matched = true;
      }

      return matched;
   }

   /**
    * Adds SIP dye bits to the current diagnostic context. Any object other than a
    * SipServletRequest is cast and handled as a SipServletResponse.
    */
   public static void dyeSIPMessage(Object message) {
      try {
         DiagnosticContext context = getDiagnosticContext();

         if (context == null) {
            return;
         }

         // Check with dye injection monitor if we need to compute the sip dyes
         if (!computeDyes) {
            return;
         }

         SipServletMessage msg = (SipServletMessage) message;
         long dye = context.getDyeVector();

         // Bit 40 is set on every message that reaches this point, whatever else matches.
         dye |= 0x10000000000L;

         // set bit value for 26 if msg is secure
         if (msg.isSecure()) {
            dye |= 0x4000000L; // SSL dye
         }

         if (msg instanceof SipServletRequest) {
            // Check to see if the SIP_REQ attribute was set and compute the dye.
            // Tag the dye bit accordingly if there is a match
            if (checkSIP_REQ) {
               String method = msg.getMethod();
               dye |= computeSIPREQDye(method);
            }

            // Check to see if the SIP_REQURI attribute was set and compute the dye.
            // Tag the dye bit accordingly if there is a match
            if (checkSIP_REQURI) {
               SipServletRequest req = (SipServletRequest) msg;
               String reqURI = req.getRequestURI().toString();
               dye |= computeSIPREQURIDye(reqURI);
            }

            // checking to see wether the custom_header is set and compute the dye.
            // Tag the dye bit accordingly if there is a match
            if (checkSIP_ANY_HEADER && isSipRequest) {
               dye |= computeSIP_ANY_HEADER(msg);
            }
         }
         // SipServletResponse
         else {
            // Check to see if the SIP_RES attribute was set and compute the dye.
            // Tag the dye bit accordingly if there is a match
            if (checkSIP_RES) {
               int status = ((SipServletResponse) msg).getStatus();
               dye |= computeSIPRESDye(status);
            }

            // checking to see wether the custom_header is set and compute the dye.
            // Tag the dye bit accordingly if there is a match
            if (checkSIP_ANY_HEADER && isSipResponse) {
               dye |= computeSIP_ANY_HEADER(msg);
            }
         }

         Principal userPrincipal = msg.getUserPrincipal();
         String userName = (userPrincipal != null) ? userPrincipal.getName() : null;

         if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("Setting SIP specific dyes: " + dye);
         }

         // update the dye properties in the diagnostic context
         DyeInjectionMonitorSupport.setDyes(dye, SIP_MASK, msg.getRemoteAddr(), userName);
      }
      // catching the throwable from the above dye computation.
      catch (Throwable t) {
         UnexpectedExceptionHandler.handle("Unexpected exception in DyeInjectionMonitorSupport", t);
      }
   }

   /**
    * Trims the value. Missing or whitespace-only values become null, so the check is turned off.
    */
   private static String getAttribute(DiagnosticMonitor monitor, String attrName) {
      String val = (monitor != null) ? monitor.getAttribute(attrName) : null;

      if (val != null) {
         val = val.trim();

         if (val.length() == 0) // empty string
         {
            val = null;
         }
      }

      return val;
   }

   /**
    * Returns -1 for a missing, non-numeric, zero or negative value. For example, " 486 " gives
    * 486.
    */
   private static int getIntAttribute(DiagnosticMonitor monitor, String attrName) {
      int retVal = -1;

      try {
         String val = getAttribute(monitor, attrName);
         // parseInt(null) throws NumberFormatException, which the catch absorbs, leaving -1.
         retVal = Integer.parseInt(val);
      } catch (Exception ignore) {
      }

      if (retVal <= 0) // ignore non-positive values.
      {
         retVal = -1;
      }

      return retVal;
   }

   /** Computes the SIP REQUEST Dye
    */
   private static long computeSIPREQDye(String method) {
      long dye = 0;

      // Case-insensitive, so "invite" matches a configured "INVITE".
      if ((method != null) && method.equalsIgnoreCase(propSIP_REQ)) {
         dye |= 0x400000000L;
      }

      return dye;
   }

   /** Computes the SIP RESPONSE Dye.
    */
   private static long computeSIPRESDye(int status) {
      long dye = 0;

      if (status == propSIP_RES) {
         dye |= 0x800000000L;
      }

      return dye;
   }

   /** Computes the SIP REQUEST URI
    */
   private static long computeSIPREQURIDye(String reqURI) {
      long dye = 0;

      // find() matches anywhere in the URI. Anchor the pattern with ^ and $ to require a full
      // match.
      Matcher m = reqURIPattern.matcher(reqURI);

      if (m.find()) {
         dye |= 0x1000000000L;
      }

      return dye;
   }

   /** Computes the dye bit based on the header name and values when the wildcard headers
    * match the pattern as defined for SIP_REQUEST and SIP_RESPONSE
    */
   private static long computeSIP_ANY_HEADER(SipServletMessage msg) {
      long dye = 0;

      // Only the value returned by getHeader is tested. A message without this header gets no dye.
      String headerValue = msg.getHeader(sipHeaderName);

      if (headerValue != null) {
         Matcher m = sipHeaderValuePattern.matcher(headerValue);

         if (m.find()) {
            dye |= 0x2000000000L;
         }
      }

      return dye;
   }

   private static DiagnosticContext getDiagnosticContext() {
      return DiagnosticContextFactory.findOrCreateDiagnosticContext(true);
   }

   public static boolean isDyeInjectionEnabled(DiagnosticMonitor dyeInjectionMonitor) {
      return dyeInjectionMonitor != null && dyeInjectionMonitor.isEnabled();
   }

   /**
    * Clears the same bits as SIP_MASK; keep both in step. An InvalidDyeException skips the
    * remaining clears and is ignored.
    */
   public static void resetSIPDyeMasks(DiagnosticContext ctx) {
      try {
         ctx.setDye((byte) 40, false);
         ctx.setDye((byte) 36, false);
         ctx.setDye((byte) 34, false);
         ctx.setDye((byte) 35, false);
         ctx.setDye((byte) 37, false);
      } catch (InvalidDyeException ignore) {
         // ignore the exception.
      }
   }
}
