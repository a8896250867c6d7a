/*
 * Keeps a concurrent set for each key, created on the first sadd and dropped once sremove empties
 * it.
 */
package cool.taomu.framework.impl.cache;

import cool.taomu.framework.inter.cache.ISetCache;
import cool.taomu.framework.spi.annotation.Spi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存集合缓存：每个 key 对应一个集合
 */
@Spi("set_cache")
public class SetCache<K, V> implements ISetCache<K, V> {
    private final Map<K, Set<V>> map = new ConcurrentHashMap<>();

    @Override
    public Set<V> sget(final K key) {
        return new HashSet<>(this.map.getOrDefault(key, Set.of()));
    }

    @Override
    public void sadd(final K key, final V value) {
        // computeIfAbsent makes creation atomic, so two concurrent first adds to the same key
        // share a single set.
        this.map.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(value);
    }

    @Override
    public void sremove(final K key, final V value) {
        this.map.computeIfPresent(key, (k, set) -> {
            set.remove(value);
            // Returning null removes the mapping. For example, if key k holds {a}, sremove(k, a)
            // deletes k, and sget(k) then yields an empty set.
            return set.isEmpty() ? null : set;
        });
    }
}
