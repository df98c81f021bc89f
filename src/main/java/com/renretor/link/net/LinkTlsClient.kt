package com.renretor.link.net

import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * TLS to a receiver, pinned to its certificate fingerprint instead of a CA chain.
 *
 * A fingerprint is the SHA-256 of the receiver's leaf certificate (DER), as 64 lowercase hex
 * digits: the form discovery OFFERs, `luminalink:` links (`fp=`), wired hints and
 * [KnownReceivers] carry. Colons and case are ignored when comparing.
 */
object LinkTlsClient {

    /** Upgrades a connected [socket] to TLS that accepts only the certificate with [fingerprint]. */
    @Throws(java.io.IOException::class)
    fun upgrade(socket: Socket, host: String, port: Int, fingerprint: String): SSLSocket {
        val pinned = PinningTrustManager(normalize(fingerprint))
        val tls = context(pinned).socketFactory.createSocket(socket, host, port, true) as SSLSocket
        try {
            tls.startHandshake()
        } catch (e: java.io.IOException) {
            runCatching { tls.close() }
            // The trust manager's refusal reaches us wrapped; the mismatch itself is what callers
            // act on.
            throw pinned.mismatch ?: e
        }
        return tls
    }

    /** Reads a receiver's certificate fingerprint without trusting it (trust on first use). */
    @Throws(java.io.IOException::class)
    fun fetchFingerprint(host: String, port: Int, timeoutMs: Int = 2_500): String {
        val seen = PinningTrustManager(null)
        Socket().use { raw ->
            raw.soTimeout = timeoutMs
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            (context(seen).socketFactory.createSocket(raw, host, port, true) as SSLSocket).use { it.startHandshake() }
        }
        return seen.presented ?: throw java.io.IOException("no certificate from $host:$port")
    }

    fun fingerprint(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

    private fun normalize(fp: String): String = fp.replace(":", "").trim().lowercase()

    private fun context(trust: X509TrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), SecureRandom()) }

    /** With [expected] null it accepts any certificate and only records it. */
    private class PinningTrustManager(private val expected: String?) : X509TrustManager {
        @Volatile var presented: String? = null
        @Volatile var mismatch: FingerprintMismatchException? = null

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
            val actual = fingerprint(leaf)
            presented = actual
            if (expected != null && actual != expected) {
                mismatch = FingerprintMismatchException(expected, actual)
                throw CertificateException("certificate fingerprint mismatch")
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("client certificates are not taken")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
