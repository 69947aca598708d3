// Stand-in for the platform's statistics set builder (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sdp.fabric.ngstats.gauge.config.GaugeConfig;

public final class StatisticsSetBuilder {
    private final CoherenceStatisticsManager manager;
    private final String name;
    private final StatisticsSet.Type type;
    private int syncInterval;
    private final Map<String, Set<GaugeConfig>> gauges = new LinkedHashMap<String, Set<GaugeConfig>>();
    private final List<StatisticsSetChangeListener> listeners = new ArrayList<StatisticsSetChangeListener>();

    StatisticsSetBuilder(CoherenceStatisticsManager manager, String name, StatisticsSet.Type type) {
        this.manager = manager;
        this.name = name;
        this.type = type;
    }

    /** Milliseconds between write-behind syncs. */
    public StatisticsSetBuilder withSyncInterval(int millis) {
        this.syncInterval = millis;
        return this;
    }

    public StatisticsSetBuilder withGauge(String gaugeName, Set<GaugeConfig> configs) {
        gauges.put(gaugeName, new HashSet<GaugeConfig>(configs));
        return this;
    }

    public StatisticsSetBuilder withListener(StatisticsSetChangeListener listener) {
        listeners.add(listener);
        return this;
    }

    public StatisticsSet build() {
        StatisticsSet set = manager.getOrCreate(name, type, syncInterval);
        for (Map.Entry<String, Set<GaugeConfig>> e : gauges.entrySet()) {
            set.addGauge(e.getKey(), e.getValue());
        }
        for (StatisticsSetChangeListener l : listeners) {
            set.addListener(l);
        }
        return set;
    }
}
