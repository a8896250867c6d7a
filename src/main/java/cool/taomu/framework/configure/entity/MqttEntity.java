/*
 * Holds the mqtt section of the YAML configuration, filled in by SnakeYAML through the setters.
 * Keys left out keep Java defaults, so port is 0, useSsl and anonymous are false, and the strings
 * are null.
 */
package cool.taomu.framework.configure.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MqttEntity {
    private String hostname;
    private int port;
    private boolean useSsl;
    /**
     * ConnectTest sets this to false together with username and password, and expects any other
     * credentials to be refused.
     */
    private boolean anonymous;
    private String username;
    private String password;
    /**
     * MQTTSslHandler opens certFile and keyFile as PEM files, so both must be set wherever that
     * builder runs.
     */
    private String certFile;
    private String keyFile;

    @Pure
    public String getHostname() {
        return this.hostname;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    @Pure
    public int getPort() {
        return this.port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    @Pure
    public boolean isUseSsl() {
        return this.useSsl;
    }

    public void setUseSsl(final boolean useSsl) {
        this.useSsl = useSsl;
    }

    @Pure
    public boolean isAnonymous() {
        return this.anonymous;
    }

    public void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }

    @Pure
    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    @Pure
    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @Pure
    public String getCertFile() {
        return this.certFile;
    }

    public void setCertFile(final String certFile) {
        this.certFile = certFile;
    }

    @Pure
    public String getKeyFile() {
        return this.keyFile;
    }

    public void setKeyFile(final String keyFile) {
        this.keyFile = keyFile;
    }
}
