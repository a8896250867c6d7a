/*
 * Builds a fresh SslContext from the configured files each time it is called, for one channel, and
 * returns a handler that uses that channel's allocator.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.configure.entity.MqttEntity;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.io.File;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 由配置中的 PEM 证书 certFile 和私钥 keyFile 构建服务端 SslHandler
 */
public class MQTTSslHandler {

    public static SslHandler build(final SocketChannel ch, final ConfigureEntity config) {
        try {
            final MqttEntity mqtt = config.getMqtt();
            return SslContextBuilder.forServer(new File(mqtt.getCertFile()), new File(mqtt.getKeyFile())).build()
                    .newHandler(ch.alloc());
        } catch (Throwable e) {
            // A missing file, a null mqtt section or a null path surfaces as the original
            // exception, rethrown unchecked.
            throw Exceptions.sneakyThrow(e);
        }
    }
}
