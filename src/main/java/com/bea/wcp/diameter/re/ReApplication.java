/*
 * Client-side Re application that reports the Re application id and creates ReClientSession
 * objects bound to itself, either with a generated identity or with a given session id and
 * context.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.ClientApplication;

/**
 * RE application object
 */
public class ReApplication extends ClientApplication {
    public static final ApplicationId ID = ReConstants.RE_APPLICATION_ID;

    @Override
    public ApplicationId getId() {
        return ID;
    }

    @Override
    public ReClientSession createSession() {
        return new ReClientSession(this);
    }

    @Override
    public ReClientSession createSession(String id, Object context) {
        return new ReClientSession(this, id, context);
    }
}
