/*
 * Builds its observer list once, in the constructor, from every IObserver service with its fields
 * injected. Entries are keyed by class name, so there is one entry per class.
 */
package cool.taomu.framework.service.mqtt.broker.observer;

import cool.taomu.framework.impl.AObservable;
import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.spi.SpiLoader;
import cool.taomu.framework.spi.annotation.Spi;

/**
 * 把 MQTT 请求同步分发给 META-INF/services 中列出的全部请求观察者，同一连接的报文按顺序处理
 */
@Spi(value = "mqtt_request_observable", svc = IObservable.class)
public class RequestObservable extends AObservable<IObserver> {

    public RequestObservable() {
        SpiLoader.loadAll(IObserver.class).forEach(it -> providers.put(it.getClass().getName(), it));
    }

    @Override
    public void publish(Object arg, Object... args) {
        // Extra args are ignored, and each observer filters arg by its own message type.
        providers.values().forEach(it -> it.publish(this, arg));
    }
}
