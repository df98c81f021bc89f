/*
 * Encodes and decodes the optional extension carried in a HELLO body. The body is a 4-byte magic
 * followed by big-endian type-length-value records for a capability bit mask, a one-byte platform
 * code, and UTF-8 device id and display name strings. An empty body stands for a peer without the
 * extension and decodes to a value whose extensionPresent is false, which encodes back to an empty
 * body. The public constructor always marks the extension present. The private one, shared with
 * decode, enforces the platform and identity limits, so decoded and locally built values follow
 * the same rules.
 */
package com.renretor.link.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * LuminaLink v1 HELLO Extension v1.
 *
 * <p>The legacy HELLO payload is empty; an omitted extension means {@code capabilities=0}.
 */
public final class HelloPayload {
    public static final int MAGIC = 0x4C4D5831; // LMX1
    public static final int MAX_IDENTITY_BYTES = 128;

    /**
     * Capability flags are single bits combined with bitwise OR into the 64-bit capabilities
     * field; a receiver tests one with (capabilities & CAP_X) != 0. They are not declared in bit
     * order, so check the shift amounts rather than the line order before choosing a new bit.
     */
    public static final long CAP_VIDEO_AVC = 1L << 0;
    public static final long CAP_AUDIO_AAC = 1L << 1;
    public static final long CAP_ORIENTATION = 1L << 2;
    public static final long CAP_KEYFRAME_REQUEST = 1L << 3;
    public static final long CAP_CONTENT_IMAGE = 1L << 4;
    public static final long CAP_CONTENT_PAGES = 1L << 5;
    public static final long CAP_CONTENT_URL_MEDIA = 1L << 6;
    public static final long CAP_CONTENT_DOCUMENT = 1L << 7;
    public static final long CAP_REMOTE_INPUT = 1L << 10;
    public static final long CAP_SCREEN_VIEW = 1L << 11;
    public static final long CAP_TEXT_INPUT = 1L << 12;
    public static final long CAP_SPLIT_SCREEN = 1L << 14;
    public static final long CAP_STREAM_HINT = 1L << 13;
    public static final long CAP_VIEW_TRANSFORM = 1L << 9;
    public static final long CAP_ANNOTATION = 1L << 8;
    public static final long CAP_REVERSE_INPUT = 1L << 18;
    public static final long CAP_REVERSE_KEYS = 1L << 19;
    public static final long CAP_TRANSPORT_TCP = 1L << 16;
    public static final long CAP_TRANSPORT_USB_AOA = 1L << 17;

    /**
     * Platform codes travel as one unsigned byte, so the constructor also accepts values from 0 to
     * 255 beyond those listed here.
     */
    public static final int PLATFORM_UNKNOWN = 0;
    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_IOS = 2;
    public static final int PLATFORM_MACOS = 3;
    public static final int PLATFORM_WINDOWS = 4;
    public static final int PLATFORM_LINUX = 5;
    public static final int PLATFORM_TV_ANDROID = 6;
    public static final int PLATFORM_HARMONYOS = 7;

    /**
     * Every record starts with a 2-byte type and a 2-byte length, both unsigned big-endian.
     */
    private static final int TLV_HEADER_SIZE = 4;
    private static final int TLV_CAPABILITIES = 0x01;
    private static final int TLV_PLATFORM = 0x02;
    private static final int TLV_DEVICE_ID = 0x03;
    private static final int TLV_DISPLAY_NAME = 0x04;

    /** False only when decoding an empty legacy HELLO payload. */
    public final boolean extensionPresent;
    public final long capabilities;
    public final int platform;
    public final String deviceId;
    public final String displayName;

    /**
     * Null identity strings become empty strings, which encode then leaves out of the body.
     */
    public HelloPayload(long capabilities, int platform, String deviceId, String displayName) {
        this(true, capabilities, platform, normalize(deviceId), normalize(displayName));
    }

    private HelloPayload(
        boolean extensionPresent,
        long capabilities,
        int platform,
        String deviceId,
        String displayName
    ) {
        // Enforced because encode writes the platform as a single byte and would silently drop any
        // higher bits.
        if (platform < 0 || platform > 0xFF) {
            throw new IllegalArgumentException("platform must fit in one byte");
        }
        requireIdentityLength("deviceId", deviceId);
        requireIdentityLength("displayName", displayName);
        this.extensionPresent = extensionPresent;
        this.capabilities = capabilities;
        this.platform = platform;
        this.deviceId = deviceId;
        this.displayName = displayName;
    }

    /** Encodes the extension body; legacy default advertises no optional capabilities. */
    public byte[] encode() {
        if (!extensionPresent) {
            return new byte[0];
        }
        byte[] encodedDeviceId = deviceId.getBytes(StandardCharsets.UTF_8);
        byte[] encodedDisplayName = displayName.getBytes(StandardCharsets.UTF_8);
        // magic + capabilities TLV + platform TLV
        int bodySize = 4 + TLV_HEADER_SIZE + 8 + TLV_HEADER_SIZE + 1;
        // Empty strings are left out entirely and decode falls back to the empty string, so the
        // value survives a round trip unchanged.
        if (encodedDeviceId.length > 0) {
            bodySize += TLV_HEADER_SIZE + encodedDeviceId.length;
        }
        if (encodedDisplayName.length > 0) {
            bodySize += TLV_HEADER_SIZE + encodedDisplayName.length;
        }
        // With each identity capped at 128 bytes the body tops out at 21 + 132 + 132 = 285 bytes,
        // far below this cap; the check still keeps encode from producing a body that decode would
        // refuse.
        if (bodySize > LinkProtocol.MAX_CONTROL_PAYLOAD) {
            throw new IllegalArgumentException("HELLO payload too large");
        }

        ByteBuffer buffer = ByteBuffer.allocate(bodySize).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(MAGIC);
        putTlvHeader(buffer, TLV_CAPABILITIES, 8);
        buffer.putLong(capabilities);
        putTlvHeader(buffer, TLV_PLATFORM, 1);
        buffer.put((byte) platform);
        if (encodedDeviceId.length > 0) {
            putTlvHeader(buffer, TLV_DEVICE_ID, encodedDeviceId.length);
            buffer.put(encodedDeviceId);
        }
        if (encodedDisplayName.length > 0) {
            putTlvHeader(buffer, TLV_DISPLAY_NAME, encodedDisplayName.length);
            buffer.put(encodedDisplayName);
        }
        return buffer.array();
    }

