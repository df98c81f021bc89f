package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** H.264 解码配置：画面尺寸与 SPS(csd0)/PPS(csd1)。 */
public final class VideoConfig {
    /**
     * Wire header is width u16, height u16 and CSD-0 length u32; CSD-0 is followed by CSD-1
     * length u32 and CSD-1, so 12 bytes of lengths and sizes surround the two CSD blocks.
     */
    private static final int FIXED_SIZE = 2 + 2 + 4 + 4;

    public final int width;
    public final int height;
    public final byte[] csd0;
    public final byte[] csd1;

    public VideoConfig(int width, int height, byte[] csd0, byte[] csd1) {
        if (width < 1 || width > LinkProtocol.MAX_WIDTH || height < 1 || height > LinkProtocol.MAX_HEIGHT) {
            throw new IllegalArgumentException("invalid size=" + width + "x" + height);
        }
        if (csd0 == null || csd0.length == 0 || csd1 == null || csd1.length == 0
                || FIXED_SIZE + csd0.length + csd1.length > LinkProtocol.MAX_VIDEO_PAYLOAD) {
            throw new IllegalArgumentException("invalid H.264 codec-specific data");
        }
        this.width = width;
        this.height = height;
        this.csd0 = Arrays.copyOf(csd0, csd0.length);
        this.csd1 = Arrays.copyOf(csd1, csd1.length);
    }

    public byte[] encode() {
        return ByteBuffer.allocate(FIXED_SIZE + csd0.length + csd1.length)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort((short) width)
                .putShort((short) height)
                .putInt(csd0.length)
                .put(csd0)
                .putInt(csd1.length)
                .put(csd1)
                .array();
    }

    public static VideoConfig decode(byte[] body) {
        if (body == null || body.length < FIXED_SIZE) {
            throw new IllegalArgumentException("video config too short");
        }
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN);
        int width = Short.toUnsignedInt(b.getShort());
        int height = Short.toUnsignedInt(b.getShort());
        byte[] csd0 = readBlock(b, 4);
        byte[] csd1 = readBlock(b, 0);
        // Trailing bytes are rejected, as in AudioConfig.
        if (b.hasRemaining()) {
            throw new IllegalArgumentException("invalid H.264 CSD length");
        }
        return new VideoConfig(width, height, csd0, csd1);
    }

    /** Reads a u32 length and that many bytes; [after] bytes must still follow the block. */
    private static byte[] readBlock(ByteBuffer b, int after) {
        int len = b.remaining() >= 4 ? b.getInt() : -1;
        if (len <= 0 || len > b.remaining() - after) {
            throw new IllegalArgumentException("invalid H.264 CSD length");
        }
        byte[] out = new byte[len];
        b.get(out);
        return out;
    }
}
