package com.renretor.link.protocol;

/**
 * Wire constants for the LMUX multiplexed stream.
 *
 * <p>Multiple independent channels share one reliable pipe using small
 * frames. All multi-byte values are big-endian.
 *
 * <h3>Frame layout (8-byte header + payload)</h3>
 * <pre>
 *   byte  0      type
 *   byte  1      flags
 *   bytes 2..3   channel id        (big-endian u16)
 *   bytes 4..7   payload length    (big-endian u32)
 *   bytes 8..    payload
 * </pre>
 */
public final class Lmux {

    private Lmux() {
    }

    /** Handshake magic that identifies the LMUX stream: "LMUX". */
    public static final byte[] MAGIC = {'L', 'M', 'U', 'X'};

    /** Protocol version. */
    public static final int VERSION = 1;
    /** Handshake size: 4 magic + reserved byte + version + 2-byte negotiation nonce. */
    public static final int HANDSHAKE_SIZE = 8;

    /** Per-channel receive window = max buffered inbound bytes per channel. */
    public static final int DEFAULT_WINDOW = 256 * 1024;
    /** Largest DATA payload per frame (16 KB). */
    public static final int MAX_DATA = 16 * 1024;

    /** Frame header is 8 bytes (1 type, 1 flags, u16 id, u32 payload length). */
    public static final int HEADER_SIZE = 8;

    /** Largest binary control payload accepted for control frames. */
    public static final int MAX_CONTROL_PAYLOAD = 64;

    // ===== Frame types =====

    /** Open a channel. */
    public static final int T_OPEN = 1;
    /** Channel opened. */
    public static final int T_OPEN_ACK = 2;
    /** Channel refused. */
    public static final int T_OPEN_REJECT = 3;
    /** Application data; payload = raw bytes. */
    public static final int T_DATA = 4;
    /** Credit update; payload = u32 bytes consumed since last update. */
    public static final int T_WINDOW = 5;
    /** Close a channel; payload = u8 reason. */
    public static final int T_CLOSE = 6;
    /** Keepalive ping. */
    public static final int T_PING = 7;
    /** Keepalive pong. */
    public static final int T_PONG = 8;

    // ===== Reject reasons =====

    /** Channel limit reached. */
    public static final int REJECT_LIMIT = 1;
    /** Unknown kind. */
    public static final int REJECT_KIND = 2;
    /** Service not ready. */
    public static final int REJECT_NOT_READY = 3;

    // ===== Close reasons =====

    /** Normal close. */
    public static final int CLOSE_NORMAL = 0;
    /** Error close. */
    public static final int CLOSE_ERROR = 1;

    // ===== Channel priorities =====

    /** Interactive priority (highest). */
    public static final int PRIO_INTERACTIVE = 0;
    /** Realtime priority. */
    public static final int PRIO_REALTIME = 1;
    /** Bulk priority (lowest). */
    public static final int PRIO_BULK = 2;
    /** Number of priority levels. */
    public static final int PRIORITY_LEVELS = 3;

    /** Ping interval (ms). */
    public static final long PING_INTERVAL_MS = 2000;
    /** Link timeout (ms). */
    public static final long LINK_TIMEOUT_MS = 6000;

    // ===== Channel kinds =====

    /** Mirror channel kind. */
    public static final int KIND_MIRROR = 1;
    /** Control channel kind. */
    public static final int KIND_CONTROL = 2;

    /** Read buffer size. */
    public static final int READ_BUFFER = 16 * 1024;

    /** Returns {@code true} if {@code data} begins with the LMUX magic bytes. */
    public static boolean isMagic(byte[] data) {
        // Only the four magic bytes are compared. The version and nonce bytes are ignored, and a
        // null or shorter-than-4 array returns false instead of throwing.
        if (data == null || data.length < 4) return false;
        return data[0] == MAGIC[0]
                && data[1] == MAGIC[1]
                && data[2] == MAGIC[2]
                && data[3] == MAGIC[3];
    }

