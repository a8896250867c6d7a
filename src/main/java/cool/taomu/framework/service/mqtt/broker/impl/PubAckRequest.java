/*
 * Handles PUBACK acknowledgements. publish passes PUBACK-tagged events to request, which takes the
 * client id stored on the channel and the message id from the acknowledgement. It calls remove on
 * the shared MessageTable.table with both ids, then logs them.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.service.utils.MessageTable;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubAckRequest implements IObserver {
    private final Logger LOG = LoggerFactory.getLogger(PubAckRequest.class);

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        String clientId = CommonUtils.getClientId(ctx.channel());
        // The cast relies on publish calling this only for PUBACK-tagged events; a message of
        // another class would throw ClassCastException here.
        final MqttPubAckMessage puback = ((MqttPubAckMessage) mqttMessage);
        final int msgId = puback.variableHeader().messageId();
        // Both ids are passed because MQTT message ids are unique only within one client's
        // session.
        MessageTable.table.remove(clientId, msgId);
        this.LOG.info("\u6267\u884c\u4e86MQTT PubAck \u547d\u4ee4 clientId : {} messageId : {}", clientId, Integer.valueOf(msgId));
        return null;
    }

    @Override
    public void publish(final IObservable<?> o, final Object arg) {
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.PUBACK);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
