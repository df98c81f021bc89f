/*
 * One receiver endpoint; LinkClient's public constructor hands it to SocketTransport.
 */
package com.renretor.link.net

data class LinkReceiver(
    val name: String,
    val host: String,
    val port: Int,
    val tlsPort: Int = 0,
    val fingerprint: String? = null,
    val usb: Boolean = false,
)
