// Stand-in for the platform's statistics service (oracle.sdp.fabric.ngstats).
package oracle.sdp.fabric.ngstats;

public final class NgStatisticsService {
    private final CoherenceStatisticsManager manager;

    public NgStatisticsService(CoherenceStatisticsManager manager) {
        this.manager = manager;
    }

    public CoherenceStatisticsManager getStatisticsManager() {
        return manager;
    }
}