    /** Build the default LMUX handshake. */
    public static byte[] handshake() {
        return handshake(0);
    }

    /**
     * Build the LMUX handshake with a 16-bit negotiation nonce.
     * <pre>MAGIC | 0 | version | nonceHi | nonceLo</pre>
     */
    public static byte[] handshake(int negotiationNonce) {
        // Only the low 16 bits of the nonce are sent, high byte first. For example, 0x1234 puts
        // 0x12 in byte 6 and 0x34 in byte 7, and 0x11234 gives the same bytes.
        return new byte[]{
                MAGIC[0], MAGIC[1], MAGIC[2], MAGIC[3],
                0, (byte) VERSION,
                (byte) (negotiationNonce >>> 8), (byte) negotiationNonce
        };
    }

    /** Extract the LMUX negotiation nonce from a {@link #HANDSHAKE_SIZE}-byte handshake. */
    public static int handshakeNonce(byte[] data) {
        // Bytes are masked so the result is unsigned, 0..65535. For example, 0xAB 0xCD gives
        // 43981. The array must hold at least 8 bytes or indexing throws.
        return ((data[6] & 0xff) << 8) | (data[7] & 0xff);
    }

    /** Build one frame from a sub-range of {@code payload}. */
    public static byte[] frame(int type, int channelId, byte[] payload, int offset, int length) {
        // Nothing here enforces MAX_DATA; the caller bounds the length. The channel id is cut to
        // its low 16 bits. For example, length 20000 is written as 00 00 4E 20.
        byte[] out = new byte[HEADER_SIZE + length];
        out[0] = (byte) type;
        out[1] = 0;                              // flags
        out[2] = (byte) (channelId >>> 8);
        out[3] = (byte) channelId;
        out[4] = (byte) (length >>> 24);
        out[5] = (byte) (length >>> 16);
        out[6] = (byte) (length >>> 8);
        out[7] = (byte) length;
        // The copy is skipped for empty payloads, so a zero-length sub-range may pass a null
        // payload.
        if (length > 0) {
            System.arraycopy(payload, offset, out, HEADER_SIZE, length);
        }
        return out;
    }

    /** Build one frame wrapping the entire {@code payload}. */
    public static byte[] frame(int type, int channelId, byte[] payload) {
        // This overload reads payload.length, so the payload must not be null.
        return frame(type, channelId, payload, 0, payload.length);
    }

    /** Encode an unsigned 32-bit value as 4 big-endian bytes. */
    public static byte[] u32(long v) {
        // Only the low 32 bits are kept. For example, 65536 becomes 00 01 00 00.
        return new byte[]{
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v
        };
    }

    /** Read an unsigned 32-bit big-endian value from {@code data} at {@code offset}. */
    public static long readU32(byte[] data, int offset) {
        // Each byte is masked before shifting to prevent sign extension, so results range over
        // 0..4294967295. Needs offset + 3 within the array.
        return (((long) data[offset] & 0xFF) << 24)
                | (((long) data[offset + 1] & 0xFF) << 16)
                | (((long) data[offset + 2] & 0xFF) << 8)
                | ((long) data[offset + 3] & 0xFF);
    }

    /** Short, log-friendly name for a frame type. */
    public static String typeName(int t) {
        switch (t) {
            case T_OPEN:
                return "OPEN";
            case T_OPEN_ACK:
                return "OPEN_ACK";
            case T_OPEN_REJECT:
                return "OPEN_REJECT";
            case T_DATA:
                return "DATA";
            case T_WINDOW:
                return "WINDOW";
            case T_CLOSE:
                return "CLOSE";
            case T_PING:
                return "PING";
            case T_PONG:
                return "PONG";
            default:
                // Unknown types still get a readable name, for example 9 becomes "T9".
                return "T" + t;
        }
    }
}
