/*
 * Cache that maps each key to a set of values.
 */
package cool.taomu.framework.inter.cache;

import java.util.Set;

public interface ISetCache<K, V> {
    /** 返回集合的副本，key 不存在时返回空集合 */
    Set<V> sget(K key);

    void sadd(K key, V value);

    void sremove(K key, V value);
}
