/*
 * Middle step of a QoS 2 delivery to a subscriber. When the client sends PUBREC for a message id,
 * the broker answers with PUBREL carrying the same id. No table or cache state changes here;
 * PubCompRequest clears it later.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubRecRequest implements IObserver {
    private final Logger LOG = LoggerFactory.getLogger(PubRecRequest.class);

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        final String clientId = CommonUtils.getClientId(ctx.channel());
        final int msgId = ((MqttMessageIdVariableHeader) mqttMessage.variableHeader()).messageId();
        this.LOG.info("\u6267\u884c\u4e86MQTT PubRec \u547d\u4ee4 clientId : {} messageId : {}", clientId, Integer.valueOf(msgId));
        // MQTT 3.1.1 requires PUBREL's fixed-header flags to be 0010. Netty builds those flags
        // from dup, QoS and retain, and QoS AT_LEAST_ONCE (1) shifted left by one gives exactly
        // 0010.
        final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0);
        // Echoing msgId lets the client pair the reply with its request; for example, PUBREC 7
        // gets PUBREL 7.
        ctx.writeAndFlush(new MqttMessage(header, MqttMessageIdVariableHeader.from(msgId)));
        return null;
    }

    @Override
    public void publish(final IObservable<?> o, final Object arg) {
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.PUBREC);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
