/*
 * Minimal key-value cache: get, put and remove by key.
 */
package cool.taomu.framework.inter.cache;

public interface ICache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
