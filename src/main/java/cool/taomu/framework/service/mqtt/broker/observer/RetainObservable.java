/*
 * Sends an argument to every registered retain observer, such as the Retain objects PublishRequest
 * registers by topic, each as a separate task on AObservable.exec with no wait for completion.
 */
package cool.taomu.framework.service.mqtt.broker.observer;

import cool.taomu.framework.impl.AObservable;
import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.spi.annotation.Spi;

import java.util.function.Consumer;

/**
 * 将消息异步分发给所有已注册的 Retain 观察者
 */
@Spi(value = "mqtt_retain_observable",svc = IObservable.class)
public class RetainObservable extends AObservable<IObserver> {

    @Override
    public void publish(Object arg, Object... args) {
        Consumer<IObserver> consumer = it -> {
            Runnable task = () -> {
                it.publish(this, arg);
            };
            AObservable.exec.submit(task);
        };
        // Only arg is passed on; extra args are dropped.
        providers.values().forEach(consumer);
    }
}
