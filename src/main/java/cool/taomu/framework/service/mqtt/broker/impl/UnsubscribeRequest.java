/*
 * Handles UNSUBSCRIBE. For each listed filter it unregisters the Publish observer that
 * SubscribeRequest stored under clientId-filter in the shared publish observable, then sends
 * UNSUBACK with the request's message id.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeRequest implements IObserver {
    private final Logger LOG = LoggerFactory.getLogger(UnsubscribeRequest.class);
    /**
     * The same singleton SubscribeRequest registers into, which is what lets these keys find its
     * observers.
     */
    @Spi(value = "mqtt_pub_observable", singleton = true)
    private IObservable<IObserver> observable;

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        final String clientId = CommonUtils.getClientId(ctx.channel());
        final MqttUnsubscribeMessage unsubscribe = ((MqttUnsubscribeMessage) mqttMessage);
        for (String topic : unsubscribe.payload().topics()) {
            // Matching is by exact string, not by wildcard. Unsubscribing a/+ removes only c1-a/+,
            // and a filter that was never subscribed removes nothing yet is still acknowledged.
            this.observable.unregister(String.join("-", clientId, topic));
            this.LOG.info("\u6267\u884c\u4e86MQTT Unsubscribe \u547d\u4ee4 clientId : {} topic : {}", clientId, topic);
        }
        // UNSUBACK carries only the message id, so no per-filter result is sent, and the reply
        // goes out even when no key was found.
        final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        final MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(unsubscribe.variableHeader().messageId());
        ctx.writeAndFlush(new MqttUnsubAckMessage(header, varHeader));
        return null;
    }

    @Override
    public void publish(final IObservable<?> o, final Object arg) {
        // Reacts only to UNSUBSCRIBE entries; every other request passing through the observable
        // is ignored.
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.UNSUBSCRIBE);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
