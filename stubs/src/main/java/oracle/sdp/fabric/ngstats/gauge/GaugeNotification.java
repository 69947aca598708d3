// Stand-in for the platform's gauge change notification (oracle.sdp.fabric.ngstats.gauge).
package oracle.sdp.fabric.ngstats.gauge;

import oracle.sdp.fabric.ngstats.StatisticsSetNotification;

public final class GaugeNotification implements StatisticsSetNotification {
    private final String gaugeName;
    private final long newValue;

    public GaugeNotification(String gaugeName, long newValue) {
        this.gaugeName = gaugeName;
        this.newValue = newValue;
    }

    public String getGaugeName() {
        return gaugeName;
    }

    public long getNewValue() {
        return newValue;
    }
}
