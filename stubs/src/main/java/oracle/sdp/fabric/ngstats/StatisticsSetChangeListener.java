// Stand-in for the platform's statistics set listener (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

import java.util.List;

public interface StatisticsSetChangeListener {
    void onNotification(String setName, String subId, List<StatisticsSetNotification> notifications);
}
