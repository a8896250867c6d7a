/*
 * End-to-end tests against a broker run through TestBroker, covering protocol versions, concurrent
 * connects, credentials, keep-alive, TLS, and session cleanup on DISCONNECT. Paho clients cover
 * the accepted paths, while rawConnect sockets cover refusals and exact CONNECT flag bytes.
 */
package cool.taomu.framework.service.mqtt.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.spi.SpiLoader;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectTest {
    private static final String TCP = "tcp://127.0.0.1:" + TestBroker.PORT;

    /**
     * Resets the configuration to the anonymous setting after each test, so credential or TLS
     * changes do not carry over into the next test.
     */
    @AfterEach
    void anonymous() throws Exception {
        TestBroker.configure(false, "anonymous: true");
    }

    @Test
    void acceptsMqtt311And31AndRefusesMqtt5() throws Exception {
        assertTrue(TestBroker.client("v311").isConnected());
        MqttConnectOptions v31 = new MqttConnectOptions();
        v31.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
        assertTrue(TestBroker.client(TCP, "v31", v31).isConnected());
        // Protocol level 5 is MQTT 5. The 1 passed here is the MQTT 3.1.1 CONNACK code for an
        // unacceptable protocol version.
        TestBroker.rawConnect(5, 2, 60, "v5", 1, false).close();
    }

    @Test
    void acceptsConcurrentConnects() throws Exception {
        // Sixteen threads for sixteen clients, so all the connects run at once; get rethrows any
        // connect failure, which fails the test.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<Socket>> sockets = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String clientId = "many" + i;
            sockets.add(pool.submit(() -> TestBroker.rawConnect(4, 2, 60, clientId, 0, false)));
        }
        for (Future<Socket> socket : sockets) {
            socket.get().close();
        }
        pool.shutdown();
    }

    @Test
    void checksUserAndPassword() throws Exception {
        TestBroker.configure(false, "anonymous: false", "username: alice", "password: secret");
        // refused logins over a raw socket: Paho 1.2.5 can hang in a refused connect until the broker's idle timeout
        TestBroker.rawConnect(4, 2, 60, "u0", 4, false).close();
        // 0xC2 is the CONNECT flags byte with user name (0x80), password (0x40) and clean session
        // (0x02) set. 4 is the CONNACK code for a bad user name or password.
        TestBroker.rawConnect(4, 0xC2, 60, "u1", 4, false, "alice", "wrong").close();
        TestBroker.rawConnect(4, 0xC2, 60, "u2", 4, false, "bob", "secret").close();
        assertTrue(TestBroker.client(TCP, "u3", options("alice", "secret")).isConnected());
    }

    private static MqttConnectOptions options(String user, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        return options;
    }

    @Test
    void keepAliveAnswersPingsAndClosesIdleConnections() throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAliveInterval(5);
        MqttClient client = TestBroker.client(TCP, "alive", options);
        // 12 s is more than two 5 s keep-alive intervals, so a client that is still connected
        // shows its PINGREQs were answered.
        Thread.sleep(12000);
        assertTrue(client.isConnected());
        long start = System.currentTimeMillis();
        TestBroker.awaitClose(TestBroker.rawConnect(4, 2, 1, "idle", 0, false));
        // With 1 instead of 60 as the third argument and no pings sent, the broker must close this
        // connection in under 5 s.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void tlsClientsConnectAndPlainOnesDoNot() throws Exception {
        TestBroker.configure(true, "anonymous: true", "certFile: " + resource("cert.pem"), "keyFile: " + resource("key.pem"));
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty keystore, which then trusts only the test certificate.
        trust.load(null, null);
        try (InputStream in = getClass().getResourceAsStream("/cert.pem")) {
            trust.setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(ssl.getSocketFactory());
        assertTrue(TestBroker.client("ssl://127.0.0.1:" + TestBroker.PORT, "tls", options).isConnected());
        MqttConnectOptions plain = new MqttConnectOptions();
        plain.setConnectionTimeout(5);
        // A plain client cannot complete the exchange with the TLS listener and must fail within
        // its 5 s connection timeout.
        assertThrows(MqttException.class, () -> TestBroker.client(TCP, "plain", plain));
    }

    private String resource(String name) throws Exception {
        // Path.of on the resource URI needs the resources as files on disk, because the broker
        // opens certFile and keyFile as Files.
        return Path.of(getClass().getResource("/" + name).toURI()).toString();
    }

    @Test
    void disconnectDropsCleanSessionsAndClosesTheChannel() throws Exception {
        // Relies on the broker running in this JVM, where the singleton lookup by name yields the
        // kvCache it stores sessions in.
        ICache<String, ?> cache = SpiLoader.load(ICache.class, "kvCache", true);
        // Flags 2 sets the clean-session bit and 0 clears it; both sessions exist while connected.
        for (int flags : new int[] { 2, 0 }) {
            String clientId = "bye" + flags;
            Socket socket = TestBroker.rawConnect(4, flags, 60, clientId, 0, false);
            assertNotNull(cache.get(CommonUtils.session(clientId)));
            // The two bytes 0xE0 0 form a complete DISCONNECT packet: type 14 in the high nibble
            // and a remaining length of 0.
            socket.getOutputStream().write(new byte[] { (byte) 0xE0, 0 });
            // Waiting for the close makes the session checks below run only after the broker has
            // handled the DISCONNECT.
            TestBroker.awaitClose(socket);
        }
        assertNull(cache.get(CommonUtils.session("bye2")));
        assertNotNull(cache.get(CommonUtils.session("bye0")));
        // only a kept session is reported present
        TestBroker.rawConnect(4, 0, 60, "bye0", 0, true).close();
    }
}
