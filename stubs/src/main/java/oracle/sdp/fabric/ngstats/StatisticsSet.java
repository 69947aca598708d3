// Stand-in for the platform's statistics set (oracle.sdp.fabric.ngstats): gauges per subscriber id, in memory.
package oracle.sdp.fabric.ngstats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.sdp.fabric.ngstats.gauge.GaugeNotification;
import oracle.sdp.fabric.ngstats.gauge.config.GaugeConfig;
import oracle.sdp.fabric.ngstats.gauge.config.GaugeNotifyConfig;

/**
 * Operations change the gauges at once: there is no remote store here to write behind to, so the
 * type and sync interval change nothing. A gauge
 * configured with a {@link GaugeNotifyConfig} reports each change of value to the listeners.
 */
public final class StatisticsSet {

    public enum Type {
        WRITE_THROUGH, WRITE_BEHIND
    }

    private final String name;
    private final Map<String, Boolean> notifying = new HashMap<String, Boolean>();
    private final Map<String, Map<String, Long>> values = new HashMap<String, Map<String, Long>>();
    private final List<StatisticsSetChangeListener> listeners = new CopyOnWriteArrayList<StatisticsSetChangeListener>();

    StatisticsSet(String name) {
        this.name = name;
    }

    synchronized void addGauge(String gaugeName, Set<GaugeConfig> configs) {
        boolean notify = Boolean.TRUE.equals(notifying.get(gaugeName));
        for (GaugeConfig c : configs) {
            notify |= c instanceof GaugeNotifyConfig;
        }
        notifying.put(gaugeName, notify);
    }

    void addListener(StatisticsSetChangeListener listener) {
        listeners.add(listener);
    }

    public StatisticsOperationBuilder createOperation(String subId) {
        return new StatisticsOperationBuilder(this, subId);
    }

    /** The gauges of one subscriber; a configured gauge not yet changed reads 0. */
    public synchronized StatisticsSnapshot getSnapshot(String subId) {
        Map<String, Long> gauges = new HashMap<String, Long>();
        for (String g : notifying.keySet()) {
            gauges.put(g, 0L);
        }
        Map<String, Long> sub = values.get(subId);
        if (sub != null) {
            gauges.putAll(sub);
        }
        return new StatisticsSnapshot(name, subId, gauges);
    }

    /** Applies the increments, then tells the listeners of the notifying gauges that changed. */
    void apply(String subId, Map<String, Long> increments) {
        List<StatisticsSetNotification> notifications = new ArrayList<StatisticsSetNotification>();
        synchronized (this) {
            Map<String, Long> sub = values.get(subId);
            if (sub == null) {
                sub = new HashMap<String, Long>();
                values.put(subId, sub);
            }
            for (Map.Entry<String, Long> inc : increments.entrySet()) {
                String gauge = inc.getKey();
                if (!notifying.containsKey(gauge)) {
                    throw new IllegalArgumentException("No gauge " + gauge + " in statistics set " + name);
                }
                Long old = sub.get(gauge);
                long oldValue = old == null ? 0 : old;
                long newValue = oldValue + inc.getValue();
                sub.put(gauge, newValue);
                if (notifying.get(gauge) && newValue != oldValue) {
                    notifications.add(new GaugeNotification(gauge, newValue));
                }
            }
        }
        if (!notifications.isEmpty()) {
            for (StatisticsSetChangeListener l : listeners) {
                l.onNotification(name, subId, notifications);
            }
        }
    }
}
