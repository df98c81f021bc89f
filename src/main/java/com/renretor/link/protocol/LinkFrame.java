/*
 * Pairs a validated header with its payload bytes and moves whole frames to and from byte streams.
 * The constructor requires the payload length to equal the header's declared length, so encode
 * always emits exactly header plus payload. readFrom reads and decodes the fixed 32-byte header
 * first, which bounds the payload by its type before the payload array is allocated.
 */
package com.renretor.link.protocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** One complete header + payload message. */
public final class LinkFrame {
    public final LinkHeader header;
    public final byte[] payload;

    public LinkFrame(LinkHeader header, byte[] payload) {
        if (header == null || payload == null) {
            throw new IllegalArgumentException("header and payload are required");
        }
        if (payload.length != header.payloadLength) {
            throw new IllegalArgumentException(
                "payload length=" + payload.length + " does not match header=" + header.payloadLength
            );
        }
        this.header = header;
        // Copies the caller's array so that later changes to it do not alter the frame.
        this.payload = Arrays.copyOf(payload, payload.length);
    }

    public byte[] encode() {
        byte[] headerBytes = header.encode();
        return ByteBuffer.allocate(headerBytes.length + payload.length)
            .put(headerBytes)
            .put(payload)
            .array();
    }

    /** Reads exactly one frame. Callers that reuse a stream must serialize reads. */
    public static LinkFrame readFrom(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("input is required");
        }
        // DataInputStream adds no read-ahead buffer, so wrapping the stream anew on every call
        // consumes only this frame's bytes and leaves the next frame in the stream.
        DataInputStream input = new DataInputStream(inputStream);
        byte[] headerBytes = new byte[LinkProtocol.HEADER_SIZE];
        try {
            input.readFully(headerBytes);
        } catch (EOFException exception) {
            throw new EOFException("truncated LuminaLink header");
        }
        LinkHeader header = LinkHeader.decode(headerBytes);
        // payloadLength is already capped by type here, for example at 4,194,304 bytes for a video
        // frame.
        byte[] payload = new byte[header.payloadLength];
        try {
            input.readFully(payload);
        } catch (EOFException exception) {
            throw new EOFException("truncated LuminaLink payload");
        }
        return new LinkFrame(header, payload);
    }
}
