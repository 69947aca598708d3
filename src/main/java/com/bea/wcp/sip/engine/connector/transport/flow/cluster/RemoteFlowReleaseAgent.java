/*
 * Coherence task that runs on the member owning a flow. It looks up the flow by token and hands it
 * to releaseLocalFlow. It returns no result.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.tangosol.net.AbstractInvocable;

/**
 * remote agent for release() method in FlowManager
 *
 */
public class RemoteFlowReleaseAgent
    extends AbstractInvocable
{
    private static final long serialVersionUID = 1L;
    private String token;

    public RemoteFlowReleaseAgent(String token)
    {
        this.token = token;
    }

    public final void run()
    {
        FlowImpl impl = FlowManager.getInstance().lookupLocalFlowImpl(token);
        FlowManager.getInstance().releaseLocalFlow(impl);
    }

}
