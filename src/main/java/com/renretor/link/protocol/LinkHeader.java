/*
 * Represents the fixed 32-byte header in front of every stream message and converts it to and from
 * big-endian bytes. All checks live in the constructor, which decode calls, so local and wire
 * headers are held to the same version, type, sign and payload-size rules. The payload limit
 * depends on the message type.
 */
package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed-size LuminaLink v1 header.
 *
 * <p>The payload length is fully validated before it can allocate memory.
 */
public final class LinkHeader {
    public final int version;
    public final int type;
    public final int flags;
    public final int streamId;
    public final int sequence;
    public final long ptsUs;
    public final int payloadLength;

    public LinkHeader(
        int version,
        int type,
        int flags,
        int streamId,
        int sequence,
        long ptsUs,
        int payloadLength
    ) {
        if (version != LinkProtocol.VERSION) {
            throw new IllegalArgumentException("unsupported version=" + version);
        }
        if (!LinkProtocol.isKnownType(type)) {
            throw new IllegalArgumentException("unknown type=" + type);
        }
        // These fields are read from the wire as signed 32- and 64-bit values, so any value with
        // the top bit set arrives negative and is refused here.
        if (streamId < 0 || sequence < 0 || ptsUs < 0) {
            throw new IllegalArgumentException("negative stream/sequence/pts");
        }
        // For example, a video frame may declare up to 4,194,304 bytes, while a HELLO is held to
        // 65,536.
        int maxPayload = LinkProtocol.maxPayloadForType(type);
        if (payloadLength < 0 || payloadLength > maxPayload) {
            throw new IllegalArgumentException(
                "payloadLength=" + payloadLength + " exceeds max=" + maxPayload
            );
        }
        this.version = version;
        this.type = type;
        this.flags = flags;
        this.streamId = streamId;
        this.sequence = sequence;
        this.ptsUs = ptsUs;
        this.payloadLength = payloadLength;
    }

    public byte[] encode() {
        // Layout: 4 magic, 2 version, 2 type, 4 flags, 4 stream id, 4 sequence, 8 pts and 4
        // payload length, for 32 bytes in total.
        return ByteBuffer.allocate(LinkProtocol.HEADER_SIZE)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(LinkProtocol.MAGIC)
            .putShort((short) version)
            .putShort((short) type)
            .putInt(flags)
            .putInt(streamId)
            .putInt(sequence)
            .putLong(ptsUs)
            .putInt(payloadLength)
            .array();
    }

    public static LinkHeader decode(byte[] data) {
        if (data == null || data.length != LinkProtocol.HEADER_SIZE) {
            throw new IllegalArgumentException("header must be exactly 32 bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt();
        if (magic != LinkProtocol.MAGIC) {
            throw new IllegalArgumentException("bad magic");
        }
        // Java evaluates arguments left to right, so the reads follow the wire order of the
        // fields. Flags pass through without any check.
        return new LinkHeader(
            Short.toUnsignedInt(buffer.getShort()),
            Short.toUnsignedInt(buffer.getShort()),
            buffer.getInt(),
            buffer.getInt(),
            buffer.getInt(),
            buffer.getLong(),
            buffer.getInt()
        );
    }
}
