/*
 * Root of the YAML configuration: setMqtt binds the mqtt key, and getMqtt returns null when that
 * key is absent.
 */
package cool.taomu.framework.configure.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class ConfigureEntity {
    private MqttEntity mqtt;

    @Pure
    public MqttEntity getMqtt() {
        return this.mqtt;
    }

    public void setMqtt(final MqttEntity mqtt) {
        this.mqtt = mqtt;
    }
}
