/*
 * Keeps an application session's set of protocol sessions in step with lifecycle events: on CREATE
 * the protocol session adapter is added to the application session's implementation, on DESTROY it
 * is removed, and any other event is ignored. Each observer is tagged with the protocol name it
 * was built with.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SipApplicationSessionAdapter;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionAdapter;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionObserver;

import javax.servlet.sip.SipApplicationSession;

public class ProtocolSessionObserverImpl implements ProtocolSessionObserver {

    private String protocolName;

    public ProtocolSessionObserverImpl(String protocolName) {
        this.protocolName = protocolName;
    }
    
    public <T> void inform(ProtocolSessionAdapter<T> psAdapter, SipApplicationSession sas, Event event) {
        // Both arguments are checked before use, so a null fails here with a clear message instead
        // of deeper in the switch.
        if(psAdapter == null)
            throw new NullPointerException("ProtocolSessionAdapter should not be null");
        if(sas == null) 
            throw new NullPointerException("SipApplicationSession should not be null");
        SipApplicationSessionAdapter sasAdapter;
        // Accepts either a raw implementation, wrapped into its facade, or an object that is
        // already the facade; any other SipApplicationSession type fails the cast with
        // ClassCastException.
        if(sas instanceof SipApplicationSessionImpl) {
            SipApplicationSessionImpl sasImp = (SipApplicationSessionImpl) sas;
            sasAdapter = (SipApplicationSessionAdapter) SipApplicationSessionAdapter.wrapImpl(sasImp); // get facade of sip-app-session
            
        }
        else
            sasAdapter = (SipApplicationSessionAdapter) sas; // a facade
        switch(event) {
            case CREATE:
                sasAdapter.getImpl().addSession(psAdapter);
                break;
            case DESTROY:
                sasAdapter.getImpl().removeSession(psAdapter);
                break;
            default:
                break;
        }
    }

    public String getProtocolName() {
        return protocolName;
    }


}
