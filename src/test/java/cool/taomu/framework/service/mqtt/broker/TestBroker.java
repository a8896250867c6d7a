/*
 * Starts the broker in-process once, when the class is first used, and gives tests paho clients
 * and raw socket helpers for it. The static initializer picks a free port and writes the configure
 * file. It then points the configure.file system property at that file, calls Main.main, and waits
 * until a connection to the port succeeds. Tests can later call configure to rewrite the file, or
 * use rawConnect, read and awaitClose for byte-level exchanges.
 */
package cool.taomu.framework.service.mqtt.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The broker started once, as Main starts it, on a free port of 127.0.0.1 with a configure file that the tests write. */
final class TestBroker {
    static final int PORT;
    private static final Path CONFIG;

    static {
        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // broker can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            PORT = s.getLocalPort();
        } catch (IOException e) {
            // Wrapped so that class loading fails and each test that uses TestBroker reports the
            // cause.
            throw new ExceptionInInitializerError(e);
        }
        try {
            CONFIG = Files.createTempFile("configure", ".yml");
            // The file must exist and name the port before Main.main reads it.
            configure(false, "anonymous: true");
            // Set before Main.main so that the broker finds this file.
            System.setProperty("configure.file", CONFIG.toString());
            Main.main(new String[0]);
            // Up to 101 tries 100 ms apart, roughly ten seconds, covering a listener that starts
            // after Main.main returns.
            for (int i = 0; !listening(); i++) {
                if (i > 100) {
                    throw new IllegalStateException("the broker does not listen on " + PORT);
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean listening() {
        // A successful connect followed by an immediate close only proves the port accepts; the
        // broker sees a connection that sends nothing.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Rewrites the configure file; the broker reads it again for each connection. */
    static void configure(boolean useSsl, String... lines) throws IOException {
        // Extra lines are indented under "mqtt:", so configure(false, "anonymous: true") writes
        // hostname, port, useSsl false and anonymous true as keys of that one map.
        StringBuilder yaml = new StringBuilder("mqtt:\n  hostname: 127.0.0.1\n  port: " + PORT + "\n  useSsl: " + useSsl + "\n");
        for (String line : lines) {
            yaml.append("  ").append(line).append('\n');
        }
        // writeString replaces the whole file, so settings from an earlier call are lost unless
        // they are passed again.
        Files.writeString(CONFIG, yaml);
    }

    static MqttClient client(String uri, String clientId, MqttConnectOptions options) throws MqttException {
        // MemoryPersistence keeps in-flight QoS state in memory, so no files are written; connect
        // blocks until the CONNACK arrives or throws.
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        client.connect(options);
        return client;
    }

    static MqttClient client(String clientId) throws MqttException {
        // With default options the session is clean.
        return client("tcp://127.0.0.1:" + PORT, clientId, new MqttConnectOptions());
    }

    /**
     * Sends a bare CONNECT (protocol level, connect flags, keep-alive, then the user name and password that the flags
     * announce) and checks the CONNACK's session present flag and return code.
     */
    static Socket rawConnect(int level, int flags, int keepAlive, String clientId, int code, boolean present, String... credentials) throws IOException {
        // The keep-alive fills only the low byte, so values above 255 do not fit.
        byte[] head = { 0, 4, 'M', 'Q', 'T', 'T', (byte) level, (byte) flags, 0, (byte) keepAlive };
        // At protocol level 5, one zero byte follows the header as an empty property block.
        int properties = level == 5 ? 1 : 0;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (String field : Stream.concat(Stream.of(clientId), Stream.of(credentials)).toList()) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            // Each field gets a two-byte length with a zero high byte, for example "q2-again"
            // becomes 0, 8 and its eight bytes, so a field must stay under 256 bytes.
            payload.write(new byte[] { 0, (byte) bytes.length });
            payload.write(bytes);
        }
        Socket socket = new Socket("127.0.0.1", PORT);
        // A ten-second timeout makes read and awaitClose fail rather than block forever.
        socket.setSoTimeout(10000);
        // The remaining length fits in one byte: for "q2-again" at level 4 with no credentials it
        // is 10 + 0 + 10 = 20, and bodies over 127 bytes would need the multi-byte form.
        socket.getOutputStream().write(new byte[] { 0x10, (byte) (head.length + properties + payload.size()) });
        socket.getOutputStream().write(head);
        socket.getOutputStream().write(new byte[properties]);
        payload.writeTo(socket.getOutputStream());
        // Blocks until four bytes arrive; the asserts then check the packet type, the session
        // present flag and the return code.
        byte[] connack = read(socket, 4);
        assertEquals(0x20, connack[0]);
        assertEquals(present ? 1 : 0, connack[2]);
        assertEquals(code, connack[3]);
        return socket;
    }

    static byte[] read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully waits for exactly length bytes and throws EOFException if the broker closes
        // first.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** Reads until the broker closes the connection; fails on the socket's timeout. */
    static void awaitClose(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        // read returns -1 only when the broker closes, and any bytes sent before that are
        // discarded.
        while (in.read() != -1) {
        }
    }

    private TestBroker() {
    }
}
