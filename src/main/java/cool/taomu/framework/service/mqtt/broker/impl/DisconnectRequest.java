/*
 * Handles an MQTT DISCONNECT. publish filters for DISCONNECT-tagged events and passes the channel
 * context to request. request reads the client id from the channel, looks up the session, drops
 * any stored will, removes the session only for clean-session clients, and closes the channel.
 * pushWill is the other path for a will: it takes the will out of the cache and hands it to the
 * publish observable.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Spi("mqtt_disconnect")
public class DisconnectRequest implements IObserver {
    private final Logger LOG = LoggerFactory.getLogger(DisconnectRequest.class);
    @Spi(value = "kvCache", singleton = true)
    private ICache<String, Serializable> cache;
    @Spi(value = "mqtt_pub_observable", singleton = true)
    private IObservable<IObserver> observable;

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        this.LOG.info("\u6267\u884c\u4e86MQTT Disconnect \u547d\u4ee4");
        final String clientId = CommonUtils.getClientId(ctx.channel());
        // request expects a session entry here; ConnectRequest.createSession stores one for every
        // accepted client.
        final Serializable cached = this.cache.get(CommonUtils.session(clientId));
        final ClientSessionEntity clientSession = ((ClientSessionEntity) cached);
        // a DISCONNECT discards the will; MQTTHandler publishes it when a connection ends without one
        this.cache.remove(CommonUtils.will(clientId));
        // Clean-session clients lose their entry now. Others keep it, so a later CONNECT with
        // clean session off reports sessionPresent true.
        if (clientSession.isCleanStatus()) {
            this.cache.remove(CommonUtils.session(clientId));
        }
        ctx.close();
        return null;
    }

    /**
     * Removes the will before publishing it, so a second call for the same id finds nothing. With
     * no will stored, the call does nothing.
     */
    public void pushWill(final String clientId) {
        final Serializable cached = this.cache.get(CommonUtils.will(clientId));
        final MessageEntity will = ((MessageEntity) cached);
        if (will != null) {
            this.cache.remove(CommonUtils.will(clientId));
            this.observable.publish(will);
        }
    }

    @Override
    public void publish(final IObservable<?> o, final Object arg) {
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.DISCONNECT);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.request(mce.getCtx(), mce.getMessage());
            }
        }
    }
}
