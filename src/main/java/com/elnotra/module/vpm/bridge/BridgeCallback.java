package com.elnotra.module.vpm.bridge;

import com.normetro.network.Socket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Passed from BridgeApplet through BridgeControl into each BridgeTransport.
 */
public interface BridgeCallback {
    enum VideoCodec {H264, MPEG}

    void onReady();
    void onFrame(Socket socket, ByteBuffer buffer, InetSocketAddress remoteAddress);

    void onMessage(String msg);
    void onProperties(Properties props);
    void onError2(String msg);
    void onStreamEvent(String streamName);
}
