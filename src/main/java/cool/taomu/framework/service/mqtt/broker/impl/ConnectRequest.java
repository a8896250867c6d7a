/*
 * Handles an MQTT CONNECT. publish receives a CONNECT-tagged event, copies its context and message
 * into fields and calls request. request runs the version, client-id, authorization and credential
 * checks in that order; the first failure picks the refusal code. On success it installs an idle
 * handler, records the session and the will in the shared cache, and accepts. Every path except a
 * rethrown Error ends with one CONNACK written and flushed. Because checkClientId reads the ctx
 * field, request depends on publish having set it.
 */
package cool.taomu.framework.service.mqtt.broker.impl;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.ConnackEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttChannelEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MqttDataEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectRequest implements IObserver {
    private Logger LOG = LoggerFactory.getLogger(ConnectRequest.class);
    /**
     * Key-value cache shared by the broker handlers. Session and will entries live here under keys
     * built by CommonUtils.session and CommonUtils.will.
     */
    @Spi(value = "kvCache", singleton = true)
    private ICache<String, Serializable> cache;
    /**
     * Source of the anonymous flag and the single username/password pair that checkUserAuth
     * compares against.
     */
    @Spi(value = "taomu-configure", singleton = true)
    private IConfigureManage<ConfigureEntity> config;
    /**
     * Set by publish before each request call. checkClientId reads this field rather than a
     * parameter.
     */
    protected ChannelHandlerContext ctx;
    protected MqttMessage message;

    /**
     * Accepts protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1). Any other level, such as 5, gets an
     * unacceptable-protocol-version refusal.
     */
    public boolean checkVersion(final int mqttVersion) {
        boolean _switchResult = false;
        switch (mqttVersion) {
            case 3:
            case 4:
                _switchResult = true;
                break;
            default:
                _switchResult = false;
        }
        return _switchResult;
    }

    /**
     * Compares the given id with the id read back from the ctx field's channel, not from request's
     * ctx parameter. request stores the id on its channel just before this call.
     */
    public boolean checkClientId(final String clientId) {
        String _clientId = CommonUtils.getClientId(this.ctx.channel());
        boolean isEqual = _clientId.equals(clientId);
        if (isEqual) {
            return true;
        }
        return false;
    }

    public boolean checkAuthorized(final String addr, final String clientId) {
        return true;
    }

    /**
     * Returns true at once when anonymous clients are allowed. Otherwise a missing username or
     * password fails, and both must match the configured pair. The password bytes are turned into
     * a String, re-encoded as UTF-8 and compared with MessageDigest.isEqual, which does not stop
     * at the first differing byte.
     */
    public boolean checkUserAuth(final String clientId, final String userName, final byte[] password) {
        ConfigureEntity config = this.config.loadConfig();
        boolean _isAnonymous = config.getMqtt().isAnonymous();
        if (_isAnonymous) {
            return true;
        }
        if (userName == null || password == null) {
            return false;
        }
        boolean _equals = userName.equals(config.getMqtt().getUsername());
        if (_equals) {
            String _string = new String(password);
            String _password = config.getMqtt().getPassword();
            boolean _equals_1 = MessageDigest.isEqual(
                    _password.getBytes(StandardCharsets.UTF_8),
                    _string.getBytes(StandardCharsets.UTF_8));
            if (_equals_1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any idle handler with a fresh one sized from the client's keep-alive. It returns
     * true in all cases; request treats a false result as a server failure.
     */
    public boolean keepAlive(final String clientId, final ChannelHandlerContext ctx, final int heartbeatSec) {
        this.LOG.info("\u8bbe\u7f6ekeep alive");
        // reader idle timeout is 1.5 times the client's keep-alive interval
        int keepAlive = ((int) (heartbeatSec * 1.5f));
        // Netty rejects a second handler with the same name, so a repeated CONNECT on a channel
        // must have the old handler removed first.
        boolean hasIdleHandler = ctx.pipeline().names().contains(
                "idleStateHandler");
        if (hasIdleHandler) {
            ctx.pipeline().remove("idleStateHandler");
        }
        final ChannelPipeline pipeline = ctx.pipeline();
        // Only the reader timeout is set, in seconds. A keep-alive of 60 gives 90, 1 gives 1 after
        // truncation, and 0 gives 0, which Netty treats as disabled. addFirst puts the handler
        // ahead of all others.
        final IdleStateHandler idleStateHandler = new IdleStateHandler(keepAlive, 0, 0);
        pipeline.addFirst("idleStateHandler", idleStateHandler);
        return true;
    }

    public Object request(final ChannelHandlerContext ctx, final MqttMessage mqttMessage) {
        if (!(mqttMessage instanceof MqttConnectMessage)) {
            return null;
        }
        this.LOG.info("\u6267\u884c Connect \u64cd\u4f5c");
        ConnackEntity entity = null;
        boolean sessionPresent = false;
        try {
            final MqttConnectMessage connect = ((MqttConnectMessage) mqttMessage);
            final int version = connect.variableHeader().version();
            this.LOG.info("mqtt version:{}", Integer.valueOf(version));
            final boolean isCleanSession = connect.variableHeader().isCleanSession();
            // a zero-length client id gets the channel's id, so such clients do not share one session
            final String clientId = StringUtils.defaultIfEmpty(connect.payload().clientIdentifier(), ctx.channel().id().asLongText());
            // The id is stored on the channel before any check runs, so later handlers such as
            // DisconnectRequest and PubAckRequest can read it back.
            CommonUtils.setClientId(ctx.channel(), clientId);
            final String uname = connect.payload().userName();
            final byte[] passwd = connect.payload().passwordInBytes();
            final int heartbeatSec = connect.variableHeader().keepAliveTimeSeconds();
            this.LOG.info("clientId:{},cleanSession:{}", clientId, Boolean.valueOf(isCleanSession));
            // The first failing check picks the return code. For example, a wrong password at
            // level 4 reaches checkUserAuth and gets BAD_USER_NAME_OR_PASSWORD, while the same
            // client at level 5 stops here. Refusals store no session or will.
            if (!this.checkVersion(version)) {
                entity = new ConnackEntity(
                        MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, sessionPresent);
            } else {
                if (!this.checkClientId(clientId)) {
                    entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, sessionPresent);
                } else {
                    if (!this.checkAuthorized(CommonUtils.getRemoteAddr(ctx.channel()), clientId)) {
                        entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, sessionPresent);
                    } else {
                        if (!this.checkUserAuth(clientId, uname, passwd)) {
                            entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, sessionPresent);
                        } else {
                            if (!this.keepAlive(clientId, ctx, heartbeatSec)) {
                                throw new Exception(String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, heartbeatSec));
                            }
                            sessionPresent = this.createSession(clientId, ctx, isCleanSession);
                            this.storeWill(connect, clientId);
                            entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_ACCEPTED, sessionPresent);
                        }
                    }
                }
            }
        } catch (final Throwable _t) {
            // Any Exception, including the one thrown when keepAlive fails, becomes a
            // SERVER_UNAVAILABLE CONNACK. Any other Throwable is rethrown and no CONNACK is sent.
            if (_t instanceof Exception) {
                final Exception ex = (Exception) _t;
                this.LOG.info("Service Unavailable:", ex);
                entity = new ConnackEntity(
                        MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, sessionPresent);
            } else {
                throw Exceptions.sneakyThrow(_t);
            }
        }
        this.LOG.info("\u6267\u884c\u4e86MQTT Connack \u547d\u4ee4");
        // MQTT requires the CONNACK fixed-header flags to be zero, hence AT_MOST_ONCE with dup and
        // retain false.
        final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        final MqttConnectReturnCode code = entity.getCode();
        final boolean present = entity.isSessionPresent();
        final MqttConnAckVariableHeader varHeader = new MqttConnAckVariableHeader(code, present);
        final MqttConnAckMessage connAck = new MqttConnAckMessage(header, varHeader);
        ctx.writeAndFlush(connAck);
        return null;
    }

    /**
     * Does nothing unless the CONNECT's will flag is set. Otherwise it copies the will's retain
     * flag, QoS, topic and bytes into a MessageEntity, replacing any will already stored for that
     * id.
     */
    protected void storeWill(final MqttConnectMessage connectMessage, final String clientId) {
        final boolean hasWill = connectMessage.variableHeader().isWillFlag();
        if (hasWill) {
            this.LOG.info("\u4fdd\u5b58Will\u6d88\u606f \uff1a clientId:{}", clientId);
            final MessageEntity will = new MessageEntity();
            will.setSenderId(clientId);
            will.setRetain(connectMessage.variableHeader().isWillRetain());
            will.setQos(connectMessage.variableHeader().willQos());
            will.setTopic(connectMessage.payload().willTopic());
            will.setPayload(connectMessage.payload().willMessageInBytes());
            this.cache.put(CommonUtils.will(clientId), will);
        }
    }

    /**
     * Always writes a new session entry, replacing any earlier one. It returns whether an earlier
     * entry existed and the client asked to keep it. For example, cleanSession false with a cached
     * entry gives true, while cleanSession true gives false and still overwrites the old entry.
     */
    protected Boolean createSession(final String clientId, final ChannelHandlerContext ctx, final boolean cleanSession) {
        this.LOG.info("\u8bb0\u5f55\u7528\u6237session\uff1a{}", clientId);
        final ClientSessionEntity mqttSession = new ClientSessionEntity();
        boolean sessionPresent = false;
        mqttSession.setClientId(clientId);
        mqttSession.setCtx(ctx);
        mqttSession.setCleanStatus(cleanSession);
        // This lookup must precede the put below, or it would always find the session just
        // created.
        if (!cleanSession && this.cache.get(CommonUtils.session(clientId)) != null) {
            sessionPresent = true;
        }
        this.cache.put(CommonUtils.session(clientId), mqttSession);
        return Boolean.valueOf(sessionPresent);
    }

    @Override
    public synchronized void publish(final IObservable<?> o, final Object arg) {
        if ((arg instanceof MqttDataEntity)) {
            boolean _equals = ((MqttDataEntity<?>) arg).getDataType().equals(MqttDataEntity.Type.CONNECT);
            if (_equals) {
                final Object data = ((MqttDataEntity<?>) arg).getData();
                final MqttChannelEntity mce = ((MqttChannelEntity) data);
                this.ctx = mce.getCtx();
                this.message = mce.getMessage();
                this.request(this.ctx, this.message);
            }
        }
    }
}
