// Stand-in for the platform's counter names (oracle.sdp.fabric.util).
package oracle.sdp.fabric.util;

public enum CounterName {
    SESSION_COUNT("SessionCount"),
    SUB_SESSION_COUNT("SubSessionCount"),
    DIAMETER_SESSION_COUNT("DiameterSessionCount");

    private final String id;

    CounterName(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static CounterName fromId(String id) {
        for (CounterName c : values()) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unknown counter id: " + id);
    }
}
