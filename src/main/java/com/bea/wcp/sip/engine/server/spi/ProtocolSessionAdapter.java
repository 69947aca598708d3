package com.bea.wcp.sip.engine.server.spi;

import java.io.Serializable;

/**
 * The Wlss container uses an adapter to all protocol session types.
 * See SipSession as an example.
 * <p>
 * The capability that containers have to adapt protocol sessions is
 * providing a means to test where a given protocol session should
 * be created on a given server.
 *
 * @param <T> protocol session type.
 */
public interface ProtocolSessionAdapter<T> extends Serializable {

    /**
     * Gets the id of the adapted protocol session.
     *
     * @return id of the adapted protocol session.
     */
    public String getId();

    /**
     * Gets the id of the application session of the adapted protocol session.
     * 
     * @return application session id
     */
    public String getApplicationSessionId();

    /**
     * Gets the type of the adapted protocol session.
     *
     * @return type of the adapted protocol session.
     */
    public Class<T> getSessionType();

    /**
     * Gets the adapted protocol session.
     *
     * @return adapted protocol session.
     */
    public T getSession();

    /**
     * If the protocol session has already been 
     * invalidated and this method has been called on the
     * protocol session, this method does nothing. Else,
     * this method sets flags to prevent future operations
     * on the protocol session which are disallowed once
     * a protocol session has been invalidated.
     *
     */
    public void invalidate();
}
