/*
 * Extends the flow manager so that SIP flows owned by another cluster member can be found and
 * driven from here. When isFlowOnCluster holds, each flow added locally also has its binder put
 * into the shared "Flow" cache under its token, and the entry is removed when its connection
 * closes or the manager stops. Local flows in flowMap go to the superclass. For a remote flow, an
 * Invocable agent is built and execForRemoteFlow runs it only on the member whose UID the binder
 * carries. setCacheFactory must be called before any path reaches the cache or the invocation
 * service.
 */
package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.Connection;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowImpl;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.util.UID;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class ClusterFlowManager
    extends FlowManager
{
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Transport");

    /**
     * Created lazily by getClusterCache and then reused; maps flow tokens to FlowBinder values
     * shared across the cluster.
     */
    private NamedCache cache;

    private InvocationService service;

    /**
     * Static, so every instance shares the factory that setCacheFactory installed.
     */
    private static ConfigurableCacheFactory cacheFactory;

    public ClusterFlowManager()
    {
    }

    private boolean isFlowOnCluster()
    {
        // Both conditions are read on each call. Replication alone is not enough; the call-state
        // manager property must also name the Coherence-based manager.
        return
            ServerConfig.isReplicationEnabled() &&
            "com.bea.wcp.sip.replicatedstore.server.CoherenceCallStateManager"
                .equals(System.getProperty("wlss.callstate.manager.classname"));
    }

    public final void init(long clusterId)
    {
        super.init(clusterId);
    }

    public final boolean isRemoteFlow(final FlowBinder binder)
    {
        if (binder == null)
        {
            return false;
        }

        // A token in the local flowMap means this member owns the flow, even if the shared cache
        // also holds it.
        if (flowMap.containsKey(binder.getToken()))
        {
            return false;
        }

        // Without cluster storage a non-local flow cannot be found, so the cache is not touched.
        if (!isFlowOnCluster())
        {
            return false;
        }

        return getClusterCache().containsKey(binder.getToken());
    }

    private NamedCache getClusterCache()
    {
        if (cache == null)
        {
            // Uses the static factory, so setCacheFactory must already have been called.
            cache = getCacheFactory().ensureCache(
                "Flow",
                ClusterFlowManager.class.getClassLoader());
        }

        return cache;
    }

    private static ConfigurableCacheFactory getCacheFactory()
    {
        return cacheFactory;
    }

    public static void setCacheFactory(ConfigurableCacheFactory cf)
    {
        cacheFactory = cf;
    }

    private InvocationService getInvocationService()
    {
        if (service == null)
        {
            service = (InvocationService)
                getCacheFactory().ensureService("InvocationService");
        }

        return service;
    }

    public final void updateFlowState(FlowBinder flow, int flowTimer)
    {
        if (flow == null)
        {
            return;
        }

        // Local flows are updated in place. Remote ones are updated by an agent. Unknown flows are
        // only logged.
        if (this.isLocalFlow(flow))
        {
            super.updateFlowState(flow, flowTimer);
        }
        else if (this.isRemoteFlow(flow))
        {
            // this agent will go to the owner of the flow remotely and do what
            // super.updateFlowState() does.
            Invocable invocable = new RemoteFlowUpdateStateAgent(flow.getToken(), flowTimer);
            // Any result is ignored; if the owning member is no longer in the cluster, nothing
            // happens.
            execForRemoteFlow(flow.getCoherenceMemberUid(), invocable);
        }
        else
        {
            if (DEBUG.isEnabled())
            {
                com.bea.wcp.sip.util.Debug.say("could not find flow implementation object for flow: " + flow.toString());
            }
        }
    }

    @Override
    public final void stop()
    {
        // Returns early without touching the cache when the manager is not enabled.
        if (!enabled())
        {
            return;
        }

        super.stop();

        // Deletes this member's tokens that are still in flowMap from the shared cache, so other
        // members no longer see them as remote flows.
        if (isFlowOnCluster() && getClusterCache() != null)
        {
            for (String flowToken : flowMap.keySet())
            {
                getClusterCache().remove(flowToken);
            }
        }
    }

    public final void addFlow(FlowImpl flowImpl)
    {
        super.addFlow(flowImpl);

        if (isFlowOnCluster())
        {
            // The binder is published after the local add, so other members can find it through
            // lookupFlowBinder and isRemoteEndMatching.
            getClusterCache().put(flowImpl.getBinder().getToken(), flowImpl.getBinder());
        }
    }

    public final FlowBinder lookupFlowBinder(String token)
    {
        if (token == null)
        {
            return null;
        }

        // First look up in local cache
        FlowImpl impl = this.lookupLocalFlowImpl(token);
        if (impl != null)
        {
            return impl.getBinder();
        }

        // Falls back to the shared cache and returns null when no member has published the token.
        // This read does not first check isFlowOnCluster.
        FlowBinder flow =
            (FlowBinder) getClusterCache().get(token);

        return flow;
    }

    @Override
    public final void notifyClosedConnection(FlowImpl flowImpl)
    {
        super.notifyClosedConnection(flowImpl);
        // The cache entry is removed after the superclass notification, whether or not
        // isFlowOnCluster holds.
        this.getClusterCache().remove(flowImpl.getBinder().getToken());
    }

    @Override
    public final UID getCurrentCoherenceMemberUid()
    {
        // Binders carry their owner's UID through getCoherenceMemberUid, and execForRemoteFlow
        // matches that UID against this value on other members.
        return CacheFactory.getCluster().getLocalMember().getUid();
    }

    public final boolean isActive(final FlowBinder binder)
    {
        FlowImpl impl = this.lookupLocalFlowImpl(binder);
        if (impl != null)
        {
            return super.isActive(binder);
        }
        // this agent will go to the owner of the flow remotely and do what
        // super.isActive() does.
        Invocable invoke = new RemoteFlowCheckActiveAgent(binder.getToken());
        // The value is the agent's getResult. It is null when the owning member is gone or returns
        // nothing, and both cases give false.
        Object result = execForRemoteFlow(binder.getCoherenceMemberUid(), invoke);
        if (result != null && result instanceof Boolean)
        {
            return (Boolean)result;
        }
        return false;
    }

    public final FlowBinder isRemoteEndMatching(String token, Connection conn)
    {
        if (token == null)
        {
            return null;
        }

        // First look up in local cache
        FlowImpl impl = this.lookupLocalFlowImpl(token);
        if (impl != null)
        {
            return super.isRemoteEndMatching(token, conn);
        }

        FlowBinder flow =
            (FlowBinder) getClusterCache().get(token);

        // A cached flow matches only if the connection has the same remote address, port and
        // reliability. Otherwise the result is null.
        if (flow != null &&
            conn.getRemoteInetAddress().equals(flow.getRemoteAddress()) &&
            conn.getRemotePort() == flow.getRemotePort() &&
            conn.isReliable() == flow.isReliable())
        {
            return flow;
        }

        return null;
    }

    public final void release(FlowBinder binder)
    {
        String token = binder.getToken();
        FlowImpl impl = this.lookupLocalFlowImpl(token);
        if (impl != null)
        {
            // The return keeps a local release from also sending a remote agent.
            this.releaseLocalFlow(impl);
            return;
        }
        // this agent will go to the owner of the flow remotely and do what
        // super.release() does.
        Invocable invoke = new RemoteFlowReleaseAgent(token);
        execForRemoteFlow(binder.getCoherenceMemberUid(), invoke);
    }

    public final Object execForRemoteFlow(UID targetMemberUid, Invocable invocable)
    {
        InvocationService service = getInvocationService();

        // A null owner UID gives null without querying the cluster.
        if (targetMemberUid == null)
        {
            return null;
        }

        Set memSet = service.getCluster().getMemberSet();
        Member targetMember = null;
        // Linear scan of the current member set. A member that has left gives no match, and the
        // method returns null.
        for (Object m : memSet)
        {
            Member member = (Member) m;
            if (member.getUid().equals(targetMemberUid))
            {
                targetMember = member;
                break;
            }
        }

        if (targetMember == null)
        {
            return null;
        }
            
        Set targetMemberSet = new HashSet();
        targetMemberSet.add(targetMember);
            
        // The target set has exactly one member, so the result map holds at most that member's
        // getResult value.
        Map resultMap = service.query(invocable, targetMemberSet);
            
        if (resultMap.isEmpty())
        {
            return null;
        }
        else
        {
            return resultMap.get(targetMember);
        }
    }

    /**
     * Example: with arrayOffset 0, position 4 and limit 10, the copy takes array indices 4 to 9,
     * six bytes. Arrays.copyOfRange leaves the buffer's position unchanged, so the local path
     * still sends the same content.
     */
    public final void writeByFlow(final FlowBinder flow,
                                  final ByteBuffer buffer) throws IOException
    {
        // Needs an array-backed buffer, even for local flows. Only the bytes between position
        // and limit are forwarded.
        final byte[] bytes = Arrays.copyOfRange(buffer.array(),
            buffer.arrayOffset() + buffer.position(),
            buffer.arrayOffset() + buffer.limit());
        if (this.isLocalFlow(flow))
        {
            super.writeByFlow(flow, buffer);
            return;
        }
        // this agent will go to the owner of the flow remotely and do what
        // super.writeByFlow() does.
        Invocable invocable = new RemoteFlowSendAgent(flow.getToken(), bytes);
        // Errors during the remote send are logged on the owning member and are not thrown back to
        // this caller.
        execForRemoteFlow(flow.getCoherenceMemberUid(), invocable);
    }
}
