// Stand-in for the platform's fabric services on Coherence (oracle.sdp.fabric.coherence), kept in this JVM's memory.
package oracle.sdp.fabric.coherence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sdp.fabric.FabricStorageService;
import oracle.sdp.fabric.ngstats.CoherenceStatisticsManager;
import oracle.sdp.fabric.ngstats.NgStatisticsService;
import oracle.sdp.fabric.util.AbstractLogManager;

/**
 * One per JVM once {@link #init(boolean)} has run. Stores and statistics sets are shared by name,
 * as the cluster-wide services are.
 */
public final class CoherenceFabricServiceManager {
    private static CoherenceFabricServiceManager instance;

    private final NgStatisticsService statisticsService = new NgStatisticsService(new CoherenceStatisticsManager());
    private final Map<String, MapStorage<?, ?>> stores = new ConcurrentHashMap<String, MapStorage<?, ?>>();
    private volatile AbstractLogManager logManager;

    private CoherenceFabricServiceManager() {
    }

    /** Creates the services once; later calls keep them. The flag (client-only mode) is not used here. */
    public static synchronized void init(boolean clientOnly) {
        if (instance == null) {
            instance = new CoherenceFabricServiceManager();
        }
    }

    public static synchronized CoherenceFabricServiceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CoherenceFabricServiceManager.init has not been called");
        }
        return instance;
    }

    public void setLogManager(AbstractLogManager logManager) {
        this.logManager = logManager;
    }

    public NgStatisticsService getNgStatisticsService() {
        return statisticsService;
    }

    /** The store of that name, created on first use; the flag (create if missing) is always honoured. */
    @SuppressWarnings("unchecked")
    public <K, V> FabricStorageService<K, V> getStorage(String name, Class<K> keyType, Class<V> valueType,
            boolean create) {
        return (FabricStorageService<K, V>) stores.computeIfAbsent(name, n -> new MapStorage<K, V>());
    }

    private static final class MapStorage<K, V> implements FabricStorageService<K, V> {
        private final Map<K, V> map = new ConcurrentHashMap<K, V>();

        public V get(K key) {
            return map.get(key);
        }

        public void put(K key, V value) {
            map.put(key, value);
        }
    }
}
