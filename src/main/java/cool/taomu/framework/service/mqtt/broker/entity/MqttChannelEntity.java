/*
 * Pairs a channel handler context with the MQTT message received on it. Observers such as
 * ConnectRequest, DisconnectRequest and PubAckRequest unpack both from one MqttDataEntity and
 * reply on that same channel.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttChannelEntity {
    private transient ChannelHandlerContext ctx;
    private MqttMessage message;

    public MqttChannelEntity(final ChannelHandlerContext ctx, final MqttMessage msg) {
        this.ctx = ctx;
        this.message = msg;
    }

    @Pure
    public ChannelHandlerContext getCtx() {
        return this.ctx;
    }

    public void setCtx(final ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Pure
    public MqttMessage getMessage() {
        return this.message;
    }

    public void setMessage(final MqttMessage message) {
        this.message = message;
    }
}
