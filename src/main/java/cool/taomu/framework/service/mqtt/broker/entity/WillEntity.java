/*
 * Bean for a client's last-will settings: client id, retain flag, QoS, topic, a will flag and the
 * will payload. It is Serializable so it can be kept in a serialized store, and toString lists
 * every field.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class WillEntity implements Serializable {
    private String clientId;
    private boolean retain;
    /**
     * Uses Netty's MqttQoS enum, whereas MessageEntity keeps QoS as a plain int.
     */
    private MqttQoS qos;
    private String topic;
    /**
     * Whether a will is set. Nothing here ties this flag to whether topic and payload are filled.
     */
    private boolean will;
    /**
     * The array is stored and returned as given, so callers share it with this entity.
     */
    private byte[] payload;

    @Pure
    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    @Pure
    public boolean isRetain() {
        return this.retain;
    }

    public void setRetain(final boolean retain) {
        this.retain = retain;
    }

    @Pure
    public MqttQoS getQos() {
        return this.qos;
    }

    public void setQos(final MqttQoS qos) {
        this.qos = qos;
    }

    @Pure
    public String getTopic() {
        return this.topic;
    }

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    @Pure
    public boolean isWill() {
        return this.will;
    }

    public void setWill(final boolean will) {
        this.will = will;
    }

    @Pure
    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("clientId", this.clientId);
        b.add("retain", this.retain);
        b.add("qos", this.qos);
        b.add("topic", this.topic);
        b.add("will", this.will);
        b.add("payload", this.payload);
        return b.toString();
    }
}
