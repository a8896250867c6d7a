/*
 * Handles an incoming MQTT PUBLISH: request copies the packet's sender, topic, payload, QoS, flags
 * and packet id into a MessageEntity, then acts by QoS. Every valid QoS goes through
 * retainMessage, which stores the message by sender, updates the retained message for its topic
 * and passes the message to the publish observable for delivery. QoS 1 is answered with PUBACK;
 * QoS 2 is stored in the set cache for PubRelRequest and answered with PUBREC. The packet's
 * payload is released when request finishes, whatever path it took.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.inter.cache.ISetCache;
import cool.taomu.framework.service.mqtt.broker.Retain;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.ReferenceCountUtil;

import java.io.Serializable;
import java.util.Collections;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class PublishRequest implements IObserver {

    private final Logger LOG = LoggerFactory.getLogger(PublishRequest.class);

    /**
     * Key-value cache holding each sender's latest message; it is also handed to every Retain
     * created here.
     */
    @Spi(value = "kvCache",singleton = true)
    private ICache<String, Serializable> cache;
    @Spi(value = "set_cache",singleton = true)
    private ISetCache<String, Serializable> setCache;
    /**
     * Receives every accepted message; PublishObservable forwards it to its observers on an
     * executor.
     */
    @Spi(value = "mqtt_pub_observable",singleton = true)
    private IObservable<IObserver> observable;
    /**
     * Retained messages are registered and unregistered here with the topic as key.
     */
    @Spi(value = "mqtt_retain_observable",singleton = true)
    private IObservable<Retain> retainObservable;

    public Object request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {

        try {
            // Any other message type returns at once, but the finally block still releases its
            // payload.
            if (!(mqttMessage instanceof MqttPublishMessage)) {
                return null;
            }
            MqttPublishMessage publishMessage = ((MqttPublishMessage) mqttMessage);

            MessageEntity message = new MessageEntity();
            message.setSenderId(CommonUtils.getClientId(ctx.channel()));
            String senderId = message.getSenderId();
			LOG.info("执行了MQTT Publish 命令 : " + senderId);
			MqttQoS qos = publishMessage.fixedHeader().qosLevel();
			// Stored as the enum ordinal: AT_MOST_ONCE 0, AT_LEAST_ONCE 1, EXACTLY_ONCE 2, the
			// values retainMessage compares against.
			message.setQos(qos.ordinal());
			message.setTopic(publishMessage.variableHeader().topicName());
			message.setPayload(publishMessage.payload());
			message.setType(mqttMessage.fixedHeader().messageType().value());
            message.setDup(publishMessage.fixedHeader().isDup());
            message.setRetain(publishMessage.fixedHeader().isRetain());
            message.setMsgId(publishMessage.variableHeader().packetId());
            message.setSenderChannel(ctx.channel());
            // FAILURE and a missing QoS are only logged: no reply is sent and nothing is stored or
            // forwarded.
            if (qos != null) {
                switch (qos) {
                    case AT_MOST_ONCE:
                        LOG.info(String.format("Qos0 message,clientId=%s", message.getSenderId()));
                        retainMessage(message);
                        break;
                    case EXACTLY_ONCE:
                        LOG.info(String.format("Qos2 message,clientId=%s", message.getSenderId()));
                        retainMessage(message);
                        // Kept until the sender's PUBREL, under the key that PubRelRequest reads.
                        this.setCache.sadd(IterableExtensions.join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(CommonUtils.qos2Message(senderId), message.getMsgId())), "#"), message);
                        // The PUBREC goes out only after the set-cache entry exists, so a PUBREL
                        // sent in answer finds the message.
                        MqttFixedHeader pubRecHeader = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 0);
                        ctx.writeAndFlush(new MqttMessage(pubRecHeader, MqttMessageIdVariableHeader.from(message.getMsgId())));
                        break;
                    case AT_LEAST_ONCE:
                        LOG.info(String.format("Qos1 message,clientId=%s", message.getSenderId()));
                        retainMessage(message);
                        // PUBACK echoes the received packet id; QoS 1 needs no further state, so
                        // nothing is stored.
                        MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
                        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(message.getMsgId());
                        MqttPubAckMessage pubAck = new MqttPubAckMessage(header, varHeader);
                        ctx.writeAndFlush(pubAck);
                        break;
                    default:
                        LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
                        break;
                }
            } else {
                LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
            }
        } catch (Throwable _t) {
            if (_t instanceof Exception) {
                final Exception ex = (Exception) _t;
                // Exceptions are logged and the method returns null; errors are rethrown unchanged.
                LOG.error("执行了MQTT Publish 命令出错了 : ", ex);
            } else {
                throw Exceptions.sneakyThrow(_t);
            }
        } finally {
            // Runs on every path, including the early return and a caught exception, dropping one
            // reference to the payload buffer; ReferenceCountUtil ignores objects that are not
            // reference counted.
            ReferenceCountUtil.release(mqttMessage.payload());
        }
        return null;
    }

    /**
     * Synchronized on this instance so that cache updates, retain changes and publication from
     * concurrent calls do not interleave.
     */
    protected synchronized void retainMessage(MessageEntity message) {
        byte[] payloadBytes = message.getPayload();
        String payloadText = new String(payloadBytes);
        LOG.debug("clientId 为 {} 是否存在 Retain 数据 {}, 接受到的数据为 {} ", message.getSenderId(), Boolean.valueOf(message.isRetain()), payloadText);
        // Keyed by sender id, so each sender's newer message overwrites the previous one, retained
        // or not.
        this.cache.put(message.getSenderId(), message);
        boolean isRetain = message.isRetain();
        if (isRetain) {
            int qos = message.getQos();
            byte[] payload = message.getPayload();
            // A retain flag with QoS 0 or an empty payload clears the topic's retained message.
            // For example, a retained QoS 1 publish of "on" to a topic registers it, and a later
            // retained QoS 0 publish to that topic removes it.
            if (((qos == MqttQoS.AT_MOST_ONCE.ordinal()) || (payload == null) || (payload.length == 0))) {
                LOG.info("清空 clientId 为 {} 的Retain数据", message.getSenderId());
                String topic = message.getTopic();
                // The retain key is the topic: a topic keeps one retained message, whoever sent it.
                this.retainObservable.unregister(topic);
            } else {
                LOG.info("保存 clientId 为 {} 的Retain数据", message.getSenderId());
                String topic = message.getTopic();
                Retain retain = new Retain(message);
                retain.setCache(this.cache);
                this.retainObservable.register(topic, retain);
            }
        }
        // Every message reaching here is published, whether it was retained, cleared or neither.
        this.observable.publish(message);
    }

    @Override
    public void publish(IObservable<?> observable, Object arg) {
        // Only PUBLISH data is handled; any other argument is ignored.
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity) arg).getDataType().equals(MqttDataEntity.Type.PUBLISH);
            if (_equals) {
                Object data = ((MqttDataEntity) arg).getData();
                MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
