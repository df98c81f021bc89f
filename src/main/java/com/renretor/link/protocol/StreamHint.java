package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What a receiver asks of a running cast (type 32): the video bit rate it can take now.
 * payload = bitrate u32 (bits per second).
 */
public final class StreamHint {
    private static final int SIZE = 4;
    /** Below this no picture is usable; the receiver is asked for at least this much. */
    public static final int MIN_BITRATE = 100_000;
    public static final int MAX_BITRATE = 50_000_000;

    public final int bitrate;

    public StreamHint(int bitrate) {
        if (bitrate < MIN_BITRATE || bitrate > MAX_BITRATE) {
            throw new IllegalArgumentException("invalid bitrate=" + bitrate);
        }
        this.bitrate = bitrate;
    }

    public byte[] encode() {
        return ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN).putInt(bitrate).array();
    }

    public static StreamHint decode(byte[] payload) {
        if (payload == null || payload.length != SIZE) {
            throw new IllegalArgumentException("stream hint length");
        }
        return new StreamHint(ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).getInt());
    }

    @Override
    public String toString() {
        return "StreamHint(bitrate=" + bitrate + ")";
    }
}
