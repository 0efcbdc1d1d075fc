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
    /** The local RTSP URL to play, once the camera session is set up. */
    void onLocalUrl(String url);
    void onProperties(Properties props);
    void onError(String msg);
    /** The same callback as onError. */
    default void onError2(String msg) {
        onError(msg);
    }
    void onStreamEvent(String streamName);
}
