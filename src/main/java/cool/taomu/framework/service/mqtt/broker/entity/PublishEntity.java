/*
 * Record of one publish: QoS, topic, message id, payload bytes and dup flag, set once in the
 * constructor, with no setters.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class PublishEntity implements Serializable {
    private MqttQoS qos;
    private String topicName;
    /**
     * Boxed types, so the message id and dup flag may be null where the caller has no value.
     */
    private Integer messageId;
    private byte[] payload;
    private Boolean dup;

    public PublishEntity(final MqttQoS qos, final String topicName, final Integer messageId, final byte[] payload,
            final Boolean dup) {
        this.qos = qos;
        this.topicName = topicName;
        this.messageId = messageId;
        this.payload = payload;
        this.dup = dup;
    }

    @Pure
    public MqttQoS getQos() {
        return this.qos;
    }

    @Pure
    public String getTopicName() {
        return this.topicName;
    }

    @Pure
    public Integer getMessageId() {
        return this.messageId;
    }

    @Pure
    public byte[] getPayload() {
        // Returns the stored array itself, not a copy, so any change to it is seen by every holder
        // of this entity.
        return this.payload;
    }

    @Pure
    public Boolean getDup() {
        return this.dup;
    }
}
