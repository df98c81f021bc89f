/*
 * Holds and validates the AAC decoder setup: sample rate, channel count and the csd0 bytes. The
 * constructor checks ranges and copies csd0. encode() writes a 12-byte big-endian header followed
 * by csd0. decode() reads that layout back and passes the values through the same constructor, so
 * decoded input gets the same checks.
 */
package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** AAC 解码配置。 */
public final class AudioConfig {
    /**
     * 12 bytes: u32 sample rate, u16 channel count, u16 reserved zero, u32 csd0 length; the csd0
     * bytes follow.
     */
    private static final int FIXED_SIZE = 4 + 2 + 2 + 4;

    public final int sampleRate;
    public final int channelCount;
    public final byte[] csd0;

    public AudioConfig(int sampleRate, int channelCount, byte[] csd0) {
        if (sampleRate < 8_000 || sampleRate > 192_000) {
            throw new IllegalArgumentException("invalid sampleRate=" + sampleRate);
        }
        if (channelCount < 1 || channelCount > 8) {
            throw new IllegalArgumentException("invalid channelCount=" + channelCount);
        }
        // The bound covers the whole encoded body, so csd0 may be at most MAX_AUDIO_PAYLOAD minus
        // 12 bytes.
        if (csd0 == null || csd0.length == 0 || FIXED_SIZE + csd0.length > LinkProtocol.MAX_AUDIO_PAYLOAD) {
            throw new IllegalArgumentException("invalid AAC codec-specific data");
        }
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.csd0 = Arrays.copyOf(csd0, csd0.length);
    }

    /**
     * Example: 48000 Hz, 2 channels and 2 csd0 bytes give 14 bytes: 00 00 BB 80, 00 02, 00 00, 00
     * 00 00 02, then the two csd0 bytes.
     */
    public byte[] encode() {
        return ByteBuffer.allocate(FIXED_SIZE + csd0.length)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(sampleRate)
                .putShort((short) channelCount)
                .putShort((short) 0)
                .putInt(csd0.length)
                .put(csd0)
                .array();
    }

    public static AudioConfig decode(byte[] body) {
        if (body == null || body.length < FIXED_SIZE) {
            throw new IllegalArgumentException("audio config too short");
        }
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN);
        int rate = b.getInt();
        int channels = Short.toUnsignedInt(b.getShort());
        if (Short.toUnsignedInt(b.getShort()) != 0) {
            throw new IllegalArgumentException("audio config reserved field must be zero");
        }
        int csdLen = b.getInt();
        // The declared length must equal the bytes left exactly, so both trailing data and a short
        // body are rejected.
        if (csdLen <= 0 || csdLen != b.remaining()) {
            throw new IllegalArgumentException("invalid AAC CSD length");
        }
        byte[] csd = new byte[csdLen];
        b.get(csd);
        // Going through the constructor rejects out-of-range rate or channel values read from the
        // wire.
        return new AudioConfig(rate, channels, csd);
    }
}
