// Stand-in for the platform's fabric key on Coherence (oracle.sdp.fabric.coherence).
package oracle.sdp.fabric.coherence;

import oracle.sdp.fabric.FabricKey;

public final class SimpleKeyImpl implements FabricKey {
    private static final long serialVersionUID = 1L;

    private final String id;

    private SimpleKeyImpl(String id) {
        this.id = id;
    }

    public static FabricKey fromUUID(String id) {
        if (id == null) {
            throw new IllegalArgumentException("key id is null");
        }
        return new SimpleKeyImpl(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleKeyImpl && ((SimpleKeyImpl) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "SimpleKey(" + id + ")";
    }
}
