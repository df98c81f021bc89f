package com.renretor.link.net

import android.util.Log
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkFrame
import com.renretor.link.protocol.LinkHeader
import com.renretor.link.protocol.LinkProtocol
import com.renretor.link.protocol.Lmux
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A control-style session with a receiver (remote, content, screen view, fullscreen-me): TLS
 * pinned to the receiver's fingerprint on [port], or an LMUX control channel through [UsbLink]
 * for a wired target. HELLO(capabilities) -> HELLO_ACK -> START(mode) -> START_ACK, then a
 * reader hands every frame but PING, STOP and ERROR to [onFrame].
 */
class LinkSession(
    private val receiver: LinkReceiver,
    private val port: Int,
    private val mode: Int,
    private val capabilities: Long,
    private val onFrame: (LinkHeader, ByteArray) -> Unit,
    private val onDisconnected: (Throwable?) -> Unit,
) {
    private val running = AtomicBoolean(false)
    private val sequence = AtomicInteger(1)
    private val writeLock = Any()
    @Volatile private var output: OutputStream? = null
    @Volatile private var pipe: Closeable? = null
    @Volatile private var receiverCapabilities = 0L

    val isOpen: Boolean get() = running.get()

    /** True when the receiver's HELLO_ACK declared [capability]. */
    fun has(capability: Long): Boolean = receiverCapabilities and capability != 0L

    @Throws(IOException::class)
    fun connect() {
        check(running.compareAndSet(false, true)) { "already connected" }
        try {
            val (input, out) = open()
            output = out
            write(LinkProtocol.TYPE_HELLO, helloPayload(), 0, 0)
            val ack = expect(input, LinkProtocol.TYPE_HELLO_ACK)
            receiverCapabilities = if (ack.isEmpty()) 0L else HelloPayload.decode(ack).capabilities
            write(LinkProtocol.TYPE_START, ControlPayloads.encodeStart(mode), 0, 0)
            expect(input, LinkProtocol.TYPE_START_ACK)
            (pipe as? Socket)?.soTimeout = 0
            Thread({ readLoop(input) }, "luminalink-session-$mode").apply { isDaemon = true }.start()
            Log.i(TAG, "session mode=$mode up → ${receiver.host}:$port caps=$receiverCapabilities")
        } catch (e: Throwable) {
            shutdown()
            throw e
        }
    }

    /** Sends one frame; throws when the session is closed or the stream breaks. */
    @Throws(IOException::class)
    fun send(type: Int, payload: ByteArray, flags: Int = 0, streamId: Int = 0) {
        if (!running.get()) throw IOException("session closed")
        try {
            write(type, payload, flags, streamId)
        } catch (e: IOException) {
            if (shutdown()) onDisconnected(e)
            throw e
        }
    }

    /** [send] that reports failure as false instead of throwing. */
    fun trySend(type: Int, payload: ByteArray): Boolean =
        try { send(type, payload); true } catch (e: Exception) { false }

    /** Says STOP and closes; [onDisconnected] is not called for a local close. */
    fun close() {
        if (!running.get()) return
        runCatching { write(LinkProtocol.TYPE_STOP, ByteArray(0), 0, 0) }
        shutdown()
    }

    private fun open(): Pair<InputStream, OutputStream> {
        // A wired target uses the USB link while it is up, else the peer's Wi-Fi address.
        if (UsbLink.matches(receiver)) {
            if (UsbLink.isUp) {
                val channel = UsbLink.openChannel(Lmux.KIND_CONTROL, UsbLink.priorityFor(mode))
                pipe = channel
                return channel.inputStream to channel.outputStream
            }
            return openTls(UsbLink.wifiFallback(receiver) ?: throw IOException("USB link down and no Wi-Fi fallback"))
        }
        return openTls(receiver)
    }

    private fun openTls(target: LinkReceiver): Pair<InputStream, OutputStream> {
        val fingerprint = target.fingerprint?.takeIf { it.isNotBlank() } ?: throw MissingFingerprintException(target.host)
        val address = InetSocketAddress(target.host, port)
        val raw = Socket().apply {
            tcpNoDelay = true
            soTimeout = HANDSHAKE_TIMEOUT_MS
            connect(address, HANDSHAKE_TIMEOUT_MS)
        }
        pipe = raw
        val tls = try {
            LinkTlsClient.upgrade(raw, target.host, port, fingerprint)
        } catch (e: FingerprintMismatchException) {
            throw ReceiverIdentityChangedException(target.host, e)
        }
        pipe = tls
        return tls.inputStream to tls.outputStream
    }

    private fun helloPayload(): ByteArray =
        HelloPayload(capabilities, HelloPayload.PLATFORM_ANDROID, LinkIdentity.deviceId, LinkIdentity.displayName).encode()

    /** Reads the next frame; an ERROR in its place ends the handshake with the receiver's reason. */
    private fun expect(input: InputStream, type: Int): ByteArray {
        val frame = LinkFrame.readFrom(input)
        if (frame.header.type == LinkProtocol.TYPE_ERROR) throw receiverError(frame.payload)
        if (frame.header.type != type) throw IOException("expected type=$type, received=${frame.header.type}")
        return frame.payload
    }

    private fun readLoop(input: InputStream) {
        var error: Throwable? = null
        try {
            while (running.get()) {
                val frame = LinkFrame.readFrom(input)
                when (frame.header.type) {
                    LinkProtocol.TYPE_PING -> write(LinkProtocol.TYPE_PONG, ByteArray(0), 0, 0)
                    LinkProtocol.TYPE_PONG -> Unit
                    LinkProtocol.TYPE_STOP -> throw IOException("receiver ended the session")
                    LinkProtocol.TYPE_ERROR -> throw receiverError(frame.payload)
                    else -> onFrame(frame.header, frame.payload)
                }
            }
        } catch (e: Throwable) {
            error = e
        }
        // A local close has already shut down; only a session ended from the far side reports.
        if (shutdown()) onDisconnected(error)
    }

    private fun receiverError(payload: ByteArray): ReceiverErrorException {
        val decoded = ControlPayloads.decodeError(payload)
        return ReceiverErrorException(decoded[0] as Int, decoded[1] as String)
    }

    private fun write(type: Int, payload: ByteArray, flags: Int, streamId: Int) {
        val out = output ?: throw IOException("not connected")
        val header = LinkHeader(LinkProtocol.VERSION, type, flags, streamId, sequence.getAndIncrement(), 0, payload.size)
        synchronized(writeLock) {
            out.write(header.encode())
            out.write(payload)
            out.flush()
        }
    }

    /** Closes the pipe once; true for the caller that did it. */
    private fun shutdown(): Boolean {
        if (!running.compareAndSet(true, false)) return false
        runCatching { pipe?.close() }
        pipe = null
        output = null
        return true
    }

    private companion object {
        const val TAG = "LuminaLink-Session"
    }
}
