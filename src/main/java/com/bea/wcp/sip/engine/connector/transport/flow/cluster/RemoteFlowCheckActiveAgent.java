/*
 * Coherence task that runs on the member owning a flow. It looks up the local flow by token and
 * records its isActive value, which reaches the caller through getResult and execForRemoteFlow.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.tangosol.net.AbstractInvocable;

/**
 * remote agent for isActive() method in FlowManager
 *
 */
public class RemoteFlowCheckActiveAgent
    extends AbstractInvocable
{
    private static final long serialVersionUID = 1L;
    private String token;
    /**
     * Stays false when the token has no local flow on the member where run executes.
     */
    private boolean result = false;

    public RemoteFlowCheckActiveAgent(String pToken)
    {
        this.token = pToken;
    }

    public final void run()
    {
        FlowImpl impl = FlowManager.getInstance().lookupLocalFlowImpl(token);
        if (impl != null)
        {
            result = impl.isActive();
        }
    }

    public final Object getResult()
    {
        return result;
    }
}
