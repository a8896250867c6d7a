/*
 * Netty inbound handler marked sharable, so one instance may serve many channels; it holds only
 * the injected observable and disconnect observer, with no per-connection state. Each decoded
 * message is wrapped with its context into an MqttDataEntity tagged by message type and handed to
 * the request observable. A channel going inactive triggers pushWill for its client id. An idle
 * event closes the channel, which in turn leads to channelInactive.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.mqtt.broker.impl.DisconnectRequest;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把每个解码后的 MQTT 报文按类型交给请求观察者；连接未经 DISCONNECT 断开时发布其遗嘱
 */
@Spi("mqtt_handler")
@Sharable
public class MQTTHandler extends ChannelInboundHandlerAdapter {
    private final Logger LOG = LoggerFactory.getLogger(MQTTHandler.class);

    @Spi(value = "mqtt_request_observable", singleton = true)
    private IObservable<IObserver> observable;

    @Spi(value = "mqtt_disconnect", svc = IObserver.class)
    private DisconnectRequest disconnect;

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        final MqttMessage message = ((MqttMessage) msg);
        final MqttDataEntity<MqttChannelEntity> entity = new MqttDataEntity<>();
        // Type.valueOf throws IllegalArgumentException for any Netty message type whose name has
        // no matching constant.
        entity.setDataType(MqttDataEntity.Type.valueOf(message.fixedHeader().messageType().name()));
        entity.setData(new MqttChannelEntity(ctx, message));
        // Dispatch runs on this channel's event-loop thread, so the next message is read only
        // after the observers return.
        this.observable.publish(entity);
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        this.disconnect.pushWill(CommonUtils.getClientId(ctx.channel()));
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
        if ((evt instanceof IdleStateEvent)) {
            this.LOG.info("心跳超时，关闭连接 clientId : {}", CommonUtils.getClientId(ctx.channel()));
            // Closing here fires channelInactive, so an idle timeout also passes through pushWill.
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
