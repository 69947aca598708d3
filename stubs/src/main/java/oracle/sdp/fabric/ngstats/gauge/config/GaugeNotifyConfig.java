// Stand-in for the platform's gauge notify configuration (oracle.sdp.fabric.ngstats.gauge.config).
package oracle.sdp.fabric.ngstats.gauge.config;

/**
 * Marks a gauge whose changes are reported to the set's listeners.
 */
public class GaugeNotifyConfig implements GaugeConfig {
    @Override
    public boolean equals(Object o) {
        return o instanceof GaugeNotifyConfig;
    }

    @Override
    public int hashCode() {
        return GaugeNotifyConfig.class.hashCode();
    }
}
