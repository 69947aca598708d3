// Stand-in for the platform's statistics operation builder (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects gauge changes for one subscriber; {@link #process()} applies them to the set.
 */
public final class StatisticsOperationBuilder {
    private final StatisticsSet set;
    private final String subId;
    private final Map<String, Long> increments = new LinkedHashMap<String, Long>();

    StatisticsOperationBuilder(StatisticsSet set, String subId) {
        this.set = set;
        this.subId = subId;
    }

    public StatisticsOperationBuilder incrementGaugeBy(String gaugeName, long delta) {
        increments.merge(gaugeName, delta, Long::sum);
        return this;
    }

    public void process() {
        set.apply(subId, increments);
    }
}
