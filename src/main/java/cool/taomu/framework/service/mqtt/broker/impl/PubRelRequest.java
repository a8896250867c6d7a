/*
 * Completes the broker side of an MQTT QoS 2 exchange when a client sends PUBREL. The packet id
 * and the sender's client id form the set-cache key under which PublishRequest stored the message
 * before replying PUBREC. Each entry found there gets a PUBCOMP on the sending channel and is then
 * removed. publish is the observer entry point and only forwards PUBREL data to request.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ISetCache;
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
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class PubRelRequest implements IObserver {

    private final Logger LOG = LoggerFactory.getLogger(PubRelRequest.class);

    @Spi(value = "set_cache",singleton = true)
    private ISetCache<String, Serializable> cache;

    /**
     * Returns null in every case; the reply is written straight to ctx. The variable header is
     * cast to MqttMessageIdVariableHeader, which is the header a PUBREL packet carries.
     */
    public Object request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        String clientId = CommonUtils.getClientId(ctx.channel());
        LOG.info("执行了MQTT PubRel 命令 : " + clientId);
        Object variableHeader = mqttMessage.variableHeader();
        MqttMessageIdVariableHeader idVariableHeader = (MqttMessageIdVariableHeader) variableHeader;
        int msgId = idVariableHeader.messageId();
        String qos2Key = CommonUtils.qos2Message(clientId);
        // The key is qos2Key and the packet id joined by '#', so for id 7 it is qos2Key followed
        // by "#7", the same form PublishRequest uses when adding.
        Set<Serializable> qos2 = this.cache.sget(IterableExtensions.join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(qos2Key, msgId)), "#"));
        // If nothing is stored under the key, the loop does not run and no PUBCOMP is sent; with
        // several entries, one PUBCOMP per entry goes out, all with the same id.
        for (Serializable q : qos2) {
            MessageEntity msg = ((MessageEntity) q);
            MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0);
            MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(msgId);
            MqttMessage reply = new MqttMessage(header, varHeader);
            // The PUBCOMP goes to the channel that sent this PUBREL, which may be a new connection of
            // the sender.
            ctx.writeAndFlush(reply);

            // The QoS 2 exchange is complete: the message leaves the set under this client's key.
            this.cache.sremove(IterableExtensions.join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(qos2Key, msgId)), "#"), msg);
        }
        return null;
    }

    @Override
    public void publish(IObservable<?> observable, Object arg) {
        // Other argument types and data types are ignored.
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity) arg).getDataType().equals(MqttDataEntity.Type.PUBREL);
            if (_equals) {
                Object data = ((MqttDataEntity) arg).getData();
                MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
