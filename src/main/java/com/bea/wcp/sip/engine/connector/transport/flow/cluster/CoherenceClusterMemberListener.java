package com.bea.wcp.sip.engine.connector.transport.flow.cluster;

import com.bea.wcp.sip.engine.connector.transport.flow.FlowBinder;
import com.bea.wcp.sip.engine.connector.transport.flow.FlowManager;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.ReflectionExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.PartitionedFilter;

import java.util.Map;
import java.util.Set;

/**
 * <code>CoherenceClusterMemberListener</code> 
 *  is the listener for the member left event
 *  of a coherence cluster
 */
public class CoherenceClusterMemberListener
    extends Base implements MemberListener
{
    /**
     * the cache service name for flow cache
     */
    private static String cacheServiceName = ":flowstate";

    /**
     * constructor
     */
    public CoherenceClusterMemberListener()
    {
    }

    /**
     * method to process the member left event of the coherence cluster
     *
     * @param event member left event
     */
    public final void memberLeft(MemberEvent event)
    {
        // Only other members leaving are handled. This member's own departure is ignored.
        if (!event.isLocal())
        {
            Service service = event.getService();
            // Skipped while the service or cluster is shutting down, since the cache cannot be
            // queried then.
            if (service.isRunning() && service.getCluster().isRunning())
            {
                // Check if this is a left component for the flow cache
                if (service.getInfo().getServiceName().endsWith(cacheServiceName))
                {
                    Member leftMember = event.getMember();
                    // Calls getCoherenceMemberUid on each cached binder, so only flows owned by
                    // the departed member match.
                    ValueExtractor extractor = new ReflectionExtractor("getCoherenceMemberUid");
                    Filter filter = new EqualsFilter(extractor, leftMember.getUid());
                    // Limited to partitions this member owns, so each member handles only the
                    // departed flows stored on it.
                    Set entries = getLocalEntries(filter, service);
                    NamedCache flowCache = ((DistributedCacheService)service)
                        .ensureCache("Flow", this.getClass().getClassLoader());
                    for (Object obj : entries)
                    {
                        Map.Entry entry = (Map.Entry) obj;
                        FlowBinder flow = (FlowBinder)entry.getValue();
                        // Listeners are notified before the entry is removed from the cache.
                        FlowManager.getInstance().triggerFlowListeners(flow);
                        flowCache.remove(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * @param filter
     *      a filter to select entries of the cache
     * @param service
     *      a cache service 
     * @return
     *      a colletion of all the findings.
     */
    private Set getLocalEntries(Filter filter, Service service)
    {
        DistributedCacheService cacheService = (DistributedCacheService)service;
        NamedCache flowCache = cacheService.ensureCache("Flow", this.getClass().getClassLoader());
        Member localMember = cacheService.getCluster().getLocalMember();
        // The ownership snapshot is taken at the time of the call.
        PartitionSet partsMember = cacheService.getOwnedPartitions(localMember);
        // Apply a partitioned filter so that only local keys are affected
        Filter filterPart = new PartitionedFilter(filter, partsMember);
        // Query only the entries held in the local partitions
        Set setEntriesPart = flowCache.entrySet(filterPart);
        return setEntriesPart;
    }

    public void memberJoined(MemberEvent event)
    {
    }

    public void memberLeaving(MemberEvent event)
    {
    }
}
