/*
 * Streams encoded video and audio to one receiver over a pluggable transport and handles the
 * receiver's control messages. connect() does a blocking handshake on the caller's thread, then
 * starts three threads: a writer that drains the bounded send queue, a reader that reacts to
 * receiver messages, and a heartbeat that enqueues PINGs. All frames, both direct and queued,
 * reach the stream through writeFrame, which serializes header and payload under outputLock. The
 * running flag gates every loop and offer, and shutdown() clears it exactly once, tears everything
 * down and optionally reports the cause.
 */
package com.renretor.link.net

import android.os.SystemClock
import android.util.Log
import com.renretor.link.protocol.AudioConfig
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkHeader
import com.renretor.link.protocol.LinkProtocol
import com.renretor.link.protocol.StreamHint
import com.renretor.link.protocol.VideoConfig
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onKeyFrameRequested and onStreamHint run on the reader thread. onDisconnected runs on whichever
 * thread first hits a failure, which can be the caller of connect().
 */
class LinkClient private constructor(
    private val transport: Transport,
    private val onKeyFrameRequested: () -> Unit,
    private val onDisconnected: (Throwable?) -> Unit,
    private val onStreamHint: (StreamHint) -> Unit,
) {
    /**
     * Socket-based form: the receiver endpoint is wrapped in a SocketTransport.
     */
    constructor(
        receiver: LinkReceiver,
        onKeyFrameRequested: () -> Unit,
        onDisconnected: (Throwable?) -> Unit,
        onStreamHint: (StreamHint) -> Unit = {},
    ) : this(SocketTransport(receiver), onKeyFrameRequested, onDisconnected, onStreamHint)

    /**
     * One queued frame; its fields are passed unchanged to writeFrame by the writer thread.
     */
    private data class Outbound(
        val type: Int,
        val flags: Int,
        val ptsUs: Long,
        val payload: ByteArray,
    )

    private val running = AtomicBoolean(false)
    /**
     * Every written frame takes the next value, including HELLO, START and STOP, so HELLO goes out
     * as 1 and START as 2.
     */
    private val sequence = AtomicInteger(1)
    /**
     * Shared by video, audio, PING and PONG frames, not only video.
     */
    private val queue = ArrayBlockingQueue<Outbound>(VIDEO_QUEUE_CAPACITY)
    /**
     * Low 31 bits of the clock, so the id is non-negative; it stays fixed for the lifetime of this
     * instance.
     */
    private val streamId = (System.nanoTime() and 0x7fff_ffff).toInt()

    /**
     * Volatile because shutdown() nulls these from any thread while the writer and close() read
     * them.
     */
    @Volatile private var connection: Connection? = null
    @Volatile private var output: DataOutputStream? = null
    private val outputLock = Any()
    private var writer: Thread? = null
    private var reader: Thread? = null
    private var heartbeat: Thread? = null

    // 对端在 HELLO_ACK 中声明的能力位;无 payload 或解码失败时为 0。
    @Volatile var receiverCapabilities: Long = 0L
        private set

    companion object {
        private const val TAG = "LuminaLink-Client"
        private const val VIDEO_QUEUE_CAPACITY = 120
        private const val HEARTBEAT_INTERVAL_MS = 2_000L
        // 发送端在 HELLO 中声明的能力位。
        private const val CAPABILITIES = HelloPayload.CAP_VIDEO_AVC or HelloPayload.CAP_AUDIO_AAC or
            HelloPayload.CAP_ORIENTATION or HelloPayload.CAP_KEYFRAME_REQUEST or HelloPayload.CAP_STREAM_HINT or
            HelloPayload.CAP_TRANSPORT_TCP or HelloPayload.CAP_TRANSPORT_USB_AOA

        /**
         * Builds a client over already-open accessory streams instead of opening a socket.
         */
        fun forUsbAccessory(
            input: InputStream,
            output: OutputStream,
            closeable: Closeable,
            onKeyFrameRequested: () -> Unit,
            onDisconnected: (Throwable?) -> Unit,
            onStreamHint: (StreamHint) -> Unit = {},
        ): LinkClient =
            LinkClient(StreamTransport("USB accessory", input, output, closeable), onKeyFrameRequested, onDisconnected, onStreamHint)
    }

    fun connect() {
        // A second call while running throws. After shutdown() clears the flag, connect may be
        // called again.
        check(running.compareAndSet(false, true)) { "already connected" }
        try {
            val opened = transport.open()
            connection = opened
            val input = DataInputStream(opened.input)
            output = DataOutputStream(opened.output)

            // Handshake: HELLO -> HELLO_ACK, then START -> START_ACK.
            writeFrame(LinkProtocol.TYPE_HELLO, 0, 0, helloPayload())
            receiverCapabilities = expectHelloAck(input)
            writeFrame(LinkProtocol.TYPE_START, 0, 0, ByteArray(0))
            expect(input, LinkProtocol.TYPE_START_ACK)
            opened.onHandshakeComplete()

            writer = Thread({ writeLoop() }, "luminalink-writer").also { it.start() }
            reader = Thread({ readLoop(input) }, "luminalink-reader").also { it.start() }
            heartbeat = Thread({ heartbeatLoop() }, "luminalink-heartbeat").also { it.start() }
            Log.i(TAG, "session connected ${transport.description} stream=$streamId")
        } catch (error: Throwable) {
            shutdown(error, notify = true)
            throw error
        }
    }

    fun sendVideoConfig(config: VideoConfig) {
        offer(Outbound(LinkProtocol.TYPE_VIDEO_CONFIG, LinkProtocol.FLAG_CODEC_CONFIG, 0, config.encode()), priority = true)
    }

    fun sendVideoFrame(payload: ByteArray, ptsUs: Long, keyFrame: Boolean) {
        offer(Outbound(LinkProtocol.TYPE_VIDEO_FRAME, if (keyFrame) LinkProtocol.FLAG_KEY_FRAME else 0, ptsUs, payload), priority = keyFrame)
    }

    fun sendAudioConfig(config: AudioConfig) {
        offer(Outbound(LinkProtocol.TYPE_AUDIO_CONFIG, LinkProtocol.FLAG_CODEC_CONFIG, 0, config.encode()), priority = true)
    }

    fun sendAudioFrame(payload: ByteArray, ptsUs: Long) {
        offer(Outbound(LinkProtocol.TYPE_AUDIO_FRAME, 0, ptsUs, payload), priority = false)
    }

    fun close() {
        if (!running.get()) return
        try {
            // STOP bypasses the queue, so it can go out before frames that are still queued, and
            // those are then discarded by shutdown.
            writeFrame(LinkProtocol.TYPE_STOP, 0, 0, ByteArray(0))
        } catch (_: Exception) {
            // Best-effort shutdown.
        }
        shutdown(error = null, notify = false)
    }

    /**
     * Non-priority frames are dropped silently when the queue is full. For example, with 120
     * frames pending, a key frame or config frame clears all 120 and is then the only entry.
     */
    private fun offer(frame: Outbound, priority: Boolean) {
        if (!running.get()) return
        if (queue.offer(frame)) return
        if (!priority) return
        queue.clear()
        queue.offer(frame)
        Log.w(TAG, "video queue overflow; retained priority frame type=${frame.type}")
    }

    private fun writeLoop() {
        try {
            while (running.get()) {
                // Blocks until a frame arrives; the interrupt from shutdown ends the wait.
                val frame = queue.take()
                writeFrame(frame.type, frame.flags, frame.ptsUs, frame.payload)
            }
        } catch (_: InterruptedException) {
            // Normal shutdown.
        } catch (error: Throwable) {
            shutdown(error, notify = true)
        }
    }

    /**
     * Runs until a read fails or the receiver sends STOP or ERROR. Each ends via an exception that
     * triggers shutdown, unless shutdown already ran.
     */
    private fun readLoop(input: DataInputStream) {
        val headerBytes = ByteArray(LinkProtocol.HEADER_SIZE)
        try {
            while (running.get()) {
                input.readFully(headerBytes)
                val header = LinkHeader.decode(headerBytes)
                // The payload is always consumed, even for types that ignore it, so the next
                // header read stays aligned.
                val payload = readPayload(input, header.payloadLength)
                when (header.type) {
                    LinkProtocol.TYPE_REQUEST_KEYFRAME -> {
                        Log.i(TAG, "receiver requested key frame")
                        onKeyFrameRequested()
                    }
                    LinkProtocol.TYPE_STOP -> throw IllegalStateException("receiver ended session type=${header.type}")
                    LinkProtocol.TYPE_PONG -> Unit
                    LinkProtocol.TYPE_STREAM_HINT -> {
                        // 解码失败不是致命错误,记一笔、跳过。
                        try {
                            val hint = StreamHint.decode(payload)
                            Log.i(TAG, "receiver stream hint $hint")
                            onStreamHint(hint)
                        } catch (error: IllegalArgumentException) {
                            Log.w(TAG, "bad stream hint: ${error.message}")
                        }
                    }
                    // Replies through the queue, stamped with local elapsed time; the PONG is
                    // dropped if the queue is full.
                    LinkProtocol.TYPE_PING -> offer(Outbound(LinkProtocol.TYPE_PONG, 0, elapsedUs(), ByteArray(0)), priority = false)
                    LinkProtocol.TYPE_ERROR -> {
                        val decoded = ControlPayloads.decodeError(payload)
                        // The decoded pair is cast to an error code and a message.
                        throw ReceiverErrorException(decoded[0] as Int, decoded[1] as String)
                    }
                }
            }
        } catch (error: Throwable) {
            if (running.get()) shutdown(error, notify = true)
        }
    }

    /**
     * PINGs are non-priority, so they are dropped on a full queue; incoming PONGs are ignored, so
     * no timeout depends on them.
     */
    private fun heartbeatLoop() {
        try {
            while (running.get()) {
                Thread.sleep(HEARTBEAT_INTERVAL_MS)
                offer(Outbound(LinkProtocol.TYPE_PING, 0, elapsedUs(), ByteArray(0)), priority = false)
            }
        } catch (_: InterruptedException) {
            // Normal shutdown.
        }
    }

    /**
     * Reads the whole frame before checking its type. An empty or undecodable payload yields
     * capabilities 0 rather than a failure.
     */
    private fun expectHelloAck(input: DataInputStream): Long {
        val bytes = ByteArray(LinkProtocol.HEADER_SIZE)
        input.readFully(bytes)
        val header = LinkHeader.decode(bytes)
        val payload = readPayload(input, header.payloadLength)
        check(header.type == LinkProtocol.TYPE_HELLO_ACK) {
            "expected HELLO_ACK, received=${header.type}"
        }
        if (payload.isEmpty()) return 0L
        return try {
            HelloPayload.decode(payload).capabilities
        } catch (_: Exception) {
            0L
        }
    }

    private fun expect(input: DataInputStream, expectedType: Int) {
        val bytes = ByteArray(LinkProtocol.HEADER_SIZE)
        input.readFully(bytes)
        val header = LinkHeader.decode(bytes)
        readPayload(input, header.payloadLength)
        check(header.type == expectedType) {
            "expected type=$expectedType, received=${header.type}"
        }
    }

    /**
     * Negative lengths throw IllegalArgumentException. Up to 64 KiB is read in one call; larger
     * payloads are read in chunks, e.g. 150000 bytes as 65536, 65536 and 18928.
     */
    private fun readPayload(input: DataInputStream, length: Int): ByteArray {
        require(length >= 0) { "invalid payload length=$length" }
        val chunkSize = 64 * 1024
        if (length <= chunkSize) {
            val bytes = ByteArray(length)
            if (length > 0) input.readFully(bytes)
            return bytes
        }
        val buffer = ByteArrayOutputStream(chunkSize)
        val chunk = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val count = minOf(remaining, chunk.size)
            input.readFully(chunk, 0, count)
            buffer.write(chunk, 0, count)
            remaining -= count
        }
        return buffer.toByteArray()
    }

    /**
     * HELLO 扩展 payload;构造失败时退回空 payload。
     */
    private fun helloPayload(): ByteArray = try {
        // The !! turns a null encode result into an exception, so it falls back like any other
        // failure.
        HelloPayload(CAPABILITIES, HelloPayload.PLATFORM_ANDROID, LinkIdentity.deviceId, LinkIdentity.displayName).encode()!!
    } catch (error: Throwable) {
        Log.w(TAG, "HELLO 扩展构造失败,退回空 payload", error)
        ByteArray(0)
    }

    private fun writeFrame(type: Int, flags: Int, ptsUs: Long, payload: ByteArray) {
        // Throws once shutdown has cleared the stream, which ends the writer loop or a late
        // close().
        val stream = output ?: throw IllegalStateException("not connected")
        val header = LinkHeader(
            LinkProtocol.VERSION,
            type,
            flags,
            streamId,
            sequence.getAndIncrement(),
            ptsUs.coerceAtLeast(0),
            payload.size,
        )
        synchronized(outputLock) {
            stream.write(header.encode())
            stream.write(payload)
            stream.flush()
        }
    }

    private fun shutdown(error: Throwable?, notify: Boolean) {
        // Only the first caller proceeds; later or concurrent calls return at once, so
        // onDisconnected fires at most once per session.
        if (!running.compareAndSet(true, false)) return
        queue.clear()
        try {
            connection?.close()
        } catch (_: Exception) {
            // Resources may be half-closed during failure handling.
        }
        connection = null
        output = null
        writer?.interrupt()
        reader?.interrupt()
        heartbeat?.interrupt()
        writer = null
        reader = null
        heartbeat = null
        if (notify) onDisconnected(error)
    }

    /**
     * Monotonic time since boot in microseconds, e.g. 5_000_000_000 ns gives 5_000_000 µs.
     */
    private fun elapsedUs(): Long =
        SystemClock.elapsedRealtimeNanos() / 1_000L
}
