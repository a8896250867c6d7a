/*
 * Thread-safe key-value store built on a ConcurrentHashMap; get returns null for a missing key.
 */
package cool.taomu.framework.impl.cache;

import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.spi.annotation.Spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存键值缓存（缓存的会话持有 ChannelHandlerContext，因此只放在内存中）
 */
@Spi("kvCache")
public class KvCache<K, V> implements ICache<K, V> {
    /**
     * ConcurrentHashMap rejects null, so a null key or value throws NullPointerException instead
     * of being stored.
     */
    private final Map<K, V> map = new ConcurrentHashMap<>();

    @Override
    public V get(final K key) {
        return this.map.get(key);
    }

    @Override
    public void put(final K key, final V value) {
        this.map.put(key, value);
    }

    @Override
    public void remove(final K key) {
        this.map.remove(key);
    }
}
