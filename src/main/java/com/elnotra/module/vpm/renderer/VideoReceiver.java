package com.elnotra.module.vpm.renderer;

import java.nio.ByteBuffer;

/**
 * Takes the RTP packets of the video track, decodes them and shows them.
 */
public interface VideoReceiver {
    void start();

    void setSizeListener(FrameHandler frameHandler);

    /** Decodes one RTP packet: the bytes from the buffer's position to its limit. */
    void decode(ByteBuffer buf);

    void stop();

    int getHeight();

    int getWidth();
}
