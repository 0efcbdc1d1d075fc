package com.elnotra.module.vpm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normetro.network.ListenSocket;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The checks on the camera's interleaved '$' frames and RTSP text, and the local listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTransportTest {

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
                relayed.add("channel " + buffer.get(buffer.position() + 1) + ", " + buffer.remaining() + " bytes");
            }
        };
        BridgeTransport transport = new BridgeTransport(loop, recorder, "s", "1", new HashMap<String, String>());
        TCPSocket camera = new TCPSocket(loop, transport);
        Field session = BridgeTransport.class.getDeclaredField("clientSession");
        session.setAccessible(true);
        session.set(transport, new ClientSession(loop, camera, camera, transport, true, false, "127.0.0.1", 554));

        ByteBuffer data = ByteBuffer.allocate(256);
        frame(data, 0, 20, 20);      // video RTP
        frame(data, 5, 20, 20);      // no channel of the session
        frame(data, 0, 1700, 8);     // longer than 1600
        frame(data, 11, 8, 8);       // audio RTCP
        frame(data, 1, 30, 10);      // not complete yet
        data.flip();
        transport.readEvent(camera, data, new InetSocketAddress("127.0.0.1", 554));

        assertEquals("[channel 0, 24 bytes, channel 11, 12 bytes]", relayed.toString());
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

        String reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: 1\r\n\r\n";
        for (String part : new String[] {reply.substring(0, 12), reply.substring(12, 30), reply.substring(30)}) {
            ByteBuffer data = ByteBuffer.wrap(part.getBytes(StandardCharsets.ISO_8859_1));
            transport.readEvent(camera, data, new InetSocketAddress("127.0.0.1", 554));
            assertEquals(part, data.limit(), data.position());
        }
        assertEquals("[401 Unauthorized]", recorder.streamEvents.toString());
        loop.quit();
    }

    @Test
    public void delayedStartListensOnLoopbackAndStopEndsItsTimers() throws Exception {
        com.normetro.core.Thread loop = com.normetro.core.Thread.create(null, "test");
        BridgeTransport transport = new BridgeTransport(loop, new BridgeAppletTest.Recorder(), "s", "1", new HashMap<String, String>());
        Class<?>[] types = {String.class, String.class, int.class, String.class, String.class, boolean.class,
                boolean.class, ProxyControl.class, String.class, String.class};
        loop.invokeSync(transport, "start", types,
                new Object[] {"rtsp://127.0.0.1:554/live", "127.0.0.1", 554, "admin", "admin", false, true, null, null, null});
        assertTrue(transport.getLocalUrl(), transport.getLocalUrl().matches("rtsp://127\\.0\\.0\\.1:\\d+/live"));
        Field listener = BridgeTransport.class.getDeclaredField("localListener");
        listener.setAccessible(true);
        Field channel = ListenSocket.class.getDeclaredField("m_channel");
        channel.setAccessible(true);
        ServerSocketChannel bound = (ServerSocketChannel) channel.get(listener.get(transport));
        assertTrue(bound.getLocalAddress().toString(), ((InetSocketAddress) bound.getLocalAddress()).getAddress().isLoopbackAddress());

        loop.invokeSync(transport, "stop", new Class<?>[0], new Object[0]);
        String state = (String) loop.invokeSync(loop, "toString", new Class<?>[0], new Object[0]);
        assertTrue(state, state.endsWith("Timers: 0]"));
        loop.quit();
        assertTrue(loop.toString().endsWith("Run: false, Timers: 0]"));
    }
}
