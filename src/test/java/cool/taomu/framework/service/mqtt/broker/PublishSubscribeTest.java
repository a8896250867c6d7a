/*
 * Exercises the broker end to end through real MQTT clients: fan-out by topic filter with the
 * delivered QoS lowered to the subscription's, unsubscribe, retained messages and wills. Each test
 * connects clients through TestBroker, which starts one shared broker on first use. Deliveries are
 * read from a queue that a client callback fills, so the assertions wait on that queue with
 * timeouts rather than on the broker. Client ids differ across tests because every test talks to
 * the same broker. acknowledged reads MessageTable directly to see that a QoS 1 delivery was
 * acknowledged.
 */
package cool.taomu.framework.service.mqtt.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.framework.service.utils.MessageTable;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class PublishSubscribeTest {

    /** Queues each message that reaches the client, whatever its topic, as "topic qos payload". */
    static BlockingQueue<String> messages(MqttClient client) {
        // LinkedBlockingQueue lets the client's callback thread add messages while the test thread
        // polls with a timeout.
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // The callback is set before any subscribe, so messages the broker sends right after its
        // SUBACK, such as retained ones, are not missed; a client has one callback, so a second
        // call replaces it and only the newest queue keeps receiving.
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Gives strings like "sensors/room1/temp 1 21.5"; MqttMessage.toString yields the
                // payload as text, and the QoS is the one the broker delivered at, not the
                // publisher's.
                queue.add(topic + " " + message.getQos() + " " + message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }
        });
        return queue;
    }

    /**
     * The synchronous client's subscribe returns only after the SUBACK, so a publish made after
     * this call is routed to the new subscription.
     */
    static BlockingQueue<String> subscribe(MqttClient client, String filter, int qos) throws Exception {
        BlockingQueue<String> queue = messages(client);
        client.subscribe(filter, qos);
        return queue;
    }

    static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after five seconds instead of blocking, so a missing message fails an
        // assertion rather than hanging the test.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    static void assertNothing(BlockingQueue<String> queue) throws InterruptedException {
        // Proves only that nothing arrived within one second, and each call adds that second to
        // the test's run time.
        assertNull(queue.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void fansOutByTopicFilterAtTheLowerQos() throws Exception {
        // Delivered QoS is the lower of the publish and subscription QoS: room1, published at 1,
        // reaches this QoS 1 subscriber at 1 but reaches the QoS 0 "sensors/#" subscriber at 0.
        BlockingQueue<String> plus = subscribe(TestBroker.client("plus"), "sensors/+/temp", 1);
        BlockingQueue<String> hash = subscribe(TestBroker.client("hash"), "sensors/#", 0);
        BlockingQueue<String> other = subscribe(TestBroker.client("other"), "other/topic", 1);
        // "+" matches one whole level, so "x/v1.0" must match while "x/v100" must not, which would
        // fail if "." were treated as a pattern character.
        BlockingQueue<String> dotted = subscribe(TestBroker.client("dotted"), "+/v1.0", 0);
        MqttClient publisher = TestBroker.client("sensor");
        publisher.publish("sensors/room1/temp", "21.5".getBytes(), 1, false);
        publisher.publish("sensors/room-2/temp", "19".getBytes(), 0, false);
        publisher.publish("sensors/room-2/hum", "40".getBytes(), 0, false);
        // a filter matches whole topics, and a "." in it only a "."
        publisher.publish("another/topic/x", "no".getBytes(), 0, false);
        publisher.publish("x/v100", "no".getBytes(), 0, false);
        publisher.publish("x/v1.0", "yes".getBytes(), 0, false);
        // Sets leave delivery order unasserted; Set.of throws on a duplicate or a null, so a
        // repeated delivery or a timed-out next also fails here.
        assertEquals(Set.of("sensors/room1/temp 1 21.5", "sensors/room-2/temp 0 19"), Set.of(next(plus), next(plus)));
        assertEquals(Set.of("sensors/room1/temp 0 21.5", "sensors/room-2/temp 0 19", "sensors/room-2/hum 0 40"),
                Set.of(next(hash), next(hash), next(hash)));
        assertEquals("x/v1.0 0 yes", next(dotted));
        // These checks run after the expected messages are drained, so any extra delivery, such as
        // "hum" reaching the "+/temp" filter, is caught.
        assertNothing(plus);
        assertNothing(other);
        assertNothing(dotted);
        // the QoS 1 message waits in MessageTable until the subscriber's PUBACK
        for (int i = 0; !acknowledged("plus") && i < 50; i++) {
            Thread.sleep(100);
        }
        assertTrue(acknowledged("plus"));
    }

    /**
     * True when the client's row holds no entry above QoS 0, so an empty row also counts as
     * acknowledged.
     */
    static boolean acknowledged(String clientId) {
        // Locks the table's monitor so the read is serialized with any other code that
        // synchronizes on the same table.
        synchronized (MessageTable.table) {
            return MessageTable.table.row(clientId).values().stream().noneMatch(it -> it.getQos() > 0);
        }
    }

    @Test
    void emptyClientIdsGetSessionsOfTheirOwn() throws Exception {
        // Two connections with an empty client id stay open at once; if the publisher took over
        // the subscriber's session, the message would never reach this queue.
        BlockingQueue<String> queue = subscribe(TestBroker.client(""), "empty/id", 0);
        TestBroker.client("").publish("empty/id", "mine".getBytes(), 0, false);
        assertEquals("empty/id 0 mine", next(queue));
    }

    @Test
    void unsubscribeStopsThatFilterOnly() throws Exception {
        MqttClient client = TestBroker.client("unsub");
        BlockingQueue<String> queue = messages(client);
        // The array form subscribes each filter at QoS 1, yet "b" arrives at 0 because it was
        // published at 0.
        client.subscribe(new String[] { "u/a", "u/b" });
        client.unsubscribe("u/a");
        MqttClient publisher = TestBroker.client("unsub-pub");
        publisher.publish("u/a", "a".getBytes(), 0, false);
        publisher.publish("u/b", "b".getBytes(), 0, false);
        assertEquals("u/b 0 b", next(queue));
        assertNothing(queue);
    }

    @Test
    void retainedMessagesReachLaterSubscribersUntilCleared() throws Exception {
        MqttClient publisher = TestBroker.client("keeper");
        // Retained at QoS 1; "r/t/deeper" has one level too many for "r/+", so late1 gets only
        // "kept".
        publisher.publish("r/t", "kept".getBytes(), 1, true);
        publisher.publish("r/t/deeper", "not for r/+".getBytes(), 1, true);
        assertEquals("r/t 1 kept", next(subscribe(TestBroker.client("late1"), "r/+", 1)));
        // a topic keeps one retained message, whoever sent it
        TestBroker.client("keeper2").publish("r/t", "newer".getBytes(), 1, true);
        BlockingQueue<String> late = subscribe(TestBroker.client("late4"), "r/+", 1);
        // assertNothing then shows that "kept" was replaced by "newer" and not kept beside it.
        assertEquals("r/t 1 newer", next(late));
        assertNothing(late);
        // An empty retained payload clears the topic's retained message, so late2 gets nothing.
        publisher.publish("r/t", new byte[0], 1, true);
        assertNothing(subscribe(TestBroker.client("late2"), "r/+", 1));
        // The test expects a retained message published at QoS 0 not to be kept for a later
        // subscriber.
        publisher.publish("r/zero", "qos0".getBytes(), 0, true);
        assertNothing(subscribe(TestBroker.client("late3"), "r/+", 1));
    }

    @Test
    void willReachesSubscribersWhenTheConnectionIsLostNotOnDisconnect() throws Exception {
        BlockingQueue<String> queue = subscribe(TestBroker.client("heir"), "w/t", 1);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill("w/t", "gone".getBytes(), 1, false);
        // A clean disconnect sends DISCONNECT, which must discard the will, so "gone" never
        // arrives.
        TestBroker.client("tcp://127.0.0.1:" + TestBroker.PORT, "testator", options).disconnect();
        // setWill on the same options replaces the will, so testator2 connects carrying "lost".
        options.setWill("w/t", "lost".getBytes(), 1, false);
        // With sendDisconnectPacket false the socket is dropped without DISCONNECT, which the
        // broker must treat as a lost connection and answer by publishing "lost".
        TestBroker.client("tcp://127.0.0.1:" + TestBroker.PORT, "testator2", options).disconnectForcibly(0, 1000, false);
        assertEquals("w/t 1 lost", next(queue));
        assertNothing(queue);
    }
}
