package com.bea.wcp.sip;

import com.bea.wcp.sip.engine.server.LockTimeoutException;

import java.util.concurrent.TimeUnit;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipSessionsUtil;

/**
 * Lock-aware access to application sessions by id. getApplicationSession returns with the lock
 * held, or throws LockTimeoutException when the wait runs out. doAction holds the lock only while
 * the action runs.
 */
public interface WlssSipSessionsUtil extends SipSessionsUtil {

  /*
   * This will get a SipApplicationSession but if the app session is
   * already locked, this call blocks until either the timeout occurs or
   * the SipApplicationSession becomes unlocked. If the call succeeds, the
   * SipApplicationSession lock is obtained.
   */
  public SipApplicationSession getApplicationSession(String appSessionId, long timeout, TimeUnit timeunit) throws LockTimeoutException;

  /*
   * This allows access to a SipApplicationSession that is not currently locked
   * and for the duration of the doAction, the SipApplicationSession is locked
   * and not accessible from any other thread. Only valid for WLSS App Sessions.
   */
  public Object doAction(String appSessionId, WlssAction action) throws Exception;

  /*
   * Note that the action must be serializable - else an exception will be
   * thrown.
   */
  public void doAsynchronousAction(String appSessionId, WlssAsynchronousAction action);

  /*
   * This method will check to see if the app session is locked.
   */
  public boolean hasLock(String id);
}
