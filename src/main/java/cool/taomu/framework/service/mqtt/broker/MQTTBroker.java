/*
 * Runs an MQTT server over TCP with Netty. The constructor creates an accepting group and an I/O
 * group sized from the processor count. startTcpServer then builds a ServerBootstrap whose
 * per-connection pipeline may add SSL, then idle detection, MQTT encoding and decoding, and one
 * shared handler. Host, port and the SSL flag are read from config each time they are used. The
 * bind runs as a task passed to ExecutorUtils.exec, so the caller does not wait for it. A shutdown
 * hook closes both groups when the JVM exits.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.inter.IMQTTBroker;
import cool.taomu.framework.spi.annotation.Spi;
import cool.taomu.framework.utils.ExecutorUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Spi("mqtt_broker")
public class MQTTBroker implements IMQTTBroker {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTBroker.class);

    private NioEventLoopGroup selectGroup;
    private NioEventLoopGroup ioGroup;

    /**
     * Neither this field nor config is assigned in this class, so both must be non-null before the
     * first connection arrives.
     */
    @Spi(value = "mqtt_handler", svc = MQTTHandler.class)
    private ChannelInboundHandlerAdapter handler;

    @Spi(value = "taomu-configure", singleton = true)
    private IConfigureManage<ConfigureEntity> config;

    /**
     * Field initialisers run before the constructor body, so this count is already set when the
     * groups are built.
     */
    private final int coreNumber = Runtime.getRuntime().availableProcessors();

    public MQTTBroker() {
        // With 4 processors this gives 4 accepting threads and 8 I/O threads.
        selectGroup = new NioEventLoopGroup(coreNumber);
        ioGroup = new NioEventLoopGroup(coreNumber * 2);
    }

    @Override
    public void startTcpServer() {
        ServerBootstrap bootstrap = new ServerBootstrap();
        // Up to 1024 pending connections are queued. Nagle stays on for clients. The listen port
        // can be rebound while old sockets linger. TCP keepalive is off on client sockets.
        bootstrap.group(selectGroup, ioGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .childOption(ChannelOption.TCP_NODELAY, false)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.SO_KEEPALIVE, false)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel ch) throws Exception {
                        final ChannelPipeline pipeline = ch.pipeline();
                        // Config is loaded for every new connection, so a changed SSL flag affects
                        // only connections made later.
                        final boolean useSsl = config.loadConfig().getMqtt().isUseSsl();

                        if (useSsl) {
                            // SSL goes first so that every later handler sees decrypted bytes.
                            pipeline.addLast("ssl", MQTTSslHandler.build(ch, config.loadConfig()));
                        }
                        // Fires a reader-idle event after 60 seconds with no inbound data; write
                        // and all-idle checks are off (0). Later handlers decide what to do with
                        // the event.
                        pipeline.addLast("idleStateHandler", new IdleStateHandler(60, 0, 0));
                        pipeline.addLast("mqttEncoder", MqttEncoder.INSTANCE);
                        // Frames larger than 1024 * 1024 = 1,048,576 bytes are rejected by the
                        // decoder.
                        pipeline.addLast("mqttDecoder", new MqttDecoder(1024 * 1024));
                        // One handler instance is added to every channel. Netty then requires its
                        // class to be sharable, and any state it holds is common to all clients.
                        pipeline.addLast("nettyMqttHandler", handler);
                    }

                });

        // A new hook is registered on each call to startTcpServer.
        Runtime.getRuntime()
                .addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        selectGroup.shutdownGracefully();
                        ioGroup.shutdownGracefully();
                    }
                });

        Runnable task = () -> {
            try{
                LOG.info("启动MQTT代理服务 ip: {} port: {}", config.loadConfig()
                        .getMqtt()
                        .getHostname(), config.loadConfig()
                        .getMqtt()
                        .getPort());
                // sync blocks the executor thread until the bind completes. A bind failure is
                // rethrown unchecked on that thread, not in startTcpServer's caller.
                bootstrap.bind(config.loadConfig().getMqtt().getHostname(), config.loadConfig().getMqtt().getPort())
                        .sync();
            } catch (Throwable e) {
                throw Exceptions.sneakyThrow(e);
            }

        };
        ExecutorUtils.exec(task);
    }
}
