/*
 * Wraps another SipApplicationConfiguration and forwards every interface call to it unchanged,
 * returning its results. The wrapper keeps no state of its own, so the setter also acts on the
 * wrapped object.
 */
package com.bea.wcp.sip.engine;

import javax.servlet.sip.SipApplicationConfiguration;

/**
 * These functions just delegate the different configuration calls to the
 * wrapped configuration object.
 */
public class SipApplicationConfigurationAdapter implements SipApplicationConfiguration {

    private final SipApplicationConfiguration impl;

    /**
     * No null check is made, so a null impl is accepted here and fails only on the first forwarded
     * call.
     */
    public SipApplicationConfigurationAdapter(SipApplicationConfiguration impl) {
        this.impl = impl;
    }

    public String getApplicationName() {
        return impl.getApplicationName();
    }

    public boolean getDistributable() {         
        return impl.getDistributable();
    }
    
    public String getMainServlet() {
        return impl.getMainServlet();
    }

    public int getProxyTimeout() {
        return impl.getProxyTimeout();
    }

    public int getSessionTimeout() {
        return impl.getSessionTimeout();
    }

    public void setMainServlet(String string) {
        impl.setMainServlet(string);
    }
}
