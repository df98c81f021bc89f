/*
 * Encodes and decodes the payloads of control frames as byte arrays, mostly big-endian, and
 * defines the numeric codes carried in them. Static method pairs handle simple layouts such as
 * error, remote action, START mode, remote input, export result, snapshot, text and id/code. The
 * nested Touch, ContentOffer, BlobChunk and AnnotStroke classes check their fields in the
 * constructor. Their decode() also builds through that constructor, so wire input faces the same
 * range checks as local values. START and ContentOffer use a type u16, len u16, value TLV layout
 * through shared helpers. Most decoders throw IllegalArgumentException on a bad length, but
 * decodeError and decodeStartMode fall back to defaults on null or empty input.
 */
package com.renretor.link.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 各类型控制帧的 payload 编解码（大端）。
 */
public final class ControlPayloads {
    private ControlPayloads() {}

    /** 导出状态。 */
    public static final int EXPORT_OK = 0;
    public static final int EXPORT_EMPTY = 1;
    public static final int EXPORT_FAILED = 2;

    /** 按键动作。 */
    public static final int KEY_DOWN = 1;
    public static final int KEY_UP = 0;
    /** 按住连发。 */
    public static final int KEY_HOLD = 2;

    /** 按住连发间隔（毫秒）。 */
    public static final int KEY_HOLD_INTERVAL_MS = 150;

    // 激光笔：payload = {mode u8, x i8, y i8}；x/y 限幅到 −127..127。
    public static final int LASER_HIDE = 0; // mode：隐藏
    public static final int LASER_MOVE = 1; // mode：移动
    public static final int LASER_CENTER = 2; // mode：居中

    // 远控：payload 首字节 = kind，余字节 = body。
    public static final int REMOTE_KIND_COMMAND = 1; // 离散命令
    public static final int REMOTE_KIND_MOUSE = 2;   // 指针移动/按键
    public static final int REMOTE_KIND_KEY = 3;     // 键盘按键：{vk u8, action u8, flags u8}
    public static final int REMOTE_KIND_LASER = 4;   // 激光笔：{mode u8, x i8, y i8}

    public static final int ACTION_FULLSCREEN_ME = 1;
    public static final int ACTION_EXIT_FULLSCREEN = 2;

    // START session mode：TLV type=1, len=1, byte=mode。
    public static final int SESSION_MIRROR = 1;
    public static final int SESSION_CONTENT = 2;
    public static final int SESSION_REMOTE = 3;
    public static final int SESSION_SCREEN_VIEW = 4;

    public static final int ACTION_OPEN_SCREENCAST = 3;

    // 错误原因码。
    public static final int ERR_SPLIT_FULL = 1;
    public static final int ERR_SPLIT_DISABLED = 2;
    public static final int ERR_OWNER_BUSY = 3;

    // 结果码。
    public static final int RESULT_OK = 0;
    public static final int RESULT_BUSY = 1;
    public static final int RESULT_UNSUPPORTED = 2;
    public static final int RESULT_NO_DOCUMENT_APP = 3;
    public static final int RESULT_NO_SPACE = 4;
    public static final int RESULT_TOO_LARGE = 5;
    public static final int RESULT_DENIED = 6;
    public static final int RESULT_TRANSFER_FAILED = 7;

    // 触摸动作；坐标范围 0..TOUCH_MAX。
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_MOVE = 2;
    public static final int TOUCH_UP = 3;
    public static final int TOUCH_CANCEL = 4;
    public static final int TOUCH_MAX = 65535;

    // ── 内容投放 ──
    /** 内容种类。 */
    public static final int KIND_IMAGE = 1;
    public static final int KIND_PAGES = 2;
    public static final int KIND_VIDEO = 3;
    public static final int KIND_AUDIO = 4;
    public static final int KIND_DOCUMENT = 5;

    /**
     * TLV_SESSION_MODE has the same value as T_CONTENT_ID, but one is used only in START payloads
     * and the other only in ContentOffer, so they never meet.
     */
    private static final int T_CONTENT_ID = 1, T_KIND = 2, T_MIME = 3, T_NAME = 4,
            T_TOTAL_SIZE = 5, T_PAGE_COUNT = 6, T_URL = 7, T_EXTENSION = 10,
            TLV_SESSION_MODE = 1;

