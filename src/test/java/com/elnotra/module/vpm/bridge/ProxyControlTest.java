/*
 * Exercises ProxyControl with real loopback sockets. Each client binds its own port, registers
 * that port with a target ServerSocket, then connects to the relay's listen port, and the test
 * reads and writes on both ends. The relay is started and stopped around the exchanges, and the
 * second test runs two rounds on one instance.
 */
package com.elnotra.module.vpm.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The forward relay: a client on 127.0.0.1 whose port is registered reaches its remote through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyControlTest {

    private static ProxyControl control() throws IOException {
        // A free port is found by opening a ServerSocket on port 0 and closing it again, and that
        // port becomes the relay's listen port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return new ProxyControl(new BridgeApplet(null, new HashMap<String, String>(), null), free.getLocalPort(), null);
        }
    }

    /** Connects a client, once the relay listens, and registers it to go to remote. */
    private static Socket client(ProxyControl control, ServerSocket remote) throws Exception {
        // Retries every 50 ms for up to 10 seconds, with a fresh socket on each try because a
        // closed one cannot connect again.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            Socket client = new Socket();
            client.bind(new InetSocketAddress("127.0.0.1", 0));
            // The client's port is registered before connect, so the entry exists by the time the
            // relay accepts it.
            control.registerClientPort(client.getLocalPort(), "127.0.0.1", remote.getLocalPort());
            try {
                client.connect(new InetSocketAddress("127.0.0.1", control.getListenPort()));
                client.setSoTimeout(5000);
                return client;
            } catch (IOException | NullPointerException notListeningYet) {
                client.close();
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the relay does not listen", notListeningYet);
            }
        }
    }

    private static String read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until length bytes have arrived and throws EOFException if the stream
        // ends first. The 5-second socket timeouts stop it from waiting for ever.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static void send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void relaysEachWayWhileTheOtherIsQuietAndEndsWhenTheClientCloses() throws Exception {
        ProxyControl control = control();
        control.start();
        try (ServerSocket remote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             Socket client = client(control, remote)) {
            send(client, "OPTIONS\r\n");
            try (Socket camera = remote.accept()) {
                camera.setSoTimeout(5000);
                assertEquals("OPTIONS\r\n", read(camera, 9));
                // The remote stays quiet for a while, then the client asks again and gets a short reply
                Thread.sleep(1000);
                // The second request shows the relay still forwards from the client after the
                // remote has sent nothing.
                send(client, "DESCRIBE\r\n");
                assertEquals("DESCRIBE\r\n", read(camera, 10));
                send(camera, "200 OK\r\n");
                assertEquals("200 OK\r\n", read(client, 8));
                client.close();
                // The remote reads -1 only once the relay has passed on the client's close.
                assertEquals(-1, camera.getInputStream().read());
            }
        }
        control.stop();
    }

    @Test
    public void relaysAgainWhenStartedAfterAStop() throws Exception {
        ProxyControl control = control();
        try (ServerSocket remote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Two rounds on one instance: after stop, a new start must listen and relay again.
            for (int start = 0; start < 2; start++) {
                control.start();
                try (Socket client = client(control, remote)) {
                    send(client, "OPTIONS\r\n");
                    try (Socket camera = remote.accept()) {
                        camera.setSoTimeout(5000);
                        assertEquals("OPTIONS\r\n", read(camera, 9));
                    }
                }
                control.stop();
            }
        }
    }
}
