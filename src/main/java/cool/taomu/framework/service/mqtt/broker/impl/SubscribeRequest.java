/*
 * Handles SUBSCRIBE. For each topic filter it registers a Publish observer on the publish
 * observable, then answers with a single SUBACK, then asks the retain observable to deliver
 * retained messages for each new subscription. Observers are keyed clientId-filter, the same key
 * UnsubscribeRequest removes, so both classes must build it identically. Every Publish is given
 * the shared kvCache before it is registered.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.mqtt.broker.Publish;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.mqtt.broker.entity.TopicEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeRequest implements IObserver {
    private final Logger LOG = LoggerFactory.getLogger(SubscribeRequest.class);
    @Spi(value = "kvCache", singleton = true)
    private ICache<String, Serializable> cache;
    /**
     * Singleton, so the subscriptions of every connection share one registry.
     */
    @Spi(value = "mqtt_pub_observable", singleton = true)
    private IObservable<IObserver> observable;
    @Spi(value = "mqtt_retain_observable", singleton = true)
    private IObservable<IObserver> retainObservable;

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        final String clientId = CommonUtils.getClientId(ctx.channel());
        final MqttSubscribeMessage subscribe = ((MqttSubscribeMessage) mqttMessage);
        final List<TopicEntity> topics = new ArrayList<>();
        final List<Integer> grantedQos = new ArrayList<>();
        for (MqttTopicSubscription sub : subscribe.payload().topicSubscriptions()) {
            // The requested QoS is granted unchanged and echoed in the SUBACK; no downgrade and no
            // failure code is produced here.
            final int qos = sub.qualityOfService().value();
            final TopicEntity topic = new TopicEntity(clientId, sub.topicName(), qos);
            final Publish publish = new Publish(topic);
            publish.setCache(this.cache);
            // Key example: client c1 subscribing to a/+ registers c1-a/+. Subscribing again to the
            // same filter replaces the earlier Publish rather than adding a second one.
            this.observable.register(String.join("-", clientId, sub.topicName()), publish);
            this.LOG.info("\u6267\u884c\u4e86MQTT Subscribe \u547d\u4ee4 clientId : {} topic : {} qos : {}", clientId, sub.topicName(), Integer.valueOf(qos));
            topics.add(topic);
            grantedQos.add(Integer.valueOf(qos));
        }
        // The SUBACK must reuse the SUBSCRIBE message id so the client can pair the two.
        final int msgId = subscribe.variableHeader().messageId();
        final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // grantedQos is filled in subscription order, as SUBACK requires, because its return codes
        // must line up with the filters in the request.
        final MqttSubAckPayload payload = new MqttSubAckPayload(grantedQos);
        ctx.writeAndFlush(new MqttSubAckMessage(header, MqttMessageIdVariableHeader.from(msgId), payload));
        // Retained delivery is triggered only after the SUBACK write has been queued, with one
        // publish per new subscription.
        topics.forEach(it -> this.retainObservable.publish(it));
        return null;
    }

    @Override
    public void publish(final IObservable<?> o, final Object arg) {
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.SUBSCRIBE);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
