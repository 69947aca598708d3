/*
 * Keeps SIP session-timer state for one SIP session: the negotiated Session-Expires interval, the
 * refresher side ("uac" or "uas"), the largest Min-SE seen, and whether keep-alive is in force. It
 * adds timer headers to outgoing INVITE/UPDATE requests and 2xx responses, and it rejects incoming
 * requests with a bad Session-Expires. It learns the interval and refresher from 2xx responses,
 * both sent (updateStateForOutgoing) and received (updateStateForIncoming). Both update paths end
 * in createOrUpdateTimerForInvite, which gives the inner SessionTimerTask a role and a delay and
 * schedules it on the session's call state. When that timer fires, it either starts a refresh or
 * times the session out. The fields are written and read in one fixed order for Externalizable.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SessionKeepAliveAdapter;
import com.bea.wcp.sip.engine.server.header.HeaderType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ListIterator;

import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.UAMode;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public final class SessionKeepAliveImpl implements SessionKeepAlive, Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Floor for Session-Expires, in seconds. getRejectResponse answers a lower request value with
	 * 422 and Min-SE 90, and maxMinSe starts at this value.
	 */
	public final static int RFC4028_MIN_SESSION_EXPIRES = 90; //seconds

	/**
	 * getInviteInterval returns this while inviteInterval is still negative, that is, before any
	 * interval has been negotiated.
	 */
	static final int RFC4028_DEFAULT_SESSION_EXPIRES = 1800; //seconds

	/**
	 * Lead time before expiry for a refreshee timeout, and the retry delay while an offer/answer
	 * is pending. For example, an interval of 1800 gives a refreshee delay of 1800 - 32 = 1768.
	 */
	static final int RFC4028_TERMINATE_REQUEST_AHEAD = 32; //seconds

	static final int RFC3680_DEFAULT_SESSION_EXPIRES = 3761;
	static final int RFC3680_MAX_SESSION_EXPIRES = 7200;

	static final String TAG_TIMER = "timer";
	static final String REFRESHER_PARAM = "refresher";
	static final String REFRESHER_PARAM_UAC = "uac";
	static final String REFRESHER_PARAM_UAS = "uas";
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipSession");

	enum DialogUsage { INVITE, SUBSCRIBE, REFER }
	;
	/**
	 * The role decides what a fired SessionTimerTask does: REFRESHER raises a refresh event, while
	 * REFRESHEE and PROXY raise a session timeout.
	 */
	enum RefreshRole { REFRESHER, PROXY, REFRESHEE }
	;
	private int minInterval = RFC4028_MIN_SESSION_EXPIRES;
	private int defInterval = RFC4028_DEFAULT_SESSION_EXPIRES;
	/**
	 * Header values copied once from a refresh request whose response was 2xx or 422 and whose
	 * request supports the timer; addNeededHeadersForInvite replays them on later refreshes. A
	 * null value means none has been captured yet.
	 */
	private String supportedHeader = null;
	private String requireHeader = null;
	private String proxyRequireHeader = null;
	/**
	 * Negotiated interval in seconds; -1 means unset, so getInviteInterval falls back to 1800.
	 */
	private int inviteInterval = -1;
	/**
	 * Largest Min-SE learned so far. Outgoing refresh requests use it as the floor for
	 * Session-Expires.
	 */
	private int maxMinSe = RFC4028_MIN_SESSION_EXPIRES;
	/**
	 * "uac", "uas" or null; createOrUpdateTimerForInvite compares it with the transaction mode to
	 * pick the timer role.
	 */
	private String negotiatedRrefresher = null;
	private SessionTimerTask inviteTimer = null;
	private SipSessionImpl sipSession = null;

	/**
	 * Transient and not written by writeExternal, so it is null after readExternal until setFacade
	 * is called.
	 */
	private transient SessionKeepAliveAdapter facade;
	/**
	 * Wall-clock milliseconds recorded when a refresh fires or an existing timer is rescheduled;
	 * -1 before either happens.
	 */
	private long lastExpirationTime = -1L;
	/**
	 * Set once a session timer is negotiated. It gates the headers added to requests and the
	 * values returned by getExpirationInterval and getRemainingTime.
	 */
	private boolean isKeepAliveApplied = false;
	private Callback refreshCallback = null;
	private Callback expiryCallback = null;

	SessionKeepAliveImpl(SipSessionImpl session) {
		this.sipSession = session;
		this.isKeepAliveApplied = false;
	}

	/**
	 * Copies the flag, interval, expiration time and callbacks, but not the captured headers,
	 * maxMinSe, the refresher or the timer. The new session therefore starts with no running timer
	 * and with Min-SE 90.
	 */
	SessionKeepAliveImpl(SessionKeepAliveImpl base, SipSessionImpl session) {
		this.sipSession = session;

		this.isKeepAliveApplied = base.isKeepAliveApplied;
		this.lastExpirationTime = base.lastExpirationTime;
		this.inviteInterval = base.inviteInterval;
		this.refreshCallback = base.refreshCallback;
		this.expiryCallback = base.expiryCallback;
	}

	/**
	 * Public no-argument constructor for Externalizable; readExternal then fills in every
	 * serialized field.
	 */
	public SessionKeepAliveImpl() {
		// do nothing
	}

	/**
	 * For an INVITE-based session, returns true only when this side acts as a UA and the invite
	 * timer holds the REFRESHER role. With an unknown base method, returns true only for a UAC.
	 * Any other base method throws IllegalStateException.
	 */
	@Override
	public boolean isRefresher() {
		if (sipSession.isInviteBaseMethod()) {
			if (sipSession.isUA() && ( inviteTimer != null ) && inviteTimer.getRefreshRole() == RefreshRole.REFRESHER)
				return true;
		} else if (sipSession.isBaseMethodUnknown()) {
			if (sipSession.isUAC())
				return true;
		} else {
			throw new IllegalStateException("This method is only applicable for INVITE based sip session");
		}
		return false;
	}

	public SipSessionImpl getSipSession() {
		return this.sipSession;
	}

	public SessionKeepAliveAdapter getFacade() {
		return this.facade;
	}

	public void setFacade(SessionKeepAliveAdapter adapter) {
        this.facade = adapter;
	}

	// add the header for refresh session
	public void addRefreshHeaders(SipServletRequestImpl request) {

		// Applies only after keep-alive is in force and only to INVITE/UPDATE. Session-Expires is
		// never below maxMinSe: an interval of 1800 with maxMinSe 90 gives 1800, while an unset
		// interval with maxMinSe 2000 gives 2000.
		if (isKeepAliveApplied && ( request.isInvite() || request.isUpdate())) {
			request.addHeader(HeaderType.MIN_SE, Integer.toString(maxMinSe));
			int interval = Math.max(getInviteInterval(), maxMinSe);
			String refersherRole = null;
			boolean isRefresher = isRefresher();
			if (isRefresher) {
				refersherRole = REFRESHER_PARAM_UAC;
			} else {
				refersherRole = REFRESHER_PARAM_UAS;
			}

			String sessionExpires = SessionKeepAliveUtil.buildSessionExpires(interval, refersherRole);
			request.addHeader("Session-Expires", sessionExpires);

			// Replays the Require, Proxy-Require and Supported values captured from the first
			// negotiated request.
			addNeededHeadersForInvite(request);

			//reschedule timer when it's not initial reInvite request
			if (isRefresher && !request.isInitial() && inviteTimer != null) {
				// Passing a null mode means a UA cannot match the refresher test, so the timer is
				// restarted as REFRESHEE with a delay of interval - 32.
				createOrUpdateTimerForInvite(null);
			}
		}
	}

	/**
	 * Require and Proxy-Require are added only when captured. Supported falls back to the single
	 * tag "timer" when nothing was captured.
	 */
	private void addNeededHeadersForInvite(SipServletRequest request) {
		if (requireHeader != null) {
			request.addHeader("Require", requireHeader);
		}
		if (proxyRequireHeader != null) {
			request.addHeader("Proxy-Require", proxyRequireHeader);
		}
		if (supportedHeader == null) {
			request.addHeader("Supported", TAG_TIMER);
		} else {
			request.addHeader("Supported", supportedHeader);
		}
	}

	/**
	 * Acts only on 2xx responses to INVITE/UPDATE. Supported: timer is added in every case that
	 * reaches the end of the try block; a header parse failure goes to handleServletParseException
	 * instead.
	 */
	public void addRefreshHeaders(SipServletResponseImpl response) {

		if (!response.isSuccessResponse())
			return;
		SipServletRequestImpl request = (SipServletRequestImpl)response.getRequest();
		if (response.isInvite() || response.isUpdate()) {
			boolean isPeerSupportTimer = SessionKeepAliveUtil.isSupportTimer(request);
			String sessionExp = null;
			try {
				Parameterable reqSessionExp = request.getParameterableHeader("Session-Expires");

				// The peer did not offer the timer. Session-Expires is added only if keep-alive is
				// already in force, always with refresher=uas, and a requested value below 90 is
				// raised. For example, a request value of 60 gives Min-SE 90 and Session-Expires
				// 90;refresher=uas.
				if (!isPeerSupportTimer) {
					if (isKeepAliveApplied) {
						int interval = getInviteInterval();
						if (reqSessionExp != null) {
							int reqInt = parseDeltaSeconds(reqSessionExp.getValue(), interval);
							if (reqInt < RFC4028_MIN_SESSION_EXPIRES) {
								response.addHeader(HeaderType.MIN_SE, Integer.toString(RFC4028_MIN_SESSION_EXPIRES));
								interval = RFC4028_MIN_SESSION_EXPIRES;
							} else {
								interval = reqInt;
							}
						}
						sessionExp = SessionKeepAliveUtil.buildSessionExpires(interval, REFRESHER_PARAM_UAS);
						response.addHeader(HeaderType.SESSION_EXPIRES, sessionExp);
					}
				} else {
					//use  the default value of the parameter for this message context when it is not present
					if (reqSessionExp == null) {
						if (isKeepAliveApplied) {
							sessionExp = SessionKeepAliveUtil.buildSessionExpires(getInviteInterval(), REFRESHER_PARAM_UAS);
							response.addHeader(HeaderType.SESSION_EXPIRES, sessionExp);
						}
					} else {
						// The peer offered the timer, so the response echoes the request's
						// interval and refresher; the refresher defaults to uas when the parameter
						// is absent, and an unparsable interval falls back to getInviteInterval().
						String reqInterval = reqSessionExp.getValue();
						String reqRefreshParam = reqSessionExp.getParameter(REFRESHER_PARAM);
						if (reqRefreshParam == null) {
							reqRefreshParam = REFRESHER_PARAM_UAS;
						}
						int interval = parseDeltaSeconds(reqInterval, getInviteInterval());
						sessionExp = SessionKeepAliveUtil.buildSessionExpires(interval, reqRefreshParam);
						response.addHeader(HeaderType.SESSION_EXPIRES, sessionExp);
					}
					// Require: timer is added whenever the peer's request supports the timer, even
					// if no Session-Expires was added.
					response.addHeader(HeaderType.REQUIRE, TAG_TIMER);
				}

				response.addHeader(HeaderType.SUPPORTED, TAG_TIMER);

			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
			}
		}
	}

	private int getInviteInterval() {
		if (inviteInterval < 0) {
			return RFC4028_DEFAULT_SESSION_EXPIRES;
		} else {
			return inviteInterval;
		}
	}

	/**
	 * Reads the Session-Expires on the 2xx INVITE/UPDATE response being sent, possibly placed
	 * there by addRefreshHeaders(response), and adopts its interval and refresher.
	 */
	public void updateStateForOutgoing(SipServletResponseImpl response) {
		if (!response.isSuccessResponse())
			return;
		SipServletRequestImpl request = (SipServletRequestImpl)response.getRequest();
		if (response.isInvite() || response.isUpdate()) {
			try {
				Parameterable respSessionExpires = response.getParameterableHeader("Session-Expires");
				if (respSessionExpires != null) {
					String sessionExpires = respSessionExpires.getValue();
					String refresher = respSessionExpires.getParameter(REFRESHER_PARAM);

					// An unknown refresher value is replaced by uas only for a UA; a proxy keeps
					// whatever value the response carried.
					if (isInvalidRefreshParameter(refresher)) {
						if (DEBUG.isEnabled())
							com.bea.wcp.sip.util.Debug.say("The refresher parameter value should be " + REFRESHER_PARAM_UAC + " or " + REFRESHER_PARAM_UAS
									+ ", but it is " + refresher);
						if (this.sipSession.isUA()) {
							refresher = REFRESHER_PARAM_UAS;
						}
					}

					this.negotiatedRrefresher = refresher;
					this.inviteInterval = parseDeltaSeconds(sessionExpires, getInviteInterval());

					// UAS mode makes this side REFRESHER exactly when the negotiated refresher is
					// "uas".
					createOrUpdateTimerForInvite(UAMode.UAS);
					this.isKeepAliveApplied = true;
				} else {
					boolean isReqSupportTimer = SessionKeepAliveUtil.isSupportTimer(request);
					// A proxy whose response has no Session-Expires inserts one itself, with
					// refresher=uac and the request's interval, adds Require: timer if it is
					// missing, and runs a PROXY timeout timer.
					if (sipSession.isProxy() && isReqSupportTimer) {
						//proxy setting
						Parameterable reqSessionExpire = request.getParameterableHeader("Session-Expires");
						//set the refresher param as uac
						this.negotiatedRrefresher = REFRESHER_PARAM_UAC;
						if (reqSessionExpire != null) {

							this.inviteInterval = parseDeltaSeconds(reqSessionExpire.getValue(), getInviteInterval());
						}
						String sessionExpires = SessionKeepAliveUtil.buildSessionExpires(this.getInviteInterval(), negotiatedRrefresher);
						response.addHeader("Session-Expires", sessionExpires);

						this.createOrUpdateHeaderForTag(response, "Require", TAG_TIMER);
						// start timer
						createOrUpdateTimerForInvite(null);
						isKeepAliveApplied = true;
					} else if (sipSession.isUA()) {
						if (inviteTimer != null)
							this.clearInviteTimer();
						isKeepAliveApplied = false;
					}
				}

			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
			}


		}

	}

	/**
	 * Adds the tag only when the header lacks it, so repeated calls do not duplicate "timer".
	 */
	private void createOrUpdateHeaderForTag(SipServletMessageImpl message, String headerName, String tag) {
		if (!SessionKeepAliveUtil.hasHeaderTag(message, headerName, tag)) {
			message.addHeader(headerName, tag);
		}

	}

	/**
	 * Creates the timer on first use. Otherwise it records the current time in lastExpirationTime
	 * and cancels the pending task before rescheduling. With an interval of 1800: a proxy waits
	 * 1800, a UA refresher 900, and a UA refreshee 1768. A session that is neither proxy nor UA
	 * keeps its old role and delay.
	 */
	private void createOrUpdateTimerForInvite(UAMode txnMode) {
		if (inviteTimer == null) {
			inviteTimer = new SessionTimerTask(SessionKeepAliveImpl.DialogUsage.INVITE);
		} else {
			lastExpirationTime = System.currentTimeMillis();
			inviteTimer.cancelTask();
		}

		//set the refresher role and delay value(unit seconds)
		if (sipSession.isProxy()) {
			inviteTimer.setRefreshRole(RefreshRole.PROXY);
			inviteTimer.setDelay(getInviteInterval());
		} else if (sipSession.isUA()) {
			// UAC mode is passed for responses received and UAS for responses sent. The role is
			// REFRESHER only when the negotiated refresher names this side's mode.
			boolean isRefresherRole = ( ( UAMode.UAC == txnMode && "uac".equals(this.negotiatedRrefresher) ) || ( UAMode.UAS == txnMode && "uas"
					.equals(this.negotiatedRrefresher) ) );
			if (isRefresherRole) {
				inviteTimer.setRefreshRole(RefreshRole.REFRESHER);
				inviteTimer.setDelay(getInviteInterval() / 2);
			} else {
				inviteTimer.setRefreshRole(RefreshRole.REFRESHEE);
				inviteTimer.setDelay(getInviteInterval() - RFC4028_TERMINATE_REQUEST_AHEAD);
			}
		}
		inviteTimer.scheduleTask();
	}

	/**
	 * Returns true once a 4xx has been built; a failed send is only logged and still counts as
	 * rejected. Otherwise a proxy may adjust the request's headers, and the method returns false.
	 */
	public boolean rejectRequest(SipServletRequestImpl request) {
		// check Min-Se and Session-Expires validation
		SipServletResponse response = getRejectResponse(request);
		if (response != null) {
			try {
				response.send();

			} catch (IOException e) {
				if (DEBUG.isEnabled())
					com.bea.wcp.sip.util.Debug.say("Got IOException when send 4xx response for session refresh request:" + e.getMessage());
			}
			return true;
		} else {
			// add header for refresh request
			addRefreshHeadersForProxy(request);
			return false;
		}
	}

	/**
	 * Returns null when the request is acceptable. Non-INVITE/UPDATE requests, requests without
	 * Session-Expires and peers without timer support are never rejected. For example, 60 gives
	 * 422 with Min-SE 90, "abc" gives 400, and refresher=foo gives 400.
	 */
	private SipServletResponse getRejectResponse(SipServletRequestImpl request) {
		if (request.isInvite() || request.isUpdate()) {
			try {
				Parameterable sessionExpiresHeader = request.getParameterableHeader("Session-Expires");
				// return null if request don't have Session-Expires
				// header or peer don't support session refresh
				if (sessionExpiresHeader == null || !SessionKeepAliveUtil.isSupportTimer(request))
					return null;

				int interval;
				try {
					// Uses a strict parse here, unlike parseDeltaSeconds, so a non-numeric value
					// becomes a 400 rather than a fallback. A negative number passes the parse and
					// then fails the 90-second check.
					interval = Integer.parseInt(sessionExpiresHeader.getValue());
				} catch (NumberFormatException e) {
					if (DEBUG.isEnabled())
						com.bea.wcp.sip.util.Debug.say("The Session-Expires value is not a number: " + sessionExpiresHeader.getValue());
					return request.createResponse(SipServletResponse.SC_BAD_REQUEST,
							"Invalid Session-Expires");
				}
				if (interval < RFC4028_MIN_SESSION_EXPIRES) {
					SipServletResponse response = request.createResponse(SipServletResponse.SC_SESSION_INTERVAL_TOO_SMALL);
					response.setHeader("Min-SE", Integer.toString(RFC4028_MIN_SESSION_EXPIRES));
					return response;
				} else {
					// check whether the refresher parameter has legal value or not
					String refreshParam = sessionExpiresHeader.getParameter(REFRESHER_PARAM); //get the refresher param
					if (isInvalidRefreshParameter(refreshParam)) {
						if (DEBUG.isEnabled())
							com.bea.wcp.sip.util.Debug.say("The refresher parameter value should be " + REFRESHER_PARAM_UAC + " or " + REFRESHER_PARAM_UAS
									+ ", but it is " + refreshParam);
						// return 400 response
						return request.createResponse(SipServletResponse.SC_BAD_REQUEST,
								"Invalid Refresher Parameter of Session-Expires");
					}
					return null;
				}
			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Null, non-numeric or negative input yields the default. For example, ("600", 1800) gives 600
	 * and ("-5", 1800) gives 1800.
	 */
	private static int parseDeltaSeconds(String value, int defaultValue) {
		if (value != null) {
			try {
				int seconds = Integer.parseInt(value);
				if (seconds >= 0) {
					return seconds;
				}
			} catch (NumberFormatException e) {
				if (DEBUG.isEnabled())
					com.bea.wcp.sip.util.Debug.say("The delta-seconds value is not a number: " + value);
			}
		}
		return defaultValue;
	}

	/**
	 * A missing (null) refresher parameter counts as valid; only a present value other than uac or
	 * uas is invalid.
	 */
	private boolean isInvalidRefreshParameter(String refreshParam) {
		if (refreshParam != null && (!REFRESHER_PARAM_UAC.equals(refreshParam) && !REFRESHER_PARAM_UAS.equals(refreshParam))) {

			return true;
		} else {
			return false;
		}
	}

	private void addRefreshHeadersForProxy(SipServletRequestImpl request) {
		if (!sipSession.isProxy()) {
			return;
		}

		if (request.isInvite() || request.isUpdate()) {
			try {
				Parameterable sessionExpiresHeader = request.getParameterableHeader("Session-Expires");
				String minSeHeader = request.getHeader("Min-SE");
				// When the request carries Session-Expires but lacks timer support, Min-SE is
				// raised to at least 90 and a shorter Session-Expires is lifted to Min-SE. For
				// example, Session-Expires 100 with Min-SE 120 rewrites the header to 120, keeping
				// the original refresher.
				if (sessionExpiresHeader != null) {
					int interval = parseDeltaSeconds(sessionExpiresHeader.getValue(), getInviteInterval());
					//use the min se in request header if it exists
					if (minSeHeader != null) {
						maxMinSe = parseDeltaSeconds(minSeHeader, maxMinSe);
					}
					// check whether it is supported to reset invite timeout
					boolean isReqSupportTimer = SessionKeepAliveUtil.isSupportTimer(request);
					if (!isReqSupportTimer) { // re-set session-expires header for proxy
						if (maxMinSe < RFC4028_MIN_SESSION_EXPIRES) {
							maxMinSe = RFC4028_MIN_SESSION_EXPIRES;
							request.setHeaderField(HeaderType.MIN_SE, maxMinSe);
						}
						// reset the session-expires header if less than the min Se
						if (interval < maxMinSe) {
							this.inviteInterval = maxMinSe;
							String refresher = sessionExpiresHeader.getParameter(REFRESHER_PARAM);
							String sessionExpires = SessionKeepAliveUtil.buildSessionExpires(getInviteInterval(), refresher);
							request.setHeader("Session-Expires", sessionExpires);
						}
					}
				} // when session-expires header is not present, add it for proxy
				else if (isKeepAliveApplied) {
					int interval = getInviteInterval();
					if (minSeHeader != null) {
						maxMinSe = parseDeltaSeconds(minSeHeader, maxMinSe);
						if (maxMinSe < RFC4028_MIN_SESSION_EXPIRES) {
							maxMinSe = RFC4028_MIN_SESSION_EXPIRES;
							request.setHeaderField(HeaderType.MIN_SE, maxMinSe);
						}
					}

					if (interval < maxMinSe) {
						this.inviteInterval = maxMinSe;
					}
					request.addHeader("Session-Expires", Integer.toString(getInviteInterval()));
				}

			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
			}
		}

	}

	/**
	 * Runs only for a UA. Header capture and 422 handling happen for any status before the 2xx
	 * check.
	 */
	public void updateStateForIncoming(SipServletResponseImpl response) {
		if (!sipSession.isUA())
			return;
		SipServletRequestImpl request = (SipServletRequestImpl)response.getRequest();
		if (response.isInvite() || response.isUpdate()) {
			updateFlagsForRefreshRequestResponse(response);
		}
		if (!response.isSuccessResponse()) {
			return;
		}

		if (response.isInvite() || response.isUpdate()) {
			boolean isReqSupportTimer = SessionKeepAliveUtil.isSupportTimer(request);
			try {
				Parameterable respSessionExpires = response.getParameterableHeader("Session-Expires");

				// The request offered the timer. The response's Session-Expires wins, with an
				// invalid refresher becoming uac. Failing that, the request's own Session-Expires
				// is used with refresher uac. With neither, the timer is stopped.
				if (isReqSupportTimer) {
					//whether peer support timer
					if (respSessionExpires != null) {
						String sessionExpires = respSessionExpires.getValue();
						String refresher = respSessionExpires.getParameter(REFRESHER_PARAM);

						this.inviteInterval = parseDeltaSeconds(sessionExpires, getInviteInterval());
						if (isInvalidRefreshParameter(refresher)) {
							if (DEBUG.isEnabled())
								com.bea.wcp.sip.util.Debug.say("The refresher parameter value should be " + REFRESHER_PARAM_UAC + " or " + REFRESHER_PARAM_UAS
										+ ", but it is " + refresher);
							this.negotiatedRrefresher = REFRESHER_PARAM_UAC;
						} else {
							this.negotiatedRrefresher = refresher;
						}

						// UAC mode, because this side sent the request, makes it REFRESHER when
						// the negotiated refresher is "uac".
						createOrUpdateTimerForInvite(UAMode.UAC);
						isKeepAliveApplied = true;
					} else {
						Parameterable reqSessionExpires = request.getParameterableHeader("Session-Expires");
						if (reqSessionExpires != null) {
							this.negotiatedRrefresher = REFRESHER_PARAM_UAC;
							this.inviteInterval = parseDeltaSeconds(reqSessionExpires.getValue(), getInviteInterval());

							createOrUpdateTimerForInvite(UAMode.UAC);
							isKeepAliveApplied = true;
						} else {
							this.clearInviteTimer();
							isKeepAliveApplied = false;
						}

					}
				} else {
					//set refresh mode for third-party refresher case
					if (respSessionExpires != null) {
						// The request did not offer the timer, yet the answer set one, so the far
						// side refreshes; UAC mode with "uas" makes this side REFRESHEE.
						this.negotiatedRrefresher = REFRESHER_PARAM_UAS;
						this.inviteInterval = parseDeltaSeconds(respSessionExpires.getValue(), getInviteInterval());

						createOrUpdateTimerForInvite(UAMode.UAC);
						isKeepAliveApplied = true;

					} else if (inviteTimer != null) {
						// Restarts the existing timer with its previous role and delay.
						inviteTimer.scheduleTask();
					}
				}
				// Min-SE comes from the response when present, otherwise from the request.
				updateMinSe(response);

			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
			}

		}
	}

	private void updateMinSe(SipServletResponse response) {
		if (!updateMinSe((SipServletMessage)response)) {
			updateMinSe(response.getRequest());
		}
	}

	/**
	 * Returns true when the header exists. The parsed value overwrites maxMinSe even if it is
	 * smaller; an unparsable value keeps the current one.
	 */
	private boolean updateMinSe(SipServletMessage msg) {
		boolean result = false;
		String msgMinSE = msg.getHeader("Min-SE");
		if (msgMinSE != null) {
			this.maxMinSe = parseDeltaSeconds(msgMinSE, this.maxMinSe);
			result = true;
		}
		return result;
	}

	/**
	 * Captured header values stick, because each is set only while still null.
	 */
	private void updateFlagsForRefreshRequestResponse(SipServletResponseImpl response) {
		int sc = response.getStatus();
		SipServletRequestImpl request = (SipServletRequestImpl)response.getRequest();
		if (( sc == SipServletResponse.SC_SESSION_INTERVAL_TOO_SMALL || response.isSuccessResponse() )
				&& SessionKeepAliveUtil.isSupportTimer(request)) {
			if (supportedHeader == null) {
				supportedHeader = getHeaderValues(request, "Supported");
			}
			if (requireHeader == null) {
				requireHeader = getHeaderValues(request, "Require");
			}
			if (proxyRequireHeader == null) {
				proxyRequireHeader = getHeaderValues(request, "Proxy-Require");
			}

		}

		// On 422, maxMinSe is raised but never lowered; an absent or bad Min-SE counts as 90. For
		// example, maxMinSe 90 with Min-SE 300 becomes 300, so later addRefreshHeaders(request)
		// calls use at least 300.
		if (SipServletResponse.SC_SESSION_INTERVAL_TOO_SMALL == sc) {
			String minSeHeader = response.getHeader("Min-SE");
			int minSe = parseDeltaSeconds(minSeHeader, RFC4028_MIN_SESSION_EXPIRES);
			if (this.maxMinSe < minSe) {
				this.maxMinSe = minSe;
			}
			//re-invite
			try {
				Parameterable reqSessionExpires = request.getParameterableHeader("Session-Expires");
				if (reqSessionExpires != null) {
					this.inviteInterval = parseDeltaSeconds(reqSessionExpires.getValue(), getInviteInterval());
				}
			} catch (ServletParseException e) {
				SessionKeepAliveUtil.handleServletParseException(e);
			}
			isKeepAliveApplied = true;
			// A new INVITE is created in the same session; a send failure is only logged.
			SipServletRequest reInviterequest = response.getSession().createRequest("INVITE");
			try {
				reInviterequest.send();
			} catch (IOException e) {
				if (DEBUG.isEnabled())
					com.bea.wcp.sip.util.Debug.say("failed to send re-INVITE refresh request." + e.getMessage());
			}

		}
	}

	/**
	 * Joins every value with commas, so "timer" and "100rel" give "timer,100rel". Returns null
	 * when the header is absent.
	 */
	private String getHeaderValues(SipServletMessageImpl sipMsg, String headerName) {
		ListIterator<String> supportedList = sipMsg.getHeaders(headerName);
		if (supportedList.hasNext()) {
			StringBuilder headerValues = new StringBuilder();
			while (supportedList.hasNext()) {
				String supportTag = supportedList.next();
				headerValues.append(supportTag);
				if (supportedList.hasNext()) {
					headerValues.append(",");
				}
			}
			return headerValues.toString();
		} else {
			return null;
		}
	}

	final class SessionTimerTask implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * -1 means nothing is scheduled on the call state.
		 */
		private int timerId = -1;
		private int deltaSeconds;
		/**
		 * Expected firing time in epoch seconds, read by getRemainingTime.
		 */
		private long startTime;
		private final DialogUsage dialogUsage;
		private RefreshRole refreshRole;
		/**
		 * Retry task used while an INVITE/UPDATE transaction blocks a refresh.
		 */
		private GlaringTimerTask refreshDelayTask = null;

		SessionTimerTask(DialogUsage usage) {
			this.dialogUsage = usage;
		}

		void setDelay(int seconds) {
			this.deltaSeconds = seconds;
		}

		void setRefreshRole(RefreshRole role) {
			this.refreshRole = role;
		}

		RefreshRole getRefreshRole() {
			return this.refreshRole;
		}

		@Override
		public void run() {
			// A refresher postpones the refresh by 32 seconds while any INVITE/UPDATE transaction
			// is ongoing; otherwise it records the time and raises the refresh event.
			if (SessionKeepAliveImpl.DialogUsage.INVITE == dialogUsage && RefreshRole.REFRESHER == refreshRole) {
				boolean hasOngoingOfferAnswer = SessionKeepAliveImpl.hasOngoingOfferAnswerForUA(sipSession);
				if (hasOngoingOfferAnswer) {
					this.refreshDelayTask = new GlaringTimerTask();
					refreshDelayTask.scheduleTask(RFC4028_TERMINATE_REQUEST_AHEAD);
				} else {
					lastExpirationTime = System.currentTimeMillis();
					sipSession.fireSessionTimeToRefresh();
				}
			} else if (SessionKeepAliveImpl.DialogUsage.INVITE == dialogUsage && RefreshRole.REFRESHEE == refreshRole) {
				sipSession.fireSessionTimeout();
			} else if (RefreshRole.PROXY == refreshRole) {
				sipSession.fireSessionTimeout();
			}
		}

		public void scheduleTask() {
			if (timerId != -1) {
				sipSession.getCallState().cancelTimer(timerId);
			}

			// The delay is converted to milliseconds and clamped to the range 0 to
			// Integer.MAX_VALUE. For example, 1800 gives 1800000 and -10 gives 0. startTime,
			// however, uses the unclamped seconds.
			timerId = sipSession.getCallState().scheduleTimer(this, (int) Math.min(Math.max(deltaSeconds, 0) * 1000L, Integer.MAX_VALUE));

			startTime = System.currentTimeMillis() / 1000L + deltaSeconds;
			// A fresh schedule supersedes any pending retry.
			if (refreshDelayTask != null) {
				refreshDelayTask.cancelTask();
				refreshDelayTask = null;
			}
		}

		/**
		 * The retry task is cancelled only when a main timer is scheduled.
		 */
		public void cancelTask() {
			if (this.timerId != -1) {
				sipSession.getCallState().cancelTimer(timerId);
				timerId = -1;
				if (refreshDelayTask != null) {
					refreshDelayTask.cancelTask();
					refreshDelayTask = null;
				}
			}
		}

		@Override
		public String toString() {
			return "Timer-Session-Refresh";
		}

		public long getStartTime() {
			return this.startTime;
		}
	}

	/**
	 * Retries every 32 seconds until no INVITE/UPDATE transaction is ongoing, then raises the
	 * refresh event.
	 */
	final class GlaringTimerTask implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;
		private int timerId = -1;

		@Override
		public void run() {
			boolean hasOngoingOfferAnswer = SessionKeepAliveImpl.hasOngoingOfferAnswerForUA(sipSession);
			if (hasOngoingOfferAnswer) {
				scheduleTask(RFC4028_TERMINATE_REQUEST_AHEAD);
			} else {

				lastExpirationTime = System.currentTimeMillis();
				sipSession.fireSessionTimeToRefresh();
			}
		}

		public void scheduleTask(int seconds) {
			if (timerId != -1) {
				sipSession.getCallState().cancelTimer(timerId);
			}

			// Unlike SessionTimerTask, no clamping is applied; the shown callers pass 32, which
			// gives 32000 ms.
			timerId = sipSession.getCallState().scheduleTimer(this, seconds * 1000);
		}

		public void cancelTask() {
			if (this.timerId != -1) {
				sipSession.getCallState().cancelTimer(timerId);
				timerId = -1;
			}
		}
	}

	/**
	 * Returns true if any ongoing client or server transaction carries an INVITE or UPDATE
	 * request; a non-UA session always gives false.
	 */
	static boolean hasOngoingOfferAnswerForUA(SipSessionImpl sipSession) {
		// only check the ongoing client transaction and server transaction for UA
		if (!sipSession.isUA())
			return false;
		for (ClientTransaction ctxn: sipSession.getOngoingClientTransactions()) {
			SipServletRequestImpl request = ctxn.getRequest();
			if (!(request.isInvite() || request.isUpdate())) {
				continue;
			}
			return true;
		}
		for (ServerTransaction stxn: sipSession.getOngoingServerTransactions()) {
			SipServletRequestImpl request = stxn.getRequest();
			if (!(request.isInvite() || request.isUpdate())) {
				continue;
			}
			return true;
		}
		return false;
	}

	void clear() {

		// After sipSession is nulled, methods that dereference it, such as isRefresher, throw
		// NullPointerException.
		this.clearTimers();

		this.sipSession = null;
	}

	private void clearTimers() {

		this.clearInviteTimer();
	}

	/**
	 * Also forgets the refresher, so the next negotiation starts without a stale role.
	 */
	private void clearInviteTimer() {
		if (this.inviteTimer != null) {
			this.inviteTimer.cancelTask();
			this.negotiatedRrefresher = null;
			this.inviteTimer = null;
		}
	}

	@Override
	public int getExpirationInterval() {
		if (!isKeepAliveApplied) {
			return -1;
		} else {
			return this.getInviteInterval();
		}
	}

	@Override
	public Callback getExpiryCallback() {
		return this.expiryCallback;
	}

	@Override
	public long getLastExpirationTime() {
		return this.lastExpirationTime;
	}

	@Override
	public Callback getRefreshCallback() {
		return this.refreshCallback;
	}

	/**
	 * A refreshee reports the full interval rather than a countdown. A refresher gets the seconds
	 * left until its timer fires, floored at 0; for example, startTime 1000900 at now 1000000
	 * gives 900.
	 */
	@Override
	public long getRemainingTime() {
		if (!isKeepAliveApplied) { // return -1 when session not apply for refresh
			return -1L;
		}
		if (!this.isRefresher()){
			return this.getExpirationInterval();
		}
		if (this.inviteTimer == null) {
			return -1L;
		} else {
			long remainingT = this.inviteTimer.getStartTime() - System.currentTimeMillis() / 1000; //seconds

			if (remainingT < 0) {
				remainingT = 0L;
			}
			return remainingT;
		}
	}

	@Override
	public void setExpiryCallback(Callback callback) {
		this.expiryCallback = callback;
	}

	@Override
	public void setRefreshCallback(Callback callback) {
        this.refreshCallback = callback;
	}

	/**
	 * The order here must match readExternal field by field. The transient facade is not written.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(refreshCallback);
		out.writeObject(expiryCallback);
		out.writeInt(minInterval);
		out.writeInt(defInterval);
		out.writeObject(supportedHeader);
		out.writeObject(requireHeader);
		out.writeObject(proxyRequireHeader);
		out.writeInt(inviteInterval);
		out.writeInt(maxMinSe);
		out.writeObject(negotiatedRrefresher);
		out.writeObject(inviteTimer);
		out.writeObject(sipSession);
		out.writeLong(lastExpirationTime);
		out.writeBoolean(isKeepAliveApplied);

	}

	/**
	 * Reads in exactly the order writeExternal wrote; facade stays null afterwards.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.refreshCallback = (Callback)in.readObject();
		this.expiryCallback = (Callback)in.readObject();
		this.minInterval = in.readInt();
		this.defInterval = in.readInt();
		this.supportedHeader = (String)in.readObject();
		this.requireHeader = (String)in.readObject();
		this.proxyRequireHeader = (String)in.readObject();
		this.inviteInterval = in.readInt();
		this.maxMinSe = in.readInt();
		this.negotiatedRrefresher = (String)in.readObject();
		this.inviteTimer = (SessionTimerTask)in.readObject();
		this.sipSession = (SipSessionImpl)in.readObject();
		this.lastExpirationTime = in.readLong();
		this.isKeepAliveApplied = in.readBoolean();

	}

}
