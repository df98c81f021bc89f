/*
 * Finds receivers on the local network by broadcasting one discover query with a random nonce,
 * then collecting offer replies that carry the same nonce until the timeout. Replies are keyed by
 * host and session port. A repeated offer replaces the earlier entry but keeps its place in
 * insertion order.
 */
package com.renretor.link.net

import com.renretor.link.protocol.DiscoveryPacket
import com.renretor.link.protocol.LinkProtocol
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom

class DiscoveryClient {
    @Throws(IOException::class)
    fun discover(timeoutMs: Int = 2_500): List<LinkReceiver> {
        val nonce = SecureRandom().nextLong()
        val query = DiscoveryPacket(DiscoveryPacket.KIND_DISCOVER, nonce, 0, DiscoveryPacket.EXT_REQUEST).encode()
        val found = linkedMapOf<String, LinkReceiver>()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // Each receive waits at most 250 ms, so the loop rechecks the deadline regularly; the
            // total time can exceed timeoutMs by up to one slice.
            socket.soTimeout = RECEIVE_SLICE_MS
            // The destination can be overridden through the system property and defaults to the
            // limited broadcast address.
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(System.getProperty("luminalink.discovery.address", "255.255.255.255")), LinkProtocol.DISCOVERY_PORT))
            val deadline = System.currentTimeMillis() + timeoutMs
            val buffer = ByteArray(MAX_PACKET_SIZE)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val packet = DatagramPacket(buffer, MAX_PACKET_SIZE)
                    socket.receive(packet)
                    // Offers longer than 512 bytes arrive truncated. Packets whose decoding throws
                    // IllegalArgumentException are skipped by the catch below.
                    val response = DiscoveryPacket.decode(packet.data, packet.length)
                    // 只收本次查询 nonce 对应的应答包
                    if (response.kind == DiscoveryPacket.KIND_OFFER && response.nonce == nonce) {
                        val host = packet.address.hostAddress ?: continue
                        val key = "$host:${response.sessionPort}"
                        found[key] = LinkReceiver(
                            name = response.deviceName,
                            host = host,
                            port = response.sessionPort,
                            fingerprint = response.fingerprint
                        )
                    }
                } catch (_: SocketTimeoutException) {
                } catch (_: IllegalArgumentException) {
                }
            }
        }
        return found.values.toList()
    }

    companion object {
        private const val RECEIVE_SLICE_MS = 250
        private const val MAX_PACKET_SIZE = 512
    }
}
