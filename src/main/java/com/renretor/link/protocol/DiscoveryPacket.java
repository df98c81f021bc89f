/*
 * Builds and parses the UDP discovery datagram. It has a 20-byte big-endian fixed part with the
 * shared magic, protocol version, kind, nonce, session port and name length. Then come the UTF-8
 * device name and optional type-length-value records, of which only the fingerprint is understood.
 * encode and decode mirror each other, and decode passes every parsed field back through the
 * public constructor, so packets built locally and packets read off the wire obey the same kind,
 * port and length rules. Instances are immutable.
 */
package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * LuminaLink UDP 发现探测包。
 */
public final class DiscoveryPacket {
    /**
     * Bytes before the name: 4 magic + 2 version + 2 kind + 8 nonce + 2 session port + 2 name
     * length = 20; decode refuses anything shorter.
     */
    private static final int FIXED_SIZE = 20;
    private static final int MAX_FINGERPRINT_BYTES = 128;
    public static final int KIND_DISCOVER = 1;
    public static final int KIND_OFFER = 2;
    public static final int MAX_DEVICE_NAME_BYTES = 128;
    /**
     * Type code of the fingerprint record; decode consumes records of any other type and discards
     * them without error.
     */
    public static final int TLV_FINGERPRINT = 1;

    /** Device name a DISCOVER carries to request the extended handshake. */
    public static final String EXT_REQUEST = "LMX-EXT1";

    public final int kind;
    public final long nonce;
    public final int sessionPort;
    public final String deviceName;
    /** Optional fingerprint from TLV{0x01}; null when absent. */
    public final String fingerprint;

    public DiscoveryPacket(int kind, long nonce, int sessionPort, String deviceName) {
        this(kind, nonce, sessionPort, deviceName, null);
    }

    /**
     * Normalizes empty input rather than rejecting it: a null name becomes the empty string and a
     * null or empty fingerprint becomes null, so encode never writes an empty fingerprint record.
     * Limits count UTF-8 bytes, not characters, so a 50-character name of three-byte characters
     * (150 bytes) is refused.
     */
    public DiscoveryPacket(int kind, long nonce, int sessionPort, String deviceName, String fingerprint) {
        if (kind != KIND_DISCOVER && kind != KIND_OFFER) {
            throw new IllegalArgumentException("unknown discovery kind=" + kind);
        }
        if (sessionPort < 0 || sessionPort > 0xFFFF) {
            throw new IllegalArgumentException("invalid sessionPort=" + sessionPort);
        }
        byte[] encodedName = deviceName == null
            ? new byte[0]
            : deviceName.getBytes(StandardCharsets.UTF_8);
        if (encodedName.length > MAX_DEVICE_NAME_BYTES) {
            throw new IllegalArgumentException("device name too long");
        }
        this.kind = kind;
        this.nonce = nonce;
        this.sessionPort = sessionPort;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.fingerprint = fingerprint == null || fingerprint.isEmpty() ? null : fingerprint;
        if (this.fingerprint != null
                && this.fingerprint.getBytes(StandardCharsets.UTF_8).length > MAX_FINGERPRINT_BYTES) {
            throw new IllegalArgumentException("fingerprint too long");
        }
    }

    /** True for a DISCOVER whose device name is the extension request marker. */
    public boolean wantsExtensions() {
        return kind == KIND_DISCOVER && EXT_REQUEST.equals(deviceName);
    }

    public byte[] encode() {
        byte[] encodedName = deviceName.getBytes(StandardCharsets.UTF_8);
        byte[] fingerprintBytes =
            (fingerprint == null) ? new byte[0] : fingerprint.getBytes(StandardCharsets.UTF_8);
        // A record costs a 2-byte type and a 2-byte length before its bytes; for a 2-byte name and
        // a 10-byte fingerprint the datagram is 20 + 2 + 14 = 36 bytes.
        int tlvBytes = (fingerprintBytes.length == 0) ? 0 : (4 + fingerprintBytes.length);
        ByteBuffer buffer = ByteBuffer.allocate(FIXED_SIZE + encodedName.length + tlvBytes)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(LinkProtocol.MAGIC)
            .putShort((short) LinkProtocol.VERSION)
            .putShort((short) kind)
            .putLong(nonce)
            .putShort((short) sessionPort)
            .putShort((short) encodedName.length)
            .put(encodedName);
        if (tlvBytes > 0) {
            buffer.putShort((short) TLV_FINGERPRINT)
                .putShort((short) fingerprintBytes.length)
                .put(fingerprintBytes);
        }
        // The buffer was sized exactly, so the backing array is the whole datagram with no
        // trailing slack.
        return buffer.array();
    }

    /**
     * The length argument lets a caller pass a reused receive buffer: only the first length bytes
     * are parsed, and a length larger than the array is refused.
     */
    public static DiscoveryPacket decode(byte[] data, int length) {
        if (data == null || length < FIXED_SIZE || length > data.length) {
            throw new IllegalArgumentException("invalid discovery packet length");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        if (buffer.getInt() != LinkProtocol.MAGIC) {
            throw new IllegalArgumentException("bad discovery magic");
        }
        int version = Short.toUnsignedInt(buffer.getShort());
        if (version != LinkProtocol.VERSION) {
            throw new IllegalArgumentException("unsupported discovery version=" + version);
        }
        int kind = Short.toUnsignedInt(buffer.getShort());
        long nonce = buffer.getLong();
        int sessionPort = Short.toUnsignedInt(buffer.getShort());
        int nameLength = Short.toUnsignedInt(buffer.getShort());
        // Checked before allocating, so a forged length can neither exceed 128 bytes nor read past
        // the end of the datagram.
        if (nameLength > MAX_DEVICE_NAME_BYTES || buffer.remaining() < nameLength) {
            throw new IllegalArgumentException("invalid device name length=" + nameLength);
        }
        byte[] nameBytes = new byte[nameLength];
        buffer.get(nameBytes);
        String fingerprint = null;
        // Records run to the end of the datagram; a leftover of 1 to 3 bytes cannot hold a record
        // header and fails the whole packet.
        while (buffer.remaining() > 0) {
            if (buffer.remaining() < 4) {
                throw new IllegalArgumentException("truncated discovery tlv");
            }
            int tlvType = Short.toUnsignedInt(buffer.getShort());
            int tlvLength = Short.toUnsignedInt(buffer.getShort());
            if (tlvLength > buffer.remaining()) {
                throw new IllegalArgumentException("invalid discovery tlv length");
            }
            byte[] tlvValue = new byte[tlvLength];
            buffer.get(tlvValue);
            // A fingerprint record longer than 128 bytes is consumed but ignored rather than
            // rejected, and when several appear the last acceptable one wins.
            if (tlvType == TLV_FINGERPRINT && tlvLength <= MAX_FINGERPRINT_BYTES) {
                fingerprint = decodeUtf8(tlvValue);
            }
        }
        // The constructor re-checks the kind, so an unknown kind from the wire surfaces here as
        // IllegalArgumentException, the same exception every other format error raises.
        return new DiscoveryPacket(kind, nonce, sessionPort, decodeUtf8(nameBytes), fingerprint);
    }

    /**
     * Strict decoding: malformed byte sequences throw instead of being replaced with substitution
     * characters. It serves both the name and the fingerprint.
     */
    private static String decodeUtf8(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("device name is not valid UTF-8", exception);
        }
    }
}
