package com.bea.wcp.diameter.gxx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.RAR;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

/**
 * <p>The <b>com.bea.wcp.diameter.gxx.GxxApplication</b> class extends the
 * com.bea.wcp.diameter.ClientApplication class to provide the definition
 * for the Gxx application.</p> 
 *
 */
public class GxxApplication extends ClientApplication {
    /**
     * The application identifier of the Gxx client application.
     *
     * @see GxxApplication#getId
     */
    public static final ApplicationId ID = PCRFDefinitions.GXX_APPLICATION_ID;

    /**
     * This method returns the application identifier of this application, which
     * is defined by the constant ID.
     *
     * @return a com.bea.wcp.diameter.ApplicationId
     */
    @Override
    public final ApplicationId getId() {
        return ID;
    }

    /**
     * This method constructs and returns a Gxx client session object.
     *
     * @return a com.bea.wcp.diameter.gxx.GxxClientSession
     * @see GxxApplication#createSession
     */
    public final GxxClientSession createClientSession() {
        // Each call makes a new session; none is cached or reused.
        return new GxxClientSession(this);
    }

    /**
     * This method constructs and returns a Gxx client session object with the
     * specified session identifier and user-attachment object
     *
     * @param id a java.lang.String
     * @param parent a java.lang.Object
     * @return a com.bea.wcp.diameter.gxx.GxxClientSession
     */
    @Override
    public GxxClientSession createSession(String id, Object parent) {
        // The id and parent are passed unchanged to the session constructor.
        return new GxxClientSession(this, id, parent);
    }

    /**
     * This method constructs and returns a Gxx Re-Auth-Request (RAR) object of
     * the specified re-auth request type, using a new client session.
     *
     * @param type a com.bea.wcp.diameter.pcrf.PCRFDefinitions.ReAuthRequestType
     * @return a com.bea.wcp.diameter.RAR
     *
     * @see GxxClientSession#createRAR
     */
    public final RAR createRAR(PCRFDefinitions.ReAuthRequestType type) {
        // A fresh session is made for every call, so each RAR gets its own session id, and the
        // pending-request check in createRAR never fires here.
        GxxClientSession session = createClientSession();
        return session.createRAR(type);
    }
}
