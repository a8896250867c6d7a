/*
 * Per-client session record holding the client id, the channel context, the clean-session flag and
 * a message-id counter.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class ClientSessionEntity implements Serializable {
    private String clientId;
    /**
     * Marked transient, so serialization skips the live context and a deserialized copy has it set
     * to null.
     */
    private transient ChannelHandlerContext ctx;
    private boolean cleanStatus;
    private int messageId = 0;

    /** 下一个消息 id，在 1..65535 之间循环 */
    public synchronized int generateMessageId() {
        // After 65535, 65535 % 65535 is 0, so the next id is 1; 0 is never returned.
        this.messageId = this.messageId % 65535 + 1;
        return this.messageId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    @Pure
    public ChannelHandlerContext getCtx() {
        return this.ctx;
    }

    public void setCtx(final ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Pure
    public boolean isCleanStatus() {
        return this.cleanStatus;
    }

    public void setCleanStatus(final boolean cleanStatus) {
        this.cleanStatus = cleanStatus;
    }
}
