/*
 * Holds the two values a CONNACK carries: a connect return code and a session-present flag.
 * ConnectRequest builds one for each CONNECT and copies both values into the reply's variable
 * header.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class ConnackEntity {
    private MqttConnectReturnCode code;
    /**
     * ConnectRequest sets this true only when the client asked to keep its session and a session
     * was already cached for that id. Every refusal leaves it false.
     */
    private boolean sessionPresent;

    public ConnackEntity(final MqttConnectReturnCode code, final boolean sessionPresent) {
        this.code = code;
        this.sessionPresent = sessionPresent;
    }

    @Pure
    public MqttConnectReturnCode getCode() {
        return this.code;
    }

    public void setCode(final MqttConnectReturnCode code) {
        this.code = code;
    }

    @Pure
    public boolean isSessionPresent() {
        return this.sessionPresent;
    }

    public void setSessionPresent(final boolean sessionPresent) {
        this.sessionPresent = sessionPresent;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("code", this.code);
        b.add("sessionPresent", this.sessionPresent);
        return b.toString();
    }
}
