/*
 * Drives BridgeTransport and BridgeSocket on a com.normetro.core.Thread loop that each test
 * creates and quits at its end. The two parsing tests hand bytes straight to transport.readEvent.
 * Before that, they put a ClientSession into the private clientSession field by reflection, so no
 * camera is contacted. The socket tests accept BridgeSocket connections on a local TLS server made
 * by tlsCamera, and the start/stop test calls the transport through loop.invokeSync. Results are
 * read from what reaches a listener and from how far the transport moves the buffer's position,
 * which marks the bytes it took in.
 */
package com.elnotra.module.vpm.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normetro.network.ListenSocket;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The checks on the camera's interleaved '$' frames and RTSP text, the local listener, and the TLS camera socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTransportTest {

    /**
     * Writes one interleaved frame: '$', the channel byte, the 16-bit declared length, then
     * bodyLength bytes of 0x11, 4 + bodyLength bytes in all. A length that differs from bodyLength
     * makes a frame that claims more than it carries.
     */
    private static void frame(ByteBuffer data, int channel, int length, int bodyLength) {
        data.put((byte) '$').put((byte) channel).putShort((short) length);
        for (int i = 0; i < bodyLength; i++)
            data.put((byte) 0x11);
    }

    @Test
    public void relaysWellFormedFramesSkipsOthersAndKeepsAPartialOne() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        final List<String> relayed = new ArrayList<>();
        BridgeAppletTest.Recorder recorder = new BridgeAppletTest.Recorder() {
            @Override
            public void onFrame(Socket socket, ByteBuffer buffer, InetSocketAddress remoteAddress) {
                // The channel is the second byte at the buffer's position, and remaining() is the
                // size handed over with the header included, so 20 body bytes give 24.
                relayed.add("channel " + buffer.get(buffer.position() + 1) + ", " + buffer.remaining() + " bytes");
            }
        };
        BridgeTransport transport = new BridgeTransport(loop, recorder, "s", "1", new HashMap<String, String>());
        TCPSocket camera = new TCPSocket(loop, transport);
        // readEvent parses through the transport's session, so one is set here directly instead of
        // through start.
        Field session = BridgeTransport.class.getDeclaredField("clientSession");
        session.setAccessible(true);
        session.set(transport, new ClientSession(loop, camera, camera, transport, true, false, "127.0.0.1", 554));

        ByteBuffer data = ByteBuffer.allocate(256);
        frame(data, 0, 20, 20);      // video RTP
        frame(data, 5, 20, 20);      // no channel of the session
        // Only 8 of the declared 1700 bytes follow, so the channel 11 frame after it can be
        // relayed only if this header's length is not used to skip ahead.
        frame(data, 0, 1700, 8);     // longer than 1600
        frame(data, 11, 8, 8);       // audio RTCP
        frame(data, 1, 30, 10);      // not complete yet
        data.flip();
        transport.readEvent(camera, data, new InetSocketAddress("127.0.0.1", 554));

        // The five frames take 24 + 24 + 12 + 12 + 14 = 86 bytes, and only the first and fourth
        // are relayed.
        assertEquals("[channel 0, 24 bytes, channel 11, 12 bytes]", relayed.toString());
        // The last frame declares 30 body bytes but holds 10, so its 14 bytes stay unread and
        // position stops at 86 - 14 = 72, where the next read must resume.
        assertEquals(data.limit() - 14, data.position());
        loop.quit();
    }

    @Test
    public void parsesACameraReplySplitOverThreeReads() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        BridgeAppletTest.Recorder recorder = new BridgeAppletTest.Recorder();
        BridgeTransport transport = new BridgeTransport(loop, recorder, "s", "1", new HashMap<String, String>());
        TCPSocket camera = new TCPSocket(loop, transport);
        Field session = BridgeTransport.class.getDeclaredField("clientSession");
        session.setAccessible(true);
        session.set(transport, new ClientSession(loop, camera, camera, transport, true, false, "127.0.0.1", 554));

        // The reply is cut after "RTSP/1.0 401" and in the middle of "CSeq", so neither the status
        // line nor the headers arrive whole in one read.
        String reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: 1\r\n\r\n";
        for (String part : new String[] {reply.substring(0, 12), reply.substring(12, 30), reply.substring(30)}) {
            ByteBuffer data = ByteBuffer.wrap(part.getBytes(StandardCharsets.ISO_8859_1));
            transport.readEvent(camera, data, new InetSocketAddress("127.0.0.1", 554));
            // Each part is taken in wholly even before the reply is complete, so the transport
            // must keep the partial text itself rather than leave it in the buffer.
            assertEquals(part, data.limit(), data.position());
        }
        // The three reads yield a single event: the status code and text that follow the version.
        assertEquals("[401 Unauthorized]", recorder.streamEvents.toString());
        loop.quit();
    }

    /** A TLS camera on 127.0.0.1 with the stand-in's certificate, which the JVM trusts through its settings. */
    private static SSLServerSocket tlsCamera() throws Exception {
        // The server's key and certificate come from a PKCS12 file under target, and one password
        // opens both the store and its key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/camera-key.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Each TLS test calls this before it creates its BridgeSocket, so the context is set
        // first.
        BridgeSocket.setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port, which callers read back with getLocalPort,
        // and the backlog of 5 holds pending connections until accept.
        return (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** Consumes data only in whole messages of the receive buffer's size, or the rest of the expected total. */
    public static class WholeMessages implements com.normetro.network.SocketListener {
        /**
         * Guarded by this object's lock, because readEvent runs on the loop while the test thread
         * polls size().
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final int expected;

        public WholeMessages(int expected) { this.expected = expected; }

        public void connectEvent(Socket s) { }
        public void disconnectEvent(Socket s, IOException e) { }
        public synchronized void readEvent(Socket s, ByteBuffer buf, InetSocketAddress from) {
            // A chunk is taken only if it fills the whole buffer or ends exactly at expected.
            // Otherwise position stays put, so those bytes must come back in a later call with
            // more data after them. With expected 0, only full buffers are taken.
            if (buf.remaining() == buf.capacity() || received.size() + buf.remaining() == expected) {
                received.write(buf.array(), buf.position(), buf.remaining());
                // Moving position to limit marks the chunk as consumed.
                buf.position(buf.limit());
            }
        }
        synchronized int size() { return received.size(); }
    }

    @Test
    public void deliversEveryByteToAListenerThatWaitsForAFullBuffer() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        // The pattern repeats every 251 bytes, so a chunk that is lost, repeated or shifted
        // changes the resulting array.
        byte[] data = new byte[250000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251);
        WholeMessages listener = new WholeMessages(data.length);
        try (SSLServerSocket camera = tlsCamera()) {
            BridgeSocket socket = new BridgeSocket(loop, listener);
            socket.connect(null, new InetSocketAddress("127.0.0.1", camera.getLocalPort()));
            try (SSLSocket peer = (SSLSocket) camera.accept()) {
                OutputStream out = peer.getOutputStream();
                // 25 writes of 10000 bytes, each flushed so the data goes out while the listener
                // is already reading.
                for (int i = 0; i < data.length; i += 10000) {
                    out.write(data, i, 10000);
                    out.flush();
                }
                // Waits up to 20 seconds for every byte, and then the assertion compares whatever
                // has arrived.
                long end = System.currentTimeMillis() + 20000;
                while (listener.size() < data.length && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                assertArrayEquals(data, listener.received.toByteArray());
            }
            socket.disconnect();
        }
        loop.quit();
    }

    @Test
    public void delayedStartListensOnLoopbackAndStopEndsItsTimers() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        BridgeTransport transport = new BridgeTransport(loop, new BridgeAppletTest.Recorder(), "s", "1", new HashMap<String, String>());
        // These types select the ten-parameter start by name, and invokeSync runs it through the
        // loop.
        Class<?>[] types = {String.class, String.class, int.class, String.class, String.class, boolean.class,
                boolean.class, ProxyControl.class, String.class, String.class};
        loop.invokeSync(transport, "start", types,
                new Object[] {"rtsp://127.0.0.1:554/live", "127.0.0.1", 554, "admin", "admin", false, true, null, null, null});
        assertTrue(transport.getLocalUrl(), transport.getLocalUrl().matches("rtsp://127\\.0\\.0\\.1:\\d+/live"));
        Field listener = BridgeTransport.class.getDeclaredField("localListener");
        listener.setAccessible(true);
        // The listener's channel is private, so its bound address is read by reflection.
        Field channel = ListenSocket.class.getDeclaredField("m_channel");
        channel.setAccessible(true);
        ServerSocketChannel bound = (ServerSocketChannel) channel.get(listener.get(transport));
        assertTrue(bound.getLocalAddress().toString(), ((InetSocketAddress) bound.getLocalAddress()).getAddress().isLoopbackAddress());

        loop.invokeSync(transport, "stop", new Class<?>[0], new Object[0]);
        // The loop's toString, also read through the loop, ends with its timer count, which must
        // be 0 once stop has run.
        String state = (String) loop.invokeSync(loop, "toString", new Class<?>[0], new Object[0]);
        assertTrue(state, state.endsWith("Timers: 0]"));
        loop.quit();
        // After quit, toString shows the loop no longer running and still no timers.
        assertTrue(loop.toString().endsWith("Run: false, Timers: 0]"));
    }

    @Test
    public void aSecondConnectClosesTheFirstConnection() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        try (SSLServerSocket camera = tlsCamera()) {
            // WholeMessages(0) takes only full buffers, which is enough here because this test
            // checks connections, not data.
            BridgeSocket socket = new BridgeSocket(loop, new WholeMessages(0));
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", camera.getLocalPort());
            socket.connect(null, address);
            try (SSLSocket first = (SSLSocket) camera.accept()) {
                // Completing the handshake makes the first connection fully established before the
                // second connect.
                first.startHandshake();
                socket.connect(null, address);
                try (SSLSocket second = (SSLSocket) camera.accept()) {
                    first.setSoTimeout(5000);
                    // Reading -1 means the BridgeSocket's side closed the first connection. The
                    // 5-second timeout turns a connection left open into a SocketTimeoutException
                    // instead of a hang.
                    assertEquals(-1, first.getInputStream().read());
                }
            }
            socket.disconnect();
        }
        loop.quit();
    }
}
