/*
 * Keyed registry of observers, with a publish that fans arguments out.
 */
package cool.taomu.framework.inter;

public interface IObservable<T> {
    void register(String key, T observer);

    void unregister(String key);

    void publish(Object arg, Object... args);
}
