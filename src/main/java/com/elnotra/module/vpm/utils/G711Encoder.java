package com.elnotra.module.vpm.utils;

/**
 * G.711 µ-law encoder for the two-way audio: one byte per 16-bit sample.
 */
public class G711Encoder {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /** Encodes one linear sample; values beyond 16 bits are clipped first. */
    public static byte encode(int sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs(sample), CLIP) + BIAS;
        // The segment is the position of the highest set bit above bit 7
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