    /**
     * Decodes HELLO payload. Empty body returns the legacy default; non-empty body must be a valid
     * HELLO extension. Duplicate known scalar TLVs are rejected, unknown TLVs are ignored.
     */
    public static HelloPayload decode(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("HELLO payload is null");
        }
        if (payload.length == 0) {
            return new HelloPayload(false, 0L, PLATFORM_UNKNOWN, "", "");
        }
        // A body of 1 to 3 bytes cannot hold the magic, and anything over the control cap exceeds
        // the limit the frame header allows for a HELLO.
        if (payload.length < 4 || payload.length > LinkProtocol.MAX_CONTROL_PAYLOAD) {
            throw new IllegalArgumentException("invalid HELLO payload length");
        }

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt();
        if (magic != MAGIC) {
            throw new IllegalArgumentException("bad HELLO extension magic");
        }

        // The seen flags let decode reject a repeated known record instead of letting a later copy
        // overwrite an earlier one. Records that are missing keep the defaults below.
        boolean capabilitiesSeen = false;
        boolean platformSeen = false;
        boolean deviceIdSeen = false;
        boolean displayNameSeen = false;
        long capabilities = 0;
        int platform = PLATFORM_UNKNOWN;
        String deviceId = "";
        String displayName = "";

        while (buffer.hasRemaining()) {
            if (buffer.remaining() < TLV_HEADER_SIZE) {
                throw new IllegalArgumentException("truncated HELLO TLV header");
            }
            int type = Short.toUnsignedInt(buffer.getShort());
            int length = Short.toUnsignedInt(buffer.getShort());
            // Checked before any read, so each case below can consume exactly length bytes without
            // running past the end of the buffer.
            if (length > buffer.remaining()) {
                throw new IllegalArgumentException("truncated HELLO TLV value");
            }
            // Remembered so that an unknown record can be skipped by jumping past its value.
            int valuePosition = buffer.position();

            switch (type) {
                case TLV_CAPABILITIES:
                    // The length must equal the fixed width exactly. A longer record would leave
                    // unread bytes that the loop would misread as the next record header.
                    if (capabilitiesSeen || length != 8) {
                        throw new IllegalArgumentException("invalid capabilities TLV");
                    }
                    capabilities = buffer.getLong();
                    capabilitiesSeen = true;
                    break;
                case TLV_PLATFORM:
                    if (platformSeen || length != 1) {
                        throw new IllegalArgumentException("invalid platform TLV");
                    }
                    // Read unsigned so that codes 128 to 255 stay positive and pass the
                    // constructor's 0 to 255 check.
                    platform = Byte.toUnsignedInt(buffer.get());
                    platformSeen = true;
                    break;
                case TLV_DEVICE_ID:
                    if (deviceIdSeen) {
                        throw new IllegalArgumentException("duplicate deviceId TLV");
                    }
                    deviceId = decodeIdentity("deviceId", buffer, length);
                    deviceIdSeen = true;
                    break;
                case TLV_DISPLAY_NAME:
                    if (displayNameSeen) {
                        throw new IllegalArgumentException("duplicate displayName TLV");
                    }
                    displayName = decodeIdentity("displayName", buffer, length);
                    displayNameSeen = true;
                    break;
                // Unknown types are skipped for forward compatibility. The cast to Buffer calls
                // position(int) as declared on Buffer, which exists on every Java runtime,
                // including those where ByteBuffer has no override returning ByteBuffer.
                default:
                    ((Buffer) buffer).position(valuePosition + length);
                    break;
            }
        }
        // The private constructor re-checks identity length and platform; decoded values already
        // satisfy both.
        return new HelloPayload(true, capabilities, platform, deviceId, displayName);
    }

    private static void putTlvHeader(ByteBuffer buffer, int type, int length) {
        buffer.putShort((short) type).putShort((short) length);
    }

    /**
     * Rejects an over-long value before allocating; the caller has already verified that length
     * bytes remain. Decoding is strict, so invalid UTF-8 throws instead of being replaced.
     */
    private static String decodeIdentity(String field, ByteBuffer buffer, int length) {
        if (length > MAX_IDENTITY_BYTES) {
            throw new IllegalArgumentException(field + " is too long");
        }
        byte[] value = new byte[length];
        buffer.get(value);
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString();
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException(field + " is not valid UTF-8", exception);
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }

    /**
     * Counts UTF-8 bytes, the unit the wire limit uses, not string characters.
     */
    private static void requireIdentityLength(String field, String value) {
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_IDENTITY_BYTES) {
            throw new IllegalArgumentException(field + " is too long");
        }
    }
}
