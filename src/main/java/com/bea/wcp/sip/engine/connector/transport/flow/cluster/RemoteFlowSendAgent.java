/*
 * Coherence task that runs on the member owning a flow. It sends the carried bytes through that
 * member's local flow implementation.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.tangosol.net.AbstractInvocable;

import java.io.IOException;

/**
 * remote agent for sendBytes() method in FlowManager
 *
 */
public class RemoteFlowSendAgent
    extends AbstractInvocable
{
    private static final long serialVersionUID = 1L;
    private String token;
    /**
     * Holds the bytes copied in writeByFlow, from the buffer's position to its limit.
     */
    private byte[] bytes;

    public RemoteFlowSendAgent(String pToken, byte[] pBytes)
    {
        this.token = pToken;
        this.bytes = pBytes;
    }

    public final void run()
    {
        FlowImpl impl = FlowManager.getInstance().lookupLocalFlowImpl(token);
        // If the token has no local flow here, nothing is sent and nothing is reported.
        if (impl != null)
        {
            try
            {
                impl.sendBytes(bytes);
            }
            catch (IOException exception)
            {
                // The failure is logged only on this member, and the caller is not told.
                FlowManager.getInstance().logDebug("Exception occurs when sending bytes through flow: "
                    + exception.getMessage());
            } 
        }
    }
}
