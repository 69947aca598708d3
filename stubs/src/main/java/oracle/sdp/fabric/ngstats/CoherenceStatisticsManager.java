// Stand-in for the platform's statistics manager on Coherence (oracle.sdp.fabric.ngstats), kept in memory.
package oracle.sdp.fabric.ngstats;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics sets by name: building a set whose name exists adds the new gauges and listener to it.
 */
public final class CoherenceStatisticsManager {
    private final Map<String, StatisticsSet> sets = new HashMap<String, StatisticsSet>();

    public StatisticsSetBuilder newSetBuilder(String name, StatisticsSet.Type type) {
        return new StatisticsSetBuilder(this, name, type);
    }

    synchronized StatisticsSet getOrCreate(String name, StatisticsSet.Type type, int syncInterval) {
        StatisticsSet set = sets.get(name);
        if (set == null) {
            set = new StatisticsSet(name);
            sets.put(name, set);
        }
        return set;
    }
}
