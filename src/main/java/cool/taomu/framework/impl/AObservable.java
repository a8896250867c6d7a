/*
 * Base for observables that keep observers in a concurrent map under a key the caller chooses;
 * each subclass supplies publish.
 */
package cool.taomu.framework.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按 key 保存观察者；publish 由子类决定同步还是异步分发
 */
public abstract class AObservable<T extends IObserver> implements IObservable<T> {
    /**
     * Registering under an existing key replaces that observer. A null key or observer throws
     * NullPointerException, since ConcurrentHashMap allows neither.
     */
    protected Map<String, T> providers = new ConcurrentHashMap<>();

    /**
     * One static pool shared by every subclass instance.
     */
    protected static ExecutorService exec = Executors.newCachedThreadPool();

    @Override
    public void register(final String key, final T observer) {
        this.providers.put(key, observer);
    }

    @Override
    public void unregister(final String key) {
        this.providers.remove(key);
    }
}