    /** ERROR：payload = u16 reason + UTF-8 消息（截断至 200 字节）。 */
    public static byte[] encodeError(int reason, String message) {
        // A null message encodes as just the reason. Cutting at 200 bytes can split a multi-byte
        // UTF-8 character, which then decodes as a replacement character.
        byte[] msg = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        if (msg.length > 200) {
            msg = java.util.Arrays.copyOf(msg, 200);
        }
        // No order is set, but a new ByteBuffer defaults to big-endian, so this matches the other
        // payloads.
        ByteBuffer b = ByteBuffer.allocate(2 + msg.length);
        b.putShort((short) reason);
        b.put(msg);
        return b.array();
    }

    /** 解码 ERROR payload → {reason(int), message(String)}。 */
    public static Object[] decodeError(byte[] payload) {
        // Short input does not throw here; it yields reason 0 and an empty message.
        if (payload == null || payload.length < 2) return new Object[]{0, ""};
        ByteBuffer b = ByteBuffer.wrap(payload);
        // The reason is read unsigned, so a reason encoded from -1 comes back as 65535.
        int reason = Short.toUnsignedInt(b.getShort());
        byte[] rest = new byte[b.remaining()];
        b.get(rest);
        return new Object[]{reason, new String(rest, StandardCharsets.UTF_8)};
    }

