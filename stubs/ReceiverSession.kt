/*
 * STAND-IN for the projector receiver (see StandInReceiver): one session with the app, with
 * what it gets printed and what it sends computed from it.
 */
package com.renretor.link.stub

import com.renretor.link.protocol.AudioConfig
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkFrame
import com.renretor.link.protocol.LinkHeader
import com.renretor.link.protocol.LinkProtocol
import com.renretor.link.protocol.StreamHint
import com.renretor.link.protocol.VideoConfig
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/** HELLO -> HELLO_ACK -> START -> START_ACK, then the mode's messages until STOP or a break. */
class ReceiverSession(
    private val receiver: StandInReceiver,
    private val label: String,
    private val input: InputStream,
    private val output: OutputStream,
    private val pipe: Closeable,
) {
    private val sequence = AtomicInteger(1)
    private var mode = 0
    @Volatile private var open = true

    // Mirror: what arrived since the last video config.
    private var videoFrames = 0
    private var keySeen = false
    private var keyRequested = false
    private var windowBytes = 0L
    private var windowStartUs = -1L
    private var hintSent = 0

    // Content: transfers by content id.
    private class Transfer(val offer: ControlPayloads.ContentOffer, val file: File, val data: RandomAccessFile, var received: Long = 0)
    private val transfers = HashMap<Int, Transfer>()

    // Screen view: frames of its own screen.
    @Volatile private var keyFrameWanted = true

    fun run() {
        try {
            val hello = LinkFrame.readFrom(input)
            check(hello.header.type == LinkProtocol.TYPE_HELLO) { "expected HELLO, got ${hello.header.type}" }
            val h = HelloPayload.decode(hello.payload)
            log("HELLO from \"${h.displayName}\" id=${h.deviceId} platform=${h.platform} caps=0x${java.lang.Long.toHexString(h.capabilities)}")
            send(LinkProtocol.TYPE_HELLO_ACK, HelloPayload(receiver.capabilities, HelloPayload.PLATFORM_LINUX, receiver.deviceId, receiver.name).encode())
            val start = LinkFrame.readFrom(input)
            check(start.header.type == LinkProtocol.TYPE_START) { "expected START, got ${start.header.type}" }
            mode = ControlPayloads.decodeStartMode(start.payload)
            log("START mode=$mode (${MODES[mode] ?: "unknown"})")
            send(LinkProtocol.TYPE_START_ACK, ByteArray(0))
            // The split screen holds MIRROR_LIMIT casts; one more is ended with ERROR.
            if (mode == ControlPayloads.SESSION_MIRROR && receiver.mirrors.incrementAndGet() > MIRROR_LIMIT) {
                send(LinkProtocol.TYPE_ERROR, ControlPayloads.encodeError(ControlPayloads.ERR_SPLIT_FULL, "split screen full"))
                log("  -> ERROR ${ControlPayloads.ERR_SPLIT_FULL}: split screen full ($MIRROR_LIMIT casts)")
                return
            }
            if (mode == ControlPayloads.SESSION_SCREEN_VIEW) Thread({ screenLoop() }, "stand-in-screen").apply { isDaemon = true }.start()
            while (open) {
                val frame = LinkFrame.readFrom(input)
                handle(frame.header, frame.payload)
            }
        } catch (e: Exception) {
            if (open) log("session ended: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            if (mode == ControlPayloads.SESSION_MIRROR) receiver.mirrors.decrementAndGet()
            open = false
            transfers.values.forEach { runCatching { it.data.close() } }
            runCatching { pipe.close() }
        }
    }

    private fun handle(header: LinkHeader, p: ByteArray) {
        when (header.type) {
            LinkProtocol.TYPE_PING -> { log("PING"); send(LinkProtocol.TYPE_PONG, ByteArray(0)) }
            LinkProtocol.TYPE_PONG -> log("PONG")
            LinkProtocol.TYPE_STOP -> { log("STOP"); open = false }
            LinkProtocol.TYPE_ERROR -> ControlPayloads.decodeError(p).let { log("ERROR ${it[0]}: ${it[1]}") }
            LinkProtocol.TYPE_VIDEO_CONFIG -> videoConfig(VideoConfig.decode(p))
            LinkProtocol.TYPE_VIDEO_FRAME -> videoFrame(header, p)
            LinkProtocol.TYPE_AUDIO_CONFIG -> AudioConfig.decode(p).let {
                log("audio config ${it.sampleRate} Hz, ${it.channelCount} ch, AAC config ${hex(it.csd0)}")
            }
            LinkProtocol.TYPE_AUDIO_FRAME -> log("audio frame ${p.size} bytes pts ${header.ptsUs} us")
            LinkProtocol.TYPE_ORIENTATION -> log("orientation ${hex(p)}")
            LinkProtocol.TYPE_REMOTE_PACKET -> remote(p)
            LinkProtocol.TYPE_TEXT -> log("text \"${ControlPayloads.decodeText(p)}\"")
            LinkProtocol.TYPE_REMOTE_ACTION -> ControlPayloads.decodeRemoteAction(p).let {
                log("remote action ${ACTIONS[it[0]] ?: it[0]}")
            }
            LinkProtocol.TYPE_ANNOT_STROKE -> receiver.board.onStroke(ControlPayloads.AnnotStroke.decode(p), this)
            LinkProtocol.TYPE_TOUCH -> ControlPayloads.Touch.decode(p).let {
                log("touch pointer ${it.pointerId} ${TOUCHES[it.action]} at ${it.x * 100 / ControlPayloads.TOUCH_MAX}% , ${it.y * 100 / ControlPayloads.TOUCH_MAX}%")
            }
            LinkProtocol.TYPE_REVERSE_INPUT -> log("reverse input ${hex(p)}")
            LinkProtocol.TYPE_CONTENT_OFFER -> offer(ControlPayloads.ContentOffer.decode(p))
            LinkProtocol.TYPE_BLOB_CHUNK -> chunk(ControlPayloads.BlobChunk.decode(p), header.flags)
            LinkProtocol.TYPE_REQUEST_KEYFRAME -> { log("key frame requested"); keyFrameWanted = true }
            else -> log("type ${header.type}: ${p.size} bytes")
        }
    }

    // ── Mirror ───────────────────────────────────────────────────────────────

    private fun videoConfig(c: VideoConfig) {
        log("video config ${c.width}x${c.height}, SPS ${c.csd0.size} bytes, PPS ${c.csd1.size} bytes")
        videoFrames = 0; keySeen = false; keyRequested = false; windowStartUs = -1; windowBytes = 0
    }

    private fun videoFrame(header: LinkHeader, p: ByteArray) {
        val key = header.flags and LinkProtocol.FLAG_KEY_FRAME != 0
        videoFrames++
        if (key) { keySeen = true; keyRequested = false }
        log("video frame #$videoFrames ${if (key) "KEY " else ""}${p.size} bytes pts ${header.ptsUs} us")
        // A decoder can't start on a delta frame: it asks for a key frame once.
        if (!keySeen && !keyRequested) {
            keyRequested = true
            send(LinkProtocol.TYPE_REQUEST_KEYFRAME, ByteArray(0))
            log("  -> key frame request (delta frame before any key frame)")
        }
        // Over a second of video above the budget, it asks for the budget.
        if (windowStartUs < 0) windowStartUs = header.ptsUs
        windowBytes += p.size
        val spanUs = header.ptsUs - windowStartUs
        if (spanUs >= 1_000_000) {
            val bitrate = windowBytes * 8 * 1_000_000 / spanUs
            if (bitrate > BUDGET && hintSent++ < 3) {
                send(LinkProtocol.TYPE_STREAM_HINT, StreamHint(BUDGET.toInt()).encode())
                log("  -> stream hint ${BUDGET / 1000} kbit/s (got $bitrate bit/s)")
            }
            windowStartUs = header.ptsUs; windowBytes = 0
        }
    }

    // ── Remote ───────────────────────────────────────────────────────────────

    private fun remote(p: ByteArray) {
        val kind = ControlPayloads.remoteKind(p)
        val b = ControlPayloads.remoteBody(p)
        when (kind) {
            ControlPayloads.REMOTE_KIND_KEY -> {
                val category = b[0].toInt() and 0xFF
                val code = b[1].toInt() and 0xFF
                val state = b.getOrElse(2) { 0 }.toInt()
                log("key ${KEYS[category to code] ?: "category $category code $code"} ${STATES[state] ?: "state $state"}")
                // Page turns move the slide that annotation draws on.
                if (category == 16 && state == ControlPayloads.KEY_DOWN) receiver.board.turn(if (code == 1) -1 else 1, this)
            }
            ControlPayloads.REMOTE_KIND_MOUSE -> log("mouse " + when (b.getOrNull(1)?.toInt()) {
                1 -> "move ${b[2]}, ${b[3]}"
                2 -> "press ${BUTTONS[b[2].toInt()]}"
                3 -> "release ${BUTTONS[b[2].toInt()]}"
                5 -> "click ${BUTTONS[b[2].toInt()]}"
                4 -> "scroll vertical ${b[2]}"
                7 -> "scroll horizontal ${b[2]}"
                else -> hex(b)
            })
            ControlPayloads.REMOTE_KIND_LASER -> log("laser ${LASER[b[0].toInt()] ?: b[0]} ${b[1]}, ${b[2]}")
            else -> log("remote kind $kind ${hex(b)}")
        }
    }

    // ── Content ──────────────────────────────────────────────────────────────

    private fun offer(o: ControlPayloads.ContentOffer) {
        log("content offer #${o.contentId} kind ${o.kind} \"${o.displayName}\" ${o.mime} ${o.totalSize} bytes")
        val supported = o.kind == ControlPayloads.KIND_IMAGE || o.kind == ControlPayloads.KIND_DOCUMENT
        val code = when {
            !supported -> ControlPayloads.RESULT_UNSUPPORTED
            o.totalSize > MAX_BYTES -> ControlPayloads.RESULT_TOO_LARGE
            receiver.outDir.usableSpace < o.totalSize -> ControlPayloads.RESULT_NO_SPACE
            else -> ControlPayloads.RESULT_OK
        }
        if (code == ControlPayloads.RESULT_OK) {
            val safe = o.displayName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "content" }
            val file = File(receiver.outDir, "${System.currentTimeMillis()}-${o.contentId}-$safe")
            transfers[o.contentId] = Transfer(o, file, RandomAccessFile(file, "rw"))
        }
        result(o.contentId, code)
    }

    private fun chunk(c: ControlPayloads.BlobChunk, flags: Int) {
        val t = transfers[c.contentId]
        log("blob chunk #${c.contentId} offset ${c.offset} ${c.data.size}/${c.totalSize} bytes${if (flags and LinkProtocol.FLAG_END_OF_STREAM != 0) " (last)" else ""}")
        if (t == null) { log("  no offer for #${c.contentId}"); return }
        if (c.offset != t.received || c.totalSize != t.offer.totalSize) {
            transfers.remove(c.contentId)
            t.data.close(); t.file.delete()
            result(c.contentId, ControlPayloads.RESULT_TRANSFER_FAILED)
            return
        }
        t.data.write(c.data)
        t.received += c.data.size
        if (t.received == t.offer.totalSize) {
            transfers.remove(c.contentId)
            t.data.close()
            log("  saved ${t.file.path} (${t.received} bytes)")
            result(c.contentId, ControlPayloads.RESULT_OK)
        }
    }

    private fun result(id: Int, code: Int) {
        send(LinkProtocol.TYPE_CONTENT_RESULT, ControlPayloads.encodeIdCode(id, code))
        log("  -> result #$id code $code")
    }

    // ── Screen view ──────────────────────────────────────────────────────────

    /**
     * Its own screen, the annotation board's current slide, as H.264 from JCodec's encoder: the
     * config (SPS and PPS of the first key frame), then frames at 10 fps; a key frame every 10 or
     * when asked.
     */
    private fun screenLoop() {
        val w = 640; val h = 360
        val encoder = H264Encoder.createH264Encoder().apply { keyInterval = 10 }
        val toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J)
        val screen = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val rgb = Picture.create(w, h, ColorSpace.RGB)
        val yuv = Picture.create(w, h, ColorSpace.YUV420J)
        var n = 0
        while (open) {
            screen.createGraphics().apply { drawImage(receiver.board.slide(), 0, 0, w, h, null); dispose() }
            val bytes = rgb.getPlaneData(0)
            screen.getRGB(0, 0, w, h, null, 0, w).forEachIndexed { i, p ->
                bytes[i * 3] = ((p shr 16 and 0xFF) - 128).toByte()
                bytes[i * 3 + 1] = ((p shr 8 and 0xFF) - 128).toByte()
                bytes[i * 3 + 2] = ((p and 0xFF) - 128).toByte()
            }
            toYuv.transform(rgb, yuv)
            val out = ByteBuffer.allocate(w * h * 3)
            val data = if (keyFrameWanted) encoder.encodeIDRFrame(yuv, out) else encoder.encodeFrame(yuv, out).data
            keyFrameWanted = false
            val frame = ByteArray(data.remaining()).also { data.get(it) }
            val nals = H264Utils.splitFrame(ByteBuffer.wrap(frame)).associateBy { it.get(it.position()).toInt() and 0x1F }
            if (n == 0) {
                fun annexB(nal: ByteBuffer) = byteArrayOf(0, 0, 0, 1) + ByteArray(nal.remaining()).also { nal.duplicate().get(it) }
                send(LinkProtocol.TYPE_VIDEO_CONFIG, VideoConfig(w, h, annexB(nals.getValue(7)), annexB(nals.getValue(8))).encode())
                log("  -> screen video config ${w}x$h")
            }
            val key = 5 in nals
            send(LinkProtocol.TYPE_VIDEO_FRAME, frame, if (key) LinkProtocol.FLAG_KEY_FRAME else 0, n * 100_000L)
            n++
            Thread.sleep(100)
        }
    }

    // ── Output ───────────────────────────────────────────────────────────────

    fun send(type: Int, payload: ByteArray, flags: Int = 0, ptsUs: Long = 0) {
        if (!open) return
        val header = LinkHeader(LinkProtocol.VERSION, type, flags, 0, sequence.getAndIncrement(), ptsUs, payload.size)
        try {
            synchronized(output) {
                output.write(header.encode())
                output.write(payload)
                output.flush()
            }
        } catch (e: Exception) {
            open = false
            runCatching { pipe.close() }
        }
    }

    fun log(line: String) = receiver.log("[$label] $line")

    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02x".format(it) }

    private companion object {
        /** Video above this many bit/s gets a stream hint. */
        val BUDGET: Long = System.getProperty("luminalink.receiver.maxBitrate", "6000000").toLong()
        val MIRROR_LIMIT: Int get() = System.getProperty("luminalink.receiver.mirrorLimit", "2").toInt()
        val MAX_BYTES: Long = System.getProperty("luminalink.receiver.maxBytes", (512L shl 20).toString()).toLong()
        val MODES = mapOf(1 to "mirror", 2 to "content", 3 to "remote", 4 to "screen view")
        val ACTIONS = mapOf(1 to "FULLSCREEN_ME", 2 to "EXIT_FULLSCREEN", 3 to "OPEN_SCREENCAST")
        val STATES = mapOf(1 to "down", 2 to "hold", 0 to "up")
        val BUTTONS = mapOf(1 to "left", 2 to "right")
        val LASER = mapOf(0 to "hide", 1 to "move", 2 to "center")
        val TOUCHES = mapOf(1 to "down", 2 to "move", 3 to "up", 4 to "cancel")
        val KEYS = mapOf(
            (1 to 1) to "UP", (1 to 2) to "DOWN", (1 to 3) to "LEFT", (1 to 4) to "RIGHT", (1 to 5) to "OK",
            (1 to 6) to "BACK", (1 to 7) to "HOME", (1 to 8) to "MENU", (1 to 9) to "SETTINGS", (1 to 10) to "APPS",
            (1 to 11) to "VOICE", (2 to 1) to "VOLUME_UP", (2 to 2) to "VOLUME_DOWN", (2 to 3) to "MUTE",
            (3 to 1) to "PLAY_PAUSE", (3 to 2) to "REWIND", (3 to 3) to "FORWARD", (4 to 1) to "POWER",
            (5 to 1) to "APP_YOUTUBE", (5 to 2) to "APP_NETFLIX", (5 to 3) to "APP_PRIME", (5 to 4) to "APP_DISNEY",
            (6 to 1) to "ENTER", (6 to 2) to "DELETE", (6 to 3) to "SPACE", (16 to 1) to "PAGE_PREV", (16 to 2) to "PAGE_NEXT",
        )
    }
}
