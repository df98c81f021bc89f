package com.renretor.link.net

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/**
 * Five seconds, held as an Int number of milliseconds.
 */
internal const val HANDSHAKE_TIMEOUT_MS = 5_000

/** Wi-Fi / 局域网通道:TLS/TCP 传输。 */
internal class SocketTransport(private val receiver: LinkReceiver) : Transport {

    /**
     * Shown as host plus plain port, even when open() ends up using the TLS port.
     */
    override val description: String = "${receiver.host}:${receiver.port}"

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    override fun open(): Connection {
        // 有证书指纹且有 TLS 端口 → 走 TLS;否则走明文 TCP。
        val fp = receiver.fingerprint
        // TLS needs both a non-blank fingerprint and a positive TLS port; if either is missing,
        // this falls back to plain TCP on receiver.port.
        val useTls = !fp.isNullOrBlank() && receiver.tlsPort > 0
        val port = if (useTls) receiver.tlsPort else receiver.port
        Log.i("LuminaLink-Client", "open useTls=$useTls tlsPort=${receiver.tlsPort} " +
                "fp=${fp?.take(8)} → port=$port")
        val raw = Socket().apply {
            tcpNoDelay = true
            // This read timeout also bounds the TLS upgrade. The lambda given to Connection sets
            // it back to 0, which means no read timeout.
            soTimeout = HANDSHAKE_TIMEOUT_MS
            connect(InetSocketAddress(receiver.host, port), HANDSHAKE_TIMEOUT_MS)
        }
        // fp is non-null here because useTls already required it.
        val socket: Socket = if (useTls) LinkTlsClient.upgrade(raw, receiver.host, port, fp!!) else raw
        return Connection(socket.getInputStream(), socket.getOutputStream(), socket) {
            socket.soTimeout = 0
        }
    }
}
