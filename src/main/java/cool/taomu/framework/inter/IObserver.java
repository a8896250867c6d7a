/*
 * Receiver of arguments published by an observable, which passes itself in.
 */
package cool.taomu.framework.inter;

public interface IObserver {
    void publish(IObservable<?> o, Object arg);
}