    /**
     * 4 bytes: u16 action then u16 error reason, each cut to its low 16 bits.
     */
    public static byte[] encodeRemoteAction(int action, int errorReason) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putShort((short) action).putShort((short) errorReason);
        return b.array();
    }

    public static int[] decodeRemoteAction(byte[] payload) {
        if (payload == null || payload.length < 2) throw new IllegalArgumentException("remote action too short");
        ByteBuffer b = ByteBuffer.wrap(payload);
        // A 2-byte payload is accepted and yields reason 0. Bytes past the first four are ignored.
        return new int[]{Short.toUnsignedInt(b.getShort()),
                b.remaining() >= 2 ? Short.toUnsignedInt(b.getShort()) : 0};
    }

    // ── START session-mode TLV：type u16, len u16, value ──────────────────
    public static byte[] encodeStart(int mode) {
        // Mirror mode is sent as an empty payload, which decodeStartMode maps back to
        // SESSION_MIRROR. Other modes take 5 bytes; for example, SESSION_REMOTE gives 00 01 00 01
        // 03.
        if (mode == SESSION_MIRROR) return new byte[0];
        ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        b.putShort((short) TLV_SESSION_MODE).putShort((short) 1).put((byte) mode);
        return b.array();
    }

    public static int decodeStartMode(byte[] payload) {
        if (payload == null || payload.length == 0) return SESSION_MIRROR;
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        int mode = SESSION_MIRROR;
        // Fewer than 4 trailing bytes end the loop silently. Unknown types, and mode entries whose
        // len is not 1, are skipped by moving the position. When several mode entries appear, the
        // last one wins.
        while (b.remaining() >= 4) {
            int type = Short.toUnsignedInt(b.getShort());
            int len = Short.toUnsignedInt(b.getShort());
            if (len > b.remaining()) throw new IllegalArgumentException("START TLV overflow");
            if (type == TLV_SESSION_MODE && len == 1) mode = Byte.toUnsignedInt(b.get());
            else b.position(b.position() + len);
        }
        return mode;
    }

    /**
     * x and y are clamped before the cast to a signed byte. For example, 300 is sent as 127 and
     * -200 as -127, so -128 never appears. The result is 4 bytes: kind 4, mode, x, y.
     */
    public static byte[] encodeLaser(int mode, int x, int y) {
        return encodeRemote(REMOTE_KIND_LASER,
                new byte[]{(byte) mode, (byte) Math.max(-127, Math.min(127, x)),
                        (byte) Math.max(-127, Math.min(127, y))});
    }
    /**
     * Each of vk, action and flags keeps only its low 8 bits.
     */
    public static byte[] encodeKey(int vk, int action, int flags) {
        return encodeRemote(REMOTE_KIND_KEY,
                new byte[]{(byte) vk, (byte) action, (byte) flags});
    }
    /**
     * The body must be 1 to 64 bytes, so the packet is 2 to 65 bytes with the kind byte first.
     */
    public static byte[] encodeRemote(int kind, byte[] body) {
        if (body == null || body.length == 0 || body.length > 64) {
            throw new IllegalArgumentException("remote packet length");
        }
        byte[] out = new byte[1 + body.length];
        out[0] = (byte) kind;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }
    public static int remoteKind(byte[] payload) {
        // Packets of at least 2 bytes are accepted: the kind byte plus a body, as encodeRemote makes.
        if (payload == null || payload.length < 2) throw new IllegalArgumentException("remote packet too short");
        // The kind is masked to 0..255, so kinds above 127 do not read as negative.
        return payload[0] & 0xFF;
    }
    public static byte[] remoteBody(byte[] payload) {
        // Expects a payload that has already passed remoteKind. It returns a copy of everything
        // after the kind byte.
        return java.util.Arrays.copyOfRange(payload, 1, payload.length);
    }

    /** 导出结果：payload = status u16 + size u32 + 可选 UTF-8 文件名。 */
    public static byte[] encodeExportResult(int status, long size, String name) {
        // The name is cut to 255 UTF-8 bytes. A null name adds no bytes, giving a 6-byte payload.
        byte[] utf8 = utf8(name == null ? "" : name);
        if (utf8.length > 255) utf8 = java.util.Arrays.copyOf(utf8, 255);
        ByteBuffer b = ByteBuffer.allocate(2 + 4 + utf8.length).order(ByteOrder.BIG_ENDIAN);
        // The size is written as its low 32 bits. decodeExportResult reads them unsigned, so sizes
        // up to 4294967295 return unchanged.
        b.putShort((short) status).putInt((int) size).put(utf8);
        return b.array();
    }

    /** @return {status, size} */
    public static long[] decodeExportResult(byte[] payload) {
        if (payload == null || payload.length < 6) throw new IllegalArgumentException("export result length");
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // Status and size are both widened unsigned into long, so neither can come back negative.
        return new long[]{Short.toUnsignedInt(b.getShort()), Integer.toUnsignedLong(b.getInt())};
    }

    public static String exportResultName(byte[] payload) {
        // The name is whatever follows the 6-byte header. An exactly 6-byte payload gives "".
        return payload.length > 6 ? str(java.util.Arrays.copyOfRange(payload, 6, payload.length)) : "";
    }

    /** 快照：payload = seq u32 + JPEG。 */
    public static byte[] encodeSnapshot(int seq, byte[] jpeg) {
        // The JPEG must be 1 to MAX_BLOB_DATA bytes, and the payload is 4 bytes longer.
        if (jpeg == null || jpeg.length == 0 || jpeg.length > LinkProtocol.MAX_BLOB_DATA) {
            throw new IllegalArgumentException("snapshot length");
        }
        ByteBuffer b = ByteBuffer.allocate(Integer.BYTES + jpeg.length).order(ByteOrder.BIG_ENDIAN);
        b.putInt(seq).put(jpeg);
        return b.array();
    }
    public static int snapshotSeq(byte[] payload) {
        // At least 5 bytes are required: the seq plus one JPEG byte, matching the non-empty rule
        // in encodeSnapshot. The seq is returned signed.
        if (payload == null || payload.length < Integer.BYTES + 1)
            throw new IllegalArgumentException("snapshot length");
        return ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN).getInt();
    }
    public static byte[] snapshotJpeg(byte[] payload) {
        // Relies on snapshotSeq having checked the length. It copies everything after the 4-byte
        // seq.
        return java.util.Arrays.copyOfRange(payload, Integer.BYTES, payload.length);
    }

    /** 文本：raw UTF-8；最大 4 KiB。 */
    public static final int MAX_TEXT_BYTES = 4 * 1024;
    public static byte[] encodeText(String text) {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters. For example, 1366 three-byte characters
        // make 4098 bytes and are rejected. An empty string is rejected too.
        if (out.length == 0 || out.length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("text length");
        }
        return out;
    }
    public static String decodeText(byte[] payload) {
        if (payload == null || payload.length == 0 || payload.length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("text length");
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** payload = id u32 + code u16 + reserved u16。 */
    public static byte[] encodeIdCode(int id, int code) {
        // 8 bytes: u32 id, u16 code, u16 reserved written as zero.
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        b.putInt(id).putShort((short) code).putShort((short) 0);
        return b.array();
    }
    /** @return {id, code} */
    public static int[] decodeIdCode(byte[] payload) {
        // The length must be exactly 8. The reserved field is not read. The id is returned signed
        // and the code unsigned.
        if (payload == null || payload.length != 8) throw new IllegalArgumentException("id/code length");
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        return new int[]{b.getInt(), Short.toUnsignedInt(b.getShort())};
    }

    // ── TLV 辅助 ──────────────────────────────────────────────
    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    private static String str(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static void putU32(ByteBuffer b, int type, int v) {
        // Always writes an 8-byte entry: type, length 4, then the value.
        b.putShort((short) type).putShort((short) 4).putInt(v);
    }
    private static void putStr(ByteBuffer b, int type, String s) {
        // An empty string writes no entry at all. Decoders default missing strings to "", so the
        // value still survives a round trip.
        if (s.isEmpty()) return;
        byte[] u = utf8(s);
        // Strings over 1024 UTF-8 bytes are refused, even though the u16 length could hold up to
        // 65535.
        if (u.length > 1024) {
            throw new IllegalArgumentException("TLV string too long");
        }
        b.putShort((short) type).putShort((short) u.length).put(u);
    }

    /** 触摸：pointerId u8 + action u8 + x u16 + y u16。 */
    public static final class Touch {
        public final int pointerId, action, x, y;

        public Touch(int pointerId, int action, int x, int y) {
            // pointerId must be 0..9, action TOUCH_DOWN..TOUCH_CANCEL, and coordinates 0..65535,
            // so every field fits its unsigned wire width.
            if (pointerId < 0 || pointerId > 9) throw new IllegalArgumentException("pointerId");
            if (action < TOUCH_DOWN || action > TOUCH_CANCEL) throw new IllegalArgumentException("action");
            if (x < 0 || x > TOUCH_MAX || y < 0 || y > TOUCH_MAX) throw new IllegalArgumentException("coord");
            this.pointerId = pointerId; this.action = action;
            this.x = x; this.y = y;
        }

        public byte[] encode() {
            ByteBuffer b = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
            // Coordinates above 32767 become negative shorts, but decode reads them unsigned. For
            // example, 65535 goes out as FF FF and comes back as 65535.
            b.put((byte) pointerId).put((byte) action).putShort((short) x).putShort((short) y);
            return b.array();
        }

        public static Touch decode(byte[] p) {
            // The payload must be exactly 6 bytes. Decoding through the constructor rejects
            // pointer ids above 9 and unknown actions.
            if (p == null || p.length != 6) throw new IllegalArgumentException("touch length");
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
            return new Touch(Byte.toUnsignedInt(b.get()), Byte.toUnsignedInt(b.get()),
                    Short.toUnsignedInt(b.getShort()), Short.toUnsignedInt(b.getShort()));
        }
    }

    /**
     * 内容提供：TLV 序列（type u16, len u16, value）。
     */
    public static final class ContentOffer {
        public final int contentId, kind, pageCount;
        public final String mime, displayName, url, extension;
        public final long totalSize;

        public ContentOffer(int contentId, int kind, String mime, String displayName,
                            long totalSize, int pageCount, String url, String extension) {
            // contentId must be positive, kind must be KIND_IMAGE..KIND_DOCUMENT, and totalSize
            // must not be negative. Null strings become "", and displayName is limited to 255
            // UTF-8 bytes.
            if (contentId <= 0) throw new IllegalArgumentException("contentId");
            if (kind < KIND_IMAGE || kind > KIND_DOCUMENT) throw new IllegalArgumentException("kind");
            if (totalSize < 0) throw new IllegalArgumentException("totalSize");
            this.contentId = contentId; this.kind = kind;
            this.mime = mime == null ? "" : mime;
            this.displayName = displayName == null ? "" : displayName;
            this.totalSize = totalSize; this.pageCount = pageCount;
            this.url = url == null ? "" : url;
            this.extension = extension == null ? "" : extension;
            if (utf8(this.displayName).length > 255) throw new IllegalArgumentException("displayName too long");
        }

        public byte[] encode() {
            // Entries go into a scratch buffer in a fixed order, and the result is trimmed to the
            // bytes actually written.
            ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.BIG_ENDIAN);
            putU32(b, T_CONTENT_ID, contentId);
            b.putShort((short) T_KIND).putShort((short) 1).put((byte) kind);
            putStr(b, T_MIME, mime);
            putStr(b, T_NAME, displayName);
            // The total size is always sent as an 8-byte TLV, unlike the optional string entries.
            b.putShort((short) T_TOTAL_SIZE).putShort((short) 8).putLong(totalSize);
            // The page count is only sent when positive; decode defaults a missing count to 0.
            if (pageCount > 0) putU32(b, T_PAGE_COUNT, pageCount);
            putStr(b, T_URL, url);
            putStr(b, T_EXTENSION, extension);
            return java.util.Arrays.copyOf(b.array(), b.position());
        }

        public static ContentOffer decode(byte[] p) {
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
            int id = 0, kind = 0, pages = 0; long size = 0;
            String mime = "", name = "", url = "", ext = "";
            // Each value is copied out by its declared length. Fixed-width fields are taken only
            // when the length matches and are otherwise ignored. Unknown types are skipped, and a
            // repeated type keeps its last value.
            while (b.remaining() >= 4) {
                int type = Short.toUnsignedInt(b.getShort());
                int len = Short.toUnsignedInt(b.getShort());
                if (len > b.remaining()) throw new IllegalArgumentException("offer TLV overflow");
                byte[] value = new byte[len];
                b.get(value);
                ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
                switch (type) {
                    case T_CONTENT_ID -> { if (len == 4) id = v.getInt(); }
                    case T_KIND -> { if (len == 1) kind = Byte.toUnsignedInt(value[0]); }
                    case T_MIME -> mime = str(value);
                    case T_NAME -> name = str(value);
                    case T_TOTAL_SIZE -> { if (len == 8) size = v.getLong(); }
                    case T_PAGE_COUNT -> { if (len == 4) pages = v.getInt(); }
                    case T_URL -> url = str(value);
                    case T_EXTENSION -> ext = str(value);
                }
            }
            // Missing or wrongly sized id or kind entries leave 0, so the constructor throws; for
            // example, an offer without T_CONTENT_ID fails on "contentId".
            return new ContentOffer(id, kind, mime, name, size, pages, url, ext);
        }
    }

    /** 内容块：contentId u32 + part u32 + offset u64 + totalSize u64，后接数据。 */
    public static final class BlobChunk {
        public final int contentId;
        public final int part;
        public final long totalSize, offset;
        public final byte[] data;
        public BlobChunk(int contentId, int part, long offset, long totalSize, byte[] data) {
            // The chunk must end within totalSize. For example, offset 1000 with 24 data bytes
            // fits totalSize 1024, but 25 bytes do not.
            if (offset < 0 || totalSize < 0 || offset + data.length > totalSize)
                throw new IllegalArgumentException("blob range");
            if (data.length > LinkProtocol.MAX_BLOB_DATA) throw new IllegalArgumentException("blob too big");
            this.contentId = contentId; this.part = part;
            this.offset = offset;
            this.totalSize = totalSize; this.data = data;
        }

        public byte[] encode() {
            // The header is two u32 fields and two u64 fields.
            ByteBuffer b = ByteBuffer.allocate(BLOB_HEADER + data.length).order(ByteOrder.BIG_ENDIAN);
            // The wire order is contentId, part, offset, totalSize, the same as the constructor's
            // parameters.
            b.putInt(contentId).putInt(part).putLong(offset).putLong(totalSize).put(data);
            return b.array();
        }

        public static BlobChunk decode(byte[] p) {
            // Everything after the 24-byte header becomes the data. The constructor's range check
            // then rejects a chunk that claims to run past totalSize.
            if (p == null || p.length < BLOB_HEADER) throw new IllegalArgumentException("blob header");
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
            return new BlobChunk(b.getInt(), b.getInt(), b.getLong(), b.getLong(),
                    java.util.Arrays.copyOfRange(p, BLOB_HEADER, p.length));
        }
    }

    // ── 内容标注 ─────────────────────
    /** blob 块头字节数。 */
    public static final int BLOB_HEADER = 24;

    // 标注 flags（位掩码）
    public static final int ANNOT_END = 1 << 0;
    /**
     * These bits are combined into the u16 flags field; command() sends them without points.
     */
    public static final int ANNOT_ERASE = 1 << 1;
    public static final int ANNOT_UNDO = 1 << 2;
    public static final int ANNOT_CLEAR = 1 << 3;
    public static final int ANNOT_BEGIN = 1 << 4;
    public static final int ANNOT_FINISH = 1 << 5;

    /** 每笔点数上限。 */
    public static final int ANNOT_MAX_POINTS = 512;
    /** 标注坐标上限。 */
    public static final int ANNOT_COORD_MAX = 32767;

    /** 导出标志。 */
    public static final int ANNOT_EXPORT = 1 << 6;

    /**
     * 20 bytes: three u32 fields and four u16 fields. It equals BLOB_HEADER minus 4 only by
     * arithmetic.
     */
    private static final int ANNOT_HEADER = BLOB_HEADER - Integer.BYTES; // 标注帧头 20 字节

    /**
     * 标注帧体：contentId u32 + strokeId u32 + color u32 + widthPx u16 +
     * flags u16 + pointCount u16 + reserved u16 + points (pointCount×2 × u16)。
     */
    public static final class AnnotStroke {
        public final int contentId, strokeId, color, widthPx, flags;
        /** 交替 x,y；长度=2×pointCount。 */
        public final int[] points;

        public AnnotStroke(int contentId, int strokeId, int color, int widthPx, int flags, int[] points) {
            // points must have an even length with at most 512 x,y pairs, and each coordinate must
            // be 0..32767. widthPx and flags must fit in u16; color may be any int.
            if (points == null || points.length % 2 != 0
                    || points.length / 2 > ANNOT_MAX_POINTS) {
                throw new IllegalArgumentException("annot points");
            }
            if (widthPx < 0 || widthPx > 0xFFFF || flags < 0 || flags > 0xFFFF) {
                throw new IllegalArgumentException("annot field");
            }
            for (int v : points) {
                if (v < 0 || v > ANNOT_COORD_MAX) {
                    throw new IllegalArgumentException("annot coord");
                }
            }
            this.contentId = contentId; this.strokeId = strokeId; this.color = color;
            this.widthPx = widthPx; this.flags = flags; this.points = points;
        }

        /** 无点列表的命令帧。 */
        public static AnnotStroke command(int flags) {
            // Encodes to the bare 20-byte header; for example, command(ANNOT_UNDO) carries flags 4
            // and a point count of 0.
            return new AnnotStroke(0, 0, 0, 0, flags, new int[0]);
        }

        public int pointCount() { return points.length / 2; }

        public byte[] encode() {
            // The size is 20 plus 4 bytes per point; for example, 3 points give 32 bytes.
            ByteBuffer b = ByteBuffer.allocate(ANNOT_HEADER + points.length * 2)
                    .order(ByteOrder.BIG_ENDIAN);
            b.putInt(contentId).putInt(strokeId).putInt(color)
                    .putShort((short) widthPx).putShort((short) flags)
                    .putShort((short) pointCount()).putShort((short) 0);
            // Coordinates never exceed 32767, so the short cast keeps each value.
            for (int v : points) b.putShort((short) v);
            return b.array();
        }

        public static AnnotStroke decode(byte[] p) {
            if (p == null || p.length < ANNOT_HEADER) throw new IllegalArgumentException("annot length");
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN);
            int contentId = b.getInt(), strokeId = b.getInt(), color = b.getInt();
            int widthPx = Short.toUnsignedInt(b.getShort());
            int flags = Short.toUnsignedInt(b.getShort());
            int count = Short.toUnsignedInt(b.getShort());
            b.getShort(); // reserved
            // The length must match the count exactly; for example, count 3 needs 32 bytes. The
            // reserved field is discarded without a check.
            if (count > ANNOT_MAX_POINTS || p.length != ANNOT_HEADER + count * 4) {
                throw new IllegalArgumentException("annot count");
            }
            int[] points = new int[count * 2];
            for (int i = 0; i < points.length; i++) points[i] = Short.toUnsignedInt(b.getShort());
            // The constructor check rejects decoded coordinates above 32767.
            return new AnnotStroke(contentId, strokeId, color, widthPx, flags, points);
        }
    }
}
