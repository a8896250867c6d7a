/*
 * Static helpers for the broker: the client id kept as a channel attribute, the remote address,
 * choosing a QoS, matching MQTT topic filters, and cache key prefixes.
 */
package cool.taomu.framework.service.utils;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import org.apache.oro.text.perl.Perl5Util;

public class CommonUtils {
    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

    public static String getClientId(final Channel channel) {
        // Null until setClientId has run for this channel.
        return channel.attr(CLIENT_ID).get();
    }

    public static void setClientId(final Channel channel, final String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String getRemoteAddr(final Channel channel) {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    public static int getQos(final int a, final int b) {
        // The lower value wins; for example, getQos(2, 1) is 1.
        return Math.min(a, b);
    }

    /** Whether a subscription's topic filter takes the topic: its own regex metacharacters match themselves, + is one level, # the rest. */
    public static boolean matchTopic(final String filter, final String topic) {
        // Trace: a/+/c becomes a\/[^\/]*\/c, and a/# becomes a(\/.*)?, which matches both a and
        // a/b/c. + and # are left out of the escaping class so they can be replaced afterwards.
        String subTopicName = filter.replaceAll("[\\\\^$.|?*()\\[\\]{}]", "\\\\$0").replace("+", "[^/]*")
                .replace("/#", "(/.*)?").replace("#", ".*").replace("/", "\\/");
        return new Perl5Util().match("/^" + subTopicName + "$/", topic);
    }

    public static String session(final String clientId) {
        return "mqtt_session:" + clientId;
    }

    public static String will(final String clientId) {
        return "mqtt_will:" + clientId;
    }

    public static String qos2Message(final String clientId) {
        return "mqtt_qos2_message:" + clientId;
    }
}
