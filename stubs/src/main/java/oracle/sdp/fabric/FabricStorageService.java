// Stand-in for the platform's fabric storage (oracle.sdp.fabric): a named key/value store.
package oracle.sdp.fabric;

public interface FabricStorageService<K, V> {
    V get(K key);

    void put(K key, V value);
}
