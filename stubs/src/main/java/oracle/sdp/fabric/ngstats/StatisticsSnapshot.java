// Stand-in for the platform's statistics snapshot (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

import java.util.Map;

public final class StatisticsSnapshot {
    private final String setName;
    private final String subId;
    private final Map<String, Long> gauges;

    StatisticsSnapshot(String setName, String subId, Map<String, Long> gauges) {
        this.setName = setName;
        this.subId = subId;
        this.gauges = gauges;
    }

    /** The gauge's value when the snapshot was taken, or null if the set has no such gauge. */
    public Long getGauge(String gaugeName) {
        return gauges.get(gaugeName);
    }

    @Override
    public String toString() {
        return "StatisticsSnapshot(" + setName + ", " + subId + ", " + gauges + ")";
    }
}
