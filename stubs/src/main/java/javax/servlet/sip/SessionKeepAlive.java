// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.SessionKeepAlive, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.io.Serializable;

/**
 * The session keep-alive (RFC 4028 session timer) of a SipSession.
 */
public interface SessionKeepAlive extends Serializable {

    boolean isRefresher();

    int getExpirationInterval();

    long getLastExpirationTime();

    long getRemainingTime();

    Callback getRefreshCallback();

    void setRefreshCallback(Callback callback);

    Callback getExpiryCallback();

    void setExpiryCallback(Callback callback);

    /**
     * Called by the container when the session is to be refreshed or has expired.
     */
    interface Callback {
        void handle(SipSession session);
    }

    /**
     * Keep-alive settings of a message, for the session it creates or refreshes.
     */
    interface Preference {
        boolean getEnabled();

        void setEnabled(boolean enabled);

        int getExpiration();

        void setExpiration(int expiration);

        int getMinimumExpiration();

        void setMinimumExpiration(int minimumExpiration);

        Refresher getRefresher();

        void setRefresher(Refresher refresher);
    }

    /**
     * Which side refreshes the session.
     */
    enum Refresher {
        UAC, UAS, NONE
    }
}
