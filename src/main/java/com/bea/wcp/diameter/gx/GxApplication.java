/*
 * Gx client application that reports the Gx application id from the PCRF definitions and creates
 * GxClientSession instances tied to itself, either with no id given or with a given id and parent.
 */
package com.bea.wcp.diameter.gx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

public class GxApplication extends ClientApplication {

    public static final ApplicationId ID = PCRFDefinitions.GX_APPLICATION_ID;

    @Override
    public final ApplicationId getId() {
        return ID;
    }

    @Override
    public final GxClientSession createSession() {
        return new GxClientSession(this);
    }

    @Override
    public GxClientSession createSession(String id, Object parent) {
        return new GxClientSession(this, id, parent);
    }
}
