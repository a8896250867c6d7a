/*
 * Broker entry point; Main calls startTcpServer on the mqtt_broker provider.
 */
package cool.taomu.framework.inter;

public interface IMQTTBroker {
    void startTcpServer();
}
