/*
 * Coherence task that runs on the member owning a flow. It applies the same state update as a
 * local updateFlowState call: it activates a flow that is still initialized, then sets a new flow
 * timer unless -1 was given.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.tangosol.net.AbstractInvocable;

/**
 * remote agent for updateFlowState method in FlowManager
 *
 */
public class RemoteFlowUpdateStateAgent
    extends AbstractInvocable
{
    private static final long serialVersionUID = 1L;
    private String token;
    private int flowTimer;

    public RemoteFlowUpdateStateAgent(String pToken, int pFlowTimer)
    {
        this.token = pToken;
        this.flowTimer = pFlowTimer;
    }

    public final void run()
    {
        FlowImpl remoteFlowImpl = FlowManager.getInstance().lookupLocalFlowImpl(token);
        
        if (remoteFlowImpl != null)
        {
            // Only an INITIALIZED flow is moved to active. Flows in any other state keep their
            // state, but their timer can still be changed.
            if (remoteFlowImpl.getState() == FlowBinder.FlowState.INITIALIZED)
            {
                remoteFlowImpl.setActive();
            }
            // -1 means keep unchanged on flow timer;
            // Otherwise changed as the given value
            if (flowTimer != -1)
            {
                // Example: 0 is stored as given, and checkKeepAliveMessage then skips keep-alive
                // checks for that flow.
                remoteFlowImpl.setFlowTimer(flowTimer);
            }
        }
    }
}
