// Stand-in for the platform's statistics set notification (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

public interface StatisticsSetNotification {
}
