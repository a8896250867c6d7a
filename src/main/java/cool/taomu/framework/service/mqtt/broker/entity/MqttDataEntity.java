/*
 * Wraps an event for the request observers: a Type tag naming the MQTT packet kind, plus untyped
 * data. Each observer compares the tag with its own kind before casting the data, which the shown
 * observers treat as an MqttChannelEntity.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttDataEntity<T> {
    private MqttDataEntity.Type dataType;
    private T data;

    public static enum Type {
        CONNECT,
        DISCONNECT,
        PINGREQ,
        PUBACK,
        PUBCOMP,
        PUBREC,
        PUBREL,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUBLISH;

        private Type() {
        }
    }

    @Pure
    public MqttDataEntity.Type getDataType() {
        return this.dataType;
    }

    public void setDataType(final MqttDataEntity.Type dataType) {
        this.dataType = dataType;
    }

    @Pure
    public T getData() {
        return this.data;
    }

    public void setData(final T data) {
        this.data = data;
    }
}
