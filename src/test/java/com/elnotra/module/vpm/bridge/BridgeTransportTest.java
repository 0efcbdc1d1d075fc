package com.elnotra.module.vpm.bridge;

import static org.junit.Assert.assertEquals;

import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The checks on the camera's interleaved '$' frames.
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
}
