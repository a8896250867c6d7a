/*
 * One subscription: which client asked for which topic filter at which QoS. SubscribeRequest
 * builds one for each filter and hands it to the retain observable after the SUBACK.
 */
package cool.taomu.framework.service.mqtt.broker.entity;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class TopicEntity implements Serializable {
    private String clientId;
    private String name;
    /**
     * Numeric QoS as granted, which SubscribeRequest takes unchanged from the request.
     */
    private int qos;

    public TopicEntity(final String clientId, final String name, final int qos) {
        this.clientId = clientId;
        this.name = name;
        this.qos = qos;
    }

    @Pure
    public String getClientId() {
        return this.clientId;
    }

    @Pure
    public String getName() {
        return this.name;
    }

    @Pure
    public int getQos() {
        return this.qos;
    }
}
