/*
 * STAND-IN for the projector receiver, a device that can't be had here. It is not the
 * receiver's software: it answers the app's protocol for real on this machine and prints every
 * message it gets, so each job of the app can run against it. See README ("Stand-ins").
 */
package com.renretor.link.stub

import com.renretor.link.net.LinkTlsClient
import com.renretor.link.protocol.DiscoveryPacket
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Listens on [address] only: UDP discovery on 48200, sessions on 48210 (plain), 48211 and 48212
 * (TLS with a self-signed certificate it makes at start). Files it receives, and the PDFs it
 * exports, go to [outDir].
 */
class StandInReceiver(
    val address: String,
    val outDir: File,
    val name: String = "Stand-in Receiver",
    private val log: (String) -> Unit = { println("receiver> $it") },
) {
    val deviceId: String = UUID.randomUUID().toString()
    lateinit var fingerprint: String
        private set
    /** Slides that annotation sessions draw on, shared by every session like one screen. */
    val board = AnnotationBoard()
    /** Mirror casts on its split screen now. */
    val mirrors = java.util.concurrent.atomic.AtomicInteger()
    private val closeables = Collections.synchronizedList(ArrayList<Closeable>())
    @Volatile private var running = false

    fun start() {
        outDir.mkdirs()
        val tls = tlsContext()
        running = true
        val bind = InetAddress.getByName(address)
        val udp = DatagramSocket(InetSocketAddress(bind, LinkProtocol.DISCOVERY_PORT)).also { closeables += it }
        thread("discovery") { discoveryLoop(udp) }
        listen(ServerSocket(LinkProtocol.SESSION_PORT, 16, bind), "plain")
        listen(tls.serverSocketFactory.createServerSocket(48211, 16, bind), "tls")
        listen(tls.serverSocketFactory.createServerSocket(LinkProtocol.CONTROL_TLS_PORT, 16, bind), "control-tls")
        log("\"$name\" on $address: discovery ${LinkProtocol.DISCOVERY_PORT}, sessions 48210 / 48211 / 48212, fingerprint $fingerprint")
    }

    fun stop() {
        running = false
        synchronized(closeables) { closeables.forEach { runCatching { it.close() } }; closeables.clear() }
        log("stopped")
    }

    /**
     * The far end of a USB cable: a connected socket on this machine whose other end it serves,
     * multiplexed with LMUX when [mux] (a session per channel the phone opens), else as one plain
     * session. The caller hands its end to the phone as the accessory's file.
     */
    fun cable(mux: Boolean): java.nio.channels.SocketChannel {
        val server = java.nio.channels.ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getByName(address), 0))
        val phoneEnd = java.nio.channels.SocketChannel.open(server.localAddress)
        val ours = server.accept().socket().also { closeables += it }
        server.close()
        thread("usb") {
            val input = ours.getInputStream()
            val output = ours.getOutputStream()
            if (!mux) return@thread ReceiverSession(this, "usb", input, output, ours).run()
            try {
                val link = com.renretor.link.protocol.LmuxEndpoint.listen(input, output, ours, 5_000) { log("[usb] $it") }
                closeables += link
                var n = 0
                while (running) {
                    val channel = link.accept()
                    val label = "usb channel ${channel.id()} kind ${channel.kind()}"
                    n++
                    thread("usb-$n") { ReceiverSession(this, label, channel.inputStream, channel.outputStream, channel).run() }
                }
            } catch (e: Exception) {
                log("[usb] cable ended: ${e.message}")
            }
        }
        return phoneEnd
    }

    /** Hands [closeable] to [stop]. */
    fun track(closeable: Closeable) { closeables += closeable }

    val capabilities: Long = HelloPayload.CAP_VIDEO_AVC or HelloPayload.CAP_AUDIO_AAC or HelloPayload.CAP_ORIENTATION or
        HelloPayload.CAP_KEYFRAME_REQUEST or HelloPayload.CAP_CONTENT_IMAGE or HelloPayload.CAP_CONTENT_DOCUMENT or
        HelloPayload.CAP_ANNOTATION or HelloPayload.CAP_REMOTE_INPUT or HelloPayload.CAP_SCREEN_VIEW or
        HelloPayload.CAP_TEXT_INPUT or HelloPayload.CAP_STREAM_HINT or HelloPayload.CAP_SPLIT_SCREEN or
        HelloPayload.CAP_TRANSPORT_TCP or HelloPayload.CAP_TRANSPORT_USB_AOA

    fun log(line: String) = log.invoke(line)

    private fun discoveryLoop(udp: DatagramSocket) {
        val buffer = ByteArray(512)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
                val query = DiscoveryPacket.decode(packet.data, packet.length)
                log("discovery from ${packet.socketAddress}: kind=${query.kind} nonce=${query.nonce} name=\"${query.deviceName}\"")
                if (query.kind != DiscoveryPacket.KIND_DISCOVER) continue
                val offer = DiscoveryPacket(
                    DiscoveryPacket.KIND_OFFER, query.nonce, LinkProtocol.SESSION_PORT, name,
                    fingerprint.takeIf { query.wantsExtensions() },
                ).encode()
                udp.send(DatagramPacket(offer, offer.size, packet.socketAddress))
                log("  offer sent: session port ${LinkProtocol.SESSION_PORT}${if (query.wantsExtensions()) ", fingerprint" else ""}")
            } catch (e: IllegalArgumentException) {
                log("discovery: bad packet (${e.message})")
            } catch (e: Exception) {
                if (running) log("discovery stopped: ${e.message}")
                return
            }
        }
    }

    private fun listen(server: ServerSocket, label: String) {
        closeables += server
        thread("accept-$label") {
            while (running) {
                val socket: Socket = try { server.accept() } catch (e: Exception) { if (running) log("$label: accept failed: $e"); return@thread }
                closeables += socket
                thread("session-$label") {
                    ReceiverSession(this, "$label ${socket.remoteSocketAddress}", socket.getInputStream(), socket.getOutputStream(), socket).run()
                }
            }
        }
    }

    /**
     * Its self-signed certificate from the JDK's keytool, made at its first start and kept in
     * [outDir] (receiver-identity.p12) as a device keeps its identity; the SHA-256 of the
     * certificate is the fingerprint.
     */
    private fun tlsContext(): SSLContext {
        val store = File(outDir, "receiver-identity.p12")
        val password = "stand-in-receiver"
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "receiver", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$name", "-validity", "3650", "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password.toCharArray()) } }
        fingerprint = LinkTlsClient.fingerprint(keys.getCertificate("receiver") as X509Certificate)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, "stand-in-$name").apply { isDaemon = true; start() }

    companion object {
        /** Runs the stand-in alone: -Dluminalink.receiver.address (127.0.0.1), -Dluminalink.receiver.out (receiver-out). */
        @JvmStatic
        fun main(args: Array<String>) {
            val receiver = StandInReceiver(
                System.getProperty("luminalink.receiver.address", "127.0.0.1"),
                File(System.getProperty("luminalink.receiver.out", "receiver-out")),
            )
            receiver.start()
            Runtime.getRuntime().addShutdownHook(Thread { receiver.stop() })
            Thread.currentThread().join()
        }
    }
}
