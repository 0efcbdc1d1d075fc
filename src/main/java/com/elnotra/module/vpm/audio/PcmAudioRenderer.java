/*
 * Plays 16-bit PCM samples through a streaming AudioTrack. Call the setters, then start, which
 * builds and plays the track. After that, decode writes the payload of each RTP packet, and
 * release stops the track and lets start be called again.
 */
package com.elnotra.module.vpm.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Plays the camera's 16-bit PCM audio track from its RTP packets.
 */
public class PcmAudioRenderer {
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private AudioTrack track;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void start() {
        // The buffer is at least 4096 bytes, even where the platform's minimum is smaller.
        int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, 4096), AudioTrack.MODE_STREAM);
        track.play();
    }

    /** Plays the samples of one RTP packet. */
    public void decode(ByteBuffer packet) {
        // Packets are ignored before start and after release, and also when they are shorter than
        // the 12-byte RTP header.
        if (track == null || packet.remaining() < 12) return;
        // In the first byte, the low four bits count the 4-byte CSRC entries and bit 0x10 marks an
        // extension header.
        byte first = packet.get(packet.position());
        // Skip the fixed header, the CSRC list and an extension header
        int offset = packet.position() + 12 + 4 * (first & 0x0F);
        if ((first & 0x10) != 0 && offset + 4 <= packet.limit()) {
            // The extension's length, in 32-bit words, is at offset+2. A length of 1 skips 4 + 4 =
            // 8 bytes.
            offset += 4 + 4 * (packet.getShort(offset + 2) & 0xFFFF);
        }
        if (offset < packet.limit()) track.write(packet.array(), offset, packet.limit() - offset);
    }

    public void release() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
