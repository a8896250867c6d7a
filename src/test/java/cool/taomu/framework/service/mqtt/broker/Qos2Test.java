/*
 * Checks QoS 2 through the broker: a publisher's QoS 2 publishes complete, subscribers get each
 * message exactly once at the lower of the two QoS levels, and the broker's pending QoS 2 state is
 * cleared afterwards. It reuses the queue helpers of PublishSubscribeTest. One test drives the
 * exchange with raw bytes across two connections that share a client id.
 */
package cool.taomu.framework.service.mqtt.broker;

import static cool.taomu.framework.service.mqtt.broker.PublishSubscribeTest.assertNothing;
import static cool.taomu.framework.service.mqtt.broker.PublishSubscribeTest.next;
import static cool.taomu.framework.service.mqtt.broker.PublishSubscribeTest.subscribe;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.service.utils.MessageTable;
import cool.taomu.framework.spi.SpiLoader;

import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

class Qos2Test {

    /** Publishes "one" and "two" at QoS 2; each publish returns only on the broker's PUBCOMP. */
    private static void publishTwice(String topic) throws Exception {
        MqttClient publisher = TestBroker.client(topic + "-pub");
        // Caps each blocking publish at five seconds, so a broker that never finishes the
        // handshake fails the test with an exception instead of hanging it.
        publisher.setTimeToWait(5000);
        publisher.publish(topic, "one".getBytes(), 2, false);
        publisher.publish(topic, "two".getBytes(), 2, false);
    }

    @Test
    void qos2PublishCompletesAndQos1SubscribersGetEachMessageOnce() throws Exception {
        BlockingQueue<String> queue = subscribe(TestBroker.client("q1-sub"), "q2/one", 1);
        publishTwice("q2/one");
        // Published at QoS 2 to a QoS 1 subscription, each message arrives at QoS 1; assertNothing
        // then rules out a redelivered copy.
        assertEquals(Set.of("q2/one 1 one", "q2/one 1 two"), Set.of(next(queue), next(queue)));
        assertNothing(queue);
    }

    @Test
    void qos2SubscribersGetEachMessageOnceAndPubCompClearsIt() throws Exception {
        BlockingQueue<String> queue = subscribe(TestBroker.client("q2-sub"), "q2/two", 2);
        publishTwice("q2/two");
        assertEquals(Set.of("q2/two 2 one", "q2/two 2 two"), Set.of(next(queue), next(queue)));
        assertNothing(queue);
        // Loaded only to look up the QoS 2 entry for q2-sub; a null value there shows nothing is
        // left pending for that client.
        ICache<String, ?> cache = SpiLoader.load(ICache.class, "kvCache", true);
        // Empty once the subscriber's side of both QoS 2 exchanges has finished.
        assertTrue(MessageTable.table.row("q2-sub").isEmpty());
        assertNull(cache.get(CommonUtils.qos2Message("q2-sub")));
    }

    @Test
    void pubRelOnANewConnectionGetsThePubComp() throws Exception {
        // The first connection expects no session present in its CONNACK; after one prebuilt
        // packet the broker must answer with exactly the four bytes asserted below.
        Socket first = TestBroker.rawConnect(4, 0, 60, "q2-again", 0, false);
        first.getOutputStream().write(new byte[] { 0x34, 9, 0, 4, 'q', '2', '/', 'r', 0, 5, 'x' });
        assertArrayEquals(new byte[] { 0x50, 2, 0, 5 }, TestBroker.read(first, 4));
        first.close();
        // Same client id, now expecting the session present flag, so state from the first
        // connection must survive; the reply checked next shows that the exchange begun there can
        // finish on this connection.
        Socket second = TestBroker.rawConnect(4, 0, 60, "q2-again", 0, true);
        second.getOutputStream().write(new byte[] { 0x62, 2, 0, 5 });
        assertArrayEquals(new byte[] { 0x70, 2, 0, 5 }, TestBroker.read(second, 4));
        second.close();
    }
}
