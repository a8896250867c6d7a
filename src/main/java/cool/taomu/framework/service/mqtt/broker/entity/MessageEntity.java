/*
 * Carries one MQTT message between broker handlers: sender, message id, QoS, topic, flags and
 * payload bytes. ConnectRequest fills one from a CONNECT's will fields and puts it in the shared
 * cache. DisconnectRequest later takes it back out and hands it to the publish observable. It is
 * Serializable so it can be stored in that cache, and the sender channel is transient, so only the
 * plain fields survive serialization. The payload can be set from a byte array or drained from a
 * Netty buffer.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class MessageEntity implements Serializable {
    /**
     * Marks whether a message is held as a retained copy. New instances start as NONE.
     */
    public static enum Type {
        RETAIN,
        NONE;

        private Type() {
        }
    }

    private Type msgType = MessageEntity.Type.NONE;
    /**
     * A live Netty channel is left out of serialization and comes back as null.
     */
    private transient Channel senderChannel;
    private String senderId;
    private int msgId;
    private int qos;
    private String topic;
    private boolean dup;
    private boolean retain = false;
    private Integer type;
    private byte[] payload;

    /**
     * Copies every readable byte into a new array sized by readableBytes, stores it as the payload
     * and returns that same array. Reading advances the buffer's reader index. For example, a
     * buffer with 5 readable bytes yields a 5-byte array and then has none left to read.
     */
    public byte[] setPayload(final ByteBuf byteBuf) {
        byte[] result = null;
        ByteBuffer bb = ByteBuffer.allocate(byteBuf.readableBytes());
        byteBuf.readBytes(bb);
        result = bb.array();
        this.payload = result;
        return result;
    }

    @Pure
    public Type getMsgType() {
        return this.msgType;
    }

    public void setMsgType(final Type msgType) {
        this.msgType = msgType;
    }

    @Pure
    public Channel getSenderChannel() {
        return this.senderChannel;
    }

    public void setSenderChannel(final Channel senderChannel) {
        this.senderChannel = senderChannel;
    }

    @Pure
    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderId(final String senderId) {
        this.senderId = senderId;
    }

    @Pure
    public int getMsgId() {
        return this.msgId;
    }

    public void setMsgId(final int msgId) {
        this.msgId = msgId;
    }

    @Pure
    public int getQos() {
        return this.qos;
    }

    public void setQos(final int qos) {
        this.qos = qos;
    }

    @Pure
    public String getTopic() {
        return this.topic;
    }

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    @Pure
    public boolean isDup() {
        return this.dup;
    }

    public void setDup(final boolean dup) {
        this.dup = dup;
    }

    @Pure
    public boolean isRetain() {
        return this.retain;
    }

    public void setRetain(final boolean retain) {
        this.retain = retain;
    }

    @Pure
    public Integer getType() {
        return this.type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    @Pure
    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("msgType", this.msgType);
        b.add("senderId", this.senderId);
        b.add("msgId", this.msgId);
        b.add("qos", this.qos);
        b.add("topic", this.topic);
        b.add("dup", this.dup);
        b.add("retain", this.retain);
        b.add("type", this.type);
        b.add("payload", this.payload);
        return b.toString();
    }
}
