package com.elnotra.module.vpm.rtsp;

import com.elnotra.module.vpm.audio.PcmAudioRenderer;
import com.elnotra.module.vpm.render.MediaSource;
import com.elnotra.module.vpm.renderer.FrameHandler;
import com.elnotra.module.vpm.renderer.VideoReceiver;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * A stream the RTSP player plays: the local RTSP session that starts it, and the sinks that decode
 * the camera's interleaved RTP packets which the player feeds in.
 */
public abstract class StreamSession {
    /** The kinds of stream there are. */
    public enum Codec {RTSP_H264}

    /** The interleaved channels of the camera's video and audio RTP (com.normetro.rtsp.Session). */
    private static final int VIDEO_CHANNEL = 0, AUDIO_CHANNEL = 10;

    protected boolean debug;
    /** The URL to play. */
    protected String dataSource;
    protected VideoReceiver videoSink;
    protected PcmAudioRenderer audioSink;

    /** Makes a session for the codec. */
    public static StreamSession create(Codec codec) {
        return new RtspClient();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Has the video decoded into the view. */
    public void setMediaSource(MediaSource mediaSource) {
        setConfig(mediaSource);
    }

    /** Sets who is told the video size. */
    public void setCallback(FrameHandler frameHandler) {
        setFrameHandler(frameHandler);
    }

    /** Sets the stream's SDP attributes and starts the sinks. */
    public void setProperties(Properties properties) {
        configure(properties);
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public void release() {
        stop();
    }

    public int getVideoWidth() {
        return getDecodedWidth();
    }

    public int getVideoHeight() {
        return getDecodedHeight();
    }

    /**
     * Hands one interleaved frame ('$', channel, 16-bit length, RTP packet) to the sink of its
     * channel. The bytes are copied; the buffer's position and limit stay as they were.
     */
    public void feedData(ByteBuffer frame) {
        ByteBuffer data = frame.duplicate();
        if (data.remaining() < 4 || data.get() != '$') return;
        int channel = data.get() & 0xFF;
        int length = Math.min(data.getShort() & 0xFFFF, data.remaining());
        byte[] packet = new byte[length];
        data.get(packet);
        if (channel == VIDEO_CHANNEL && videoSink != null) {
            videoSink.decode(ByteBuffer.wrap(packet));
        } else if (channel == AUDIO_CHANNEL && audioSink != null) {
            audioSink.decode(ByteBuffer.wrap(packet));
        }
    }

    public abstract void setFrameHandler(FrameHandler frameHandler);

    public abstract void setConfig(MediaSource mediaSource);

    public abstract void configure(Properties streamConfig);

    public abstract void start();

    public abstract void stop();

    public abstract int getDecodedHeight();

    public abstract int getDecodedWidth();
}
