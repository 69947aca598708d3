// Stand-in for the platform's gauge configuration (oracle.sdp.fabric.ngstats.gauge.config).
package oracle.sdp.fabric.ngstats.gauge.config;

public interface GaugeConfig {
}
