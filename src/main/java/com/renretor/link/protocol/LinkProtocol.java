/*
 * Holds the wire constants shared by the framing and discovery code: magic, version and header
 * size, the network ports, per-type payload limits, frame flags and message type codes.
 * isKnownType is the list of allowed types that the header constructor applies. maxPayloadForType
 * gives the per-type ceiling that the constructor compares the declared payload length against.
 * The class cannot be instantiated.
 */
package com.renretor.link.protocol;

/** Immutable LuminaLink v1 wire constants. */
public final class LinkProtocol {
    public static final int MAGIC = 0x4C4D4C4B; // LMLK
    public static final int VERSION = 1;
    public static final int HEADER_SIZE = 32;

    public static final int DISCOVERY_PORT = 48200;
    public static final int SESSION_PORT = 48210;
    public static final int CONTROL_TLS_PORT = 48212;

    /**
     * 65,536 bytes, the default ceiling for every type not singled out in maxPayloadForType.
     */
    public static final int MAX_CONTROL_PAYLOAD = 64 * 1024;
    public static final int MAX_BLOB_DATA = 1024 * 1024;
    /**
     * 1,048,576 data bytes plus the 24-byte blob header, giving 1,048,600 bytes per blob-sized
     * message.
     */
    public static final int MAX_BLOB_PAYLOAD = ControlPayloads.BLOB_HEADER + MAX_BLOB_DATA;
    public static final int EXPORT_CONTENT_ID = 0x7FFFFFF0;
    public static final int MAX_AUDIO_PAYLOAD = 256 * 1024;
    public static final int MAX_VIDEO_PAYLOAD = 4 * 1024 * 1024;
    public static final int MAX_WIDTH = 3840;
    public static final int MAX_HEIGHT = 2160;

    /**
     * Single bits that can be combined with OR in the header's flags word.
     */
    public static final int FLAG_KEY_FRAME = 1 << 0;
    public static final int FLAG_CODEC_CONFIG = 1 << 1;
    public static final int FLAG_END_OF_STREAM = 1 << 2;

    /**
     * Type codes are not contiguous; any value not listed in isKnownType, such as 12, is refused
     * whenever a header is built or decoded.
     */
    public static final int TYPE_HELLO = 1;
    public static final int TYPE_HELLO_ACK = 2;
    public static final int TYPE_START = 3;
    public static final int TYPE_START_ACK = 4;
    public static final int TYPE_VIDEO_CONFIG = 10;
    public static final int TYPE_VIDEO_FRAME = 11;
    public static final int TYPE_AUDIO_CONFIG = 20;
    public static final int TYPE_AUDIO_FRAME = 21;
    public static final int TYPE_ORIENTATION = 30;
    public static final int TYPE_REQUEST_KEYFRAME = 31;
    public static final int TYPE_STREAM_HINT = 32;
    public static final int TYPE_PING = 40;
    public static final int TYPE_PONG = 41;
    public static final int TYPE_STOP = 50;
    public static final int TYPE_ERROR = 51;
    public static final int TYPE_TOUCH = 71;
    public static final int TYPE_REVERSE_INPUT = 75;
    public static final int TYPE_CONTENT_OFFER = 60;
    public static final int TYPE_CONTENT_RESULT = 61;
    public static final int TYPE_BLOB_CHUNK = 62;
    public static final int TYPE_PAGE_SHOW = 63;
    public static final int TYPE_VIEW_TRANSFORM = 64;
    public static final int TYPE_PLAYBACK_CTRL = 65;
    public static final int TYPE_PLAYBACK_STATE = 66;
    public static final int TYPE_CONTENT_CLOSE = 67;
    public static final int TYPE_REMOTE_ACTION = 68;
    public static final int TYPE_ANNOT_STROKE = 69;
    public static final int TYPE_REMOTE_PACKET = 70;
    public static final int TYPE_TEXT = 72;
    public static final int TYPE_ANNOT_SNAPSHOT = 73;
    public static final int TYPE_ANNOT_EXPORT = 74;

    private LinkProtocol() {}

    /**
     * A new type code needs a case here, otherwise headers of that type are rejected. Its size
     * limit then comes from maxPayloadForType.
     */
    public static boolean isKnownType(int type) {
        switch (type) {
            case TYPE_HELLO:
            case TYPE_HELLO_ACK:
            case TYPE_START:
            case TYPE_START_ACK:
            case TYPE_VIDEO_CONFIG:
            case TYPE_VIDEO_FRAME:
            case TYPE_AUDIO_CONFIG:
            case TYPE_AUDIO_FRAME:
            case TYPE_ORIENTATION:
            case TYPE_REQUEST_KEYFRAME:
            case TYPE_STREAM_HINT:
            case TYPE_PING:
            case TYPE_PONG:
            case TYPE_STOP:
            case TYPE_ERROR:
            case TYPE_CONTENT_OFFER:
            case TYPE_CONTENT_RESULT:
            case TYPE_BLOB_CHUNK:
            case TYPE_PAGE_SHOW:
            case TYPE_CONTENT_CLOSE:
            case TYPE_VIEW_TRANSFORM:
            case TYPE_PLAYBACK_CTRL:
            case TYPE_PLAYBACK_STATE:
            case TYPE_TOUCH:
            case TYPE_TEXT:
            case TYPE_REMOTE_ACTION:
            case TYPE_ANNOT_STROKE:
            case TYPE_REMOTE_PACKET:
            case TYPE_ANNOT_SNAPSHOT:
            case TYPE_ANNOT_EXPORT:
            case TYPE_REVERSE_INPUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Video types get 4,194,304 bytes, audio types 262,144, blob chunks and annotation snapshots
     * 1,048,600, and every other type, including HELLO, the 65,536-byte control limit. Unknown
     * types also fall through to the control limit, which is why the header constructor checks
     * isKnownType first.
     */
    public static int maxPayloadForType(int type) {
        if (type == TYPE_VIDEO_CONFIG || type == TYPE_VIDEO_FRAME) {
            return MAX_VIDEO_PAYLOAD;
        }
        if (type == TYPE_AUDIO_CONFIG || type == TYPE_AUDIO_FRAME) {
            return MAX_AUDIO_PAYLOAD;
        }
        if (type == TYPE_BLOB_CHUNK || type == TYPE_ANNOT_SNAPSHOT) {
            return MAX_BLOB_PAYLOAD;
        }
        return MAX_CONTROL_PAYLOAD;
    }
}
