/*
 * Forwards one published message to one subscriber as an observer callback. Each instance holds a
 * TopicEntity giving the subscription filter, QoS and client id. publish(o, arg) acts only when
 * arg is a MessageEntity. If the filter matches, it takes the QoS from CommonUtils.getQos. For QoS
 * 2 it caches a copy of the message, then fetches the subscriber's session from the same cache. It
 * generates a message id, records the message in MessageTable, and writes a non-retained PUBLISH
 * to the session's context. Exceptions are logged at debug level and the message is dropped.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.inter.IObservable;
import cool.taomu.framework.inter.IObserver;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;
import cool.taomu.framework.service.mqtt.broker.entity.PublishEntity;
import cool.taomu.framework.service.mqtt.broker.entity.TopicEntity;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.service.utils.MessageTable;
import cool.taomu.framework.spi.annotation.Spi;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Accessors
public class Publish implements IObserver {
	private final Logger LOG = LoggerFactory.getLogger(Publish.class);
	
	@Spi(value="kvCache",singleton=true)
	private ICache<String, Serializable> cache;
	private TopicEntity topic;
	/**
	 * Shared by all instances. Only the no-argument constructor advances it, so instances built
	 * with a topic keep number 0.
	 */
	private static AtomicInteger count = new AtomicInteger(0);
	private int number = 0;

	public Publish(final TopicEntity topic) {
		this.topic = topic;
	}

	public Publish() {
		// For example, the third instance built this way gets number 3.
		this.count.incrementAndGet();
		this.number = this.count.intValue();
	}

	private void publishMessage(final MessageEntity msg) {
		try {
			// The subscription name is the filter and the message topic is the concrete name;
			// matchTopic decides whether they match.
			if (CommonUtils.matchTopic(this.topic.getName(), msg.getTopic())) {
				LOG.info("发送者id : {},  Topic : {}", msg.getSenderId(), 
						msg.getTopic());
				final int minQos = CommonUtils.getQos(msg.getQos(), this.topic.getQos());
				if (minQos == MqttQoS.EXACTLY_ONCE.value()) {
					// The cloned message is built by serialization. Its sender channel is then set
					// to the original object, so the cached copy refers to the same channel as the
					// incoming message.
					final MessageEntity cloneMsg = SerializationUtils.<MessageEntity>clone(msg);
					cloneMsg.setSenderChannel(msg.getSenderChannel());
					// Keyed by the subscriber's client id through CommonUtils.qos2Message, not by
					// message id.
					this.cache.put(CommonUtils.qos2Message(this.topic.getClientId()), cloneMsg);
				}
				// If no session is cached for this client, the result is null. The next line then
				// throws, the catch logs it at debug level, and nothing is sent.
				final ClientSessionEntity clientSession = (ClientSessionEntity) this.cache.get(CommonUtils.session(this.topic.getClientId()));
				final int messageId = clientSession.generateMessageId();
				final Integer msgId = Integer.valueOf(messageId);
				LOG.info("订阅者id : {},  Topic : {}, 发送内容长度： {} messageId : {}",this.topic.getClientId(), 
						this.topic.getName(), msg.getPayload().length, msgId);
				// Stores the original message, not the clone, under the subscriber's client id and
				// the new message id.
				MessageTable.table.put(this.topic.getClientId(), msgId, msg);
				final MqttQoS qos = MqttQoS.valueOf(minQos);
				String _name_1 = msg.getTopic();
				final byte[] _payload = msg.getPayload();
				// Dup is always false here because this path only makes first deliveries.
				final PublishEntity entity = new PublishEntity(qos, _name_1, msgId, _payload, Boolean.valueOf(false));
				final MqttPublishMessage response = this.response(entity);
				clientSession.getCtx().writeAndFlush(response);
			}
		} catch (final Throwable _t) {
			// Ordinary exceptions are logged and swallowed so that one failing subscriber does not
			// stop the notification. Errors are rethrown unchecked.
			if (_t instanceof Exception) {
				final Exception ex = (Exception)_t;
				this.LOG.debug("publishMessage 方法出现错误 : ", ex);
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}

	/**
	 * Builds the PUBLISH with retain set to false. The remaining length of 0 does not limit the
	 * size: Netty's MqttEncoder computes the length from the headers and payload when encoding.
	 */
	private MqttPublishMessage response(final PublishEntity entity) {
		this.LOG.debug("------<>{}", entity.getMessageId());
		final Boolean dup = entity.getDup();
		final MqttQoS qos = entity.getQos();
		final MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, (dup).booleanValue(), 
				qos, false, 0);
		final String topicName = entity.getTopicName();
		final Integer messageId = entity.getMessageId();
		final MqttPublishVariableHeader varHeader = new MqttPublishVariableHeader(topicName, 
				(messageId).intValue());
		ByteBuf heapBuf = null;
		final byte[] payload = entity.getPayload();
		final boolean isNull = (payload == null);
		// A null payload becomes an empty buffer. Otherwise the byte array is wrapped without
		// copying, so the frame shares the array with the message.
		if (isNull) {
			heapBuf = Unpooled.EMPTY_BUFFER;
		} else {
			try {
				heapBuf = Unpooled.wrappedBuffer(entity.getPayload());
			} catch (final Throwable _t) {
				if (_t instanceof IllegalArgumentException) {
					final IllegalArgumentException e = (IllegalArgumentException)_t;
					e.printStackTrace();
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		}
		return new MqttPublishMessage(header, varHeader, heapBuf);
	}

	/**
	 * Any other argument type is ignored.
	 */
	@Override
	public void publish(final IObservable<?> o, final Object arg) {
		if ((arg instanceof MessageEntity)) {
			this.publishMessage(((MessageEntity)arg));
		}
	}

	@Pure
	public Logger getLOG() {
		return this.LOG;
	}

	@Pure
	public ICache<String, Serializable> getCache() {
		return this.cache;
	}

	public void setCache(final ICache<String, Serializable> cache) {
		this.cache = cache;
	}

	@Pure
	public TopicEntity getTopic() {
		return this.topic;
	}

	public void setTopic(final TopicEntity topic) {
		this.topic = topic;
	}

	@Pure
	public int getNumber() {
		return this.number;
	}

	public void setNumber(final int number) {
		this.number = number;
	}
}
