/*
 * Starts the broker by loading the singleton service named mqtt_broker and calling startTcpServer
 * on it.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.inter.IMQTTBroker;
import cool.taomu.framework.spi.SpiLoader;

public class Main {
    public static void main(final String[] args) {
        SpiLoader.load(IMQTTBroker.class, "mqtt_broker", true).startTcpServer();
    }
}
