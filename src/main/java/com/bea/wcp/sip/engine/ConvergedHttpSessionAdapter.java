/*
 * Presents an HTTP session as a converged session linked to a SIP application session. wrapSession
 * binds the adapter to a new ConvergedHttpSessionImpl and, when the URL path parameters carry an
 * encoded application-session id, associates that id. Application-session lookups run under the
 * call-state manager's lock. With no stored id, the lock is entered without a key; with an id, the
 * id is split, its cluster part is checked against this server, and the lock is taken on its key.
 * The HttpSession methods delegate to impl, so wrapSession must run first or they throw
 * NullPointerException.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CallStateManager;
import com.bea.wcp.sip.engine.server.ConvergedHttpSessionImpl;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.util.IDUtils;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.sip.ConvergedHttpSession;
import javax.servlet.sip.SipApplicationSession;

import weblogic.servlet.internal.session.SessionInternal;

public class ConvergedHttpSessionAdapter
        implements ConvergedHttpSession, Serializable {
	
	/**
	 * Stays null until wrapSession runs, and a second wrapSession call replaces it.
	 */
	private ConvergedHttpSessionImpl impl = null;
	
	public ConvergedHttpSessionAdapter wrapSession(HttpSession hs,
			String pathParameters) {
		impl = new ConvergedHttpSessionImpl(hs, this);
		if (pathParameters!=null) {
			checkEncodedApplicationSession(pathParameters, hs);
		}
		return this;
	}
	private void checkEncodedApplicationSession(String parameters,
			HttpSession hs) {
		
		// only when the http session is not yet associated with an application session
		if (parameters == null || 
				((SessionInternal) hs).getInternalAttribute(
						CanaryConstants.PNAME_APPSESSION) != null) {
			return;
		}
		
		StringBuilder para = new StringBuilder(";").append(CanaryConstants.PNAME_APPSESSION).append("=");	
		
		// Only the search is lower-cased, so the key matches in any case, while the value is cut
		// from the original string and keeps its case. This works because the key constant is
		// itself lower case. For example, ";jsessionid=x;SipAppSessionId=Ab12;foo" gives
		// "Ab12;foo" after the key and "Ab12" after cutting at the next ';'.
		int idx = parameters.toLowerCase().indexOf(para.toString());
		if (idx < 0) {
			return;
		}
		String encodedId = parameters.substring(idx + para.length());
		idx = encodedId.indexOf(';');
		if (idx != -1) {
			encodedId = encodedId.substring(0, idx);
		}
		associateApplicationSession(encodedId);	
	}
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.sip.ConvergedHttpSession#getApplicationSession()
     */
    public SipApplicationSession getApplicationSession() {
    	String appSessId = getApplicationSessionId();
    	if (appSessId == null) {
    		// With no id stored, the lock is entered without a key, and impl decides which
    		// application session to return.
    		CallStateManager.LockResult lr = 
    			SipService.getService().
    				getSipServer().getCallStateManager().enter();
    		try {
    			return SipApplicationSessionAdapter.wrapImpl(impl.getApplicationSession());
    		} finally {
    			// Released in finally so the lock is freed even if impl throws.
    			lr.leave();
    		}
    	} else {
    		return getApplicationSession(appSessId, false);
    	}
    }
    private SipApplicationSession getApplicationSession(
    		String appSessId, boolean associate) {
        if (appSessId == null) {
	          throw new IllegalArgumentException(
	              "Input application sesssion ID is null!");
        }
    	// A null result means the id could not be split, and the caller gets null. Otherwise index
    	// 2 is checked as the cluster id, index 1 selects the call-state lock, and index 0 goes to
    	// impl.
    	String[] ids = IDUtils.getIdsFromAppSessionId(appSessId);
        if (ids == null) {
        	return null;
        }
        // Runs before any lock is taken, so an id from another cluster throws
        // IllegalStateException without entering the call-state manager.
        checkClusterId(ids[2]);   	
	    CallStateManager.LockResult lr = 
			SipService.getService().
				getSipServer().getCallStateManager().enter(ids[1]);
	    try {
	    	return SipApplicationSessionAdapter.wrapImpl(
	    			impl.getApplicationSession(lr.cs, ids[0], associate));
	    } finally {
	    	lr.leave();
	    }
    }
    /**
     * Does nothing once the session has an id. Otherwise it looks the id up with associate set to
     * true and discards the result, so an id that cannot be split is silently ignored. A null id
     * throws IllegalArgumentException.
     */
    public void associateApplicationSession(String encodedAppSessId) {  	
    	if (getApplicationSessionId() != null) {
    		return;
    	}
    	getApplicationSession(encodedAppSessId, true);
	}
	private String getApplicationSessionId() {
		SessionInternal sess = (SessionInternal) impl.getHttpSession();
    	return (String) sess.getInternalAttribute(CanaryConstants.PNAME_SIPAPPSESSION);
	}

    /**
     * Null is rejected here before impl sees it.
     */
    public String encodeURL(String url)
    { if (url == null) {
		throw new IllegalArgumentException("url was null");
	}
      return impl.encodeURL(url);
    }
    public String encodeURL(String relativePath, String scheme)
    { if (relativePath == null) {
		throw new IllegalArgumentException("null relativePath");
	}
      if (scheme == null) {
		throw new IllegalArgumentException("null scheme");
	}
      return impl.encodeURL(relativePath, scheme);
    }
    
    // make sure that the given cluster id is the same as the one of current instance.
    private void checkClusterId(String clusterId) {
    	// Equality is tested on the server's own hex string, so a null clusterId fails the check
    	// and throws.
    	if (SipService.getService().getSipServer().
    			getSipServerRuntimeMBean().getClusterIdHexString().
    			equals(clusterId)) {
    		return;
    	}
    	throw new IllegalStateException("Trying to retrive Call-State information from the wrong cluster");
    }
    
    
    public long getCreationTime()
    { return impl.getCreationTime(); }

    public String getId()
    { return impl.getId(); }

    public long getLastAccessedTime()
    { return impl.getLastAccessedTime(); }

    public ServletContext getServletContext()
    { return impl.getServletContext(); }

    public void setMaxInactiveInterval(int i)
    { impl.setMaxInactiveInterval(i); }

    public int getMaxInactiveInterval()
    { return impl.getMaxInactiveInterval(); }

  public HttpSessionContext getSessionContext()
    { return impl.getSessionContext(); }

    public Object getAttribute(String s)
    { return impl.getAttribute(s); }

    public Object getValue(String s)
    { return impl.getValue(s); }

    public Enumeration getAttributeNames()
    { return impl.getAttributeNames(); }

    public String[] getValueNames()
    { return impl.getValueNames(); }

    public void setAttribute(String s, Object o)
    { impl.setAttribute(s, o); }

    public void putValue(String s, Object o)
    { impl.putValue(s, o); }

    public void removeAttribute(String s)
    { impl.removeAttribute(s); }

    public void removeValue(String s)
    { impl.removeValue(s); }

    public void invalidate()
    { impl.invalidate(); }

    public boolean isNew()
    { return impl.isNew(); }
}
