/*
 * Round-trips a LinkReceiver through Intent extras under fixed keys, so one component can store it
 * with put and another can rebuild it with get.
 */
package com.renretor.link.control

import android.content.Intent
import com.renretor.link.net.LinkReceiver

/** Packs a [LinkReceiver] into intent extras and reads it back. */
object ReceiverExtras {
    private const val NAME = "lc.receiver.name"
    private const val HOST = "lc.receiver.host"
    private const val PORT = "lc.receiver.port"
    private const val TLS_PORT = "lc.receiver.tls_port"
    private const val FP = "lc.receiver.fp"
    private const val USB = "lc.receiver.usb"

    fun put(intent: Intent, receiver: LinkReceiver): Intent = intent
        .putExtra(NAME, receiver.name).putExtra(HOST, receiver.host)
        .putExtra(PORT, receiver.port).putExtra(TLS_PORT, receiver.tlsPort)
        .putExtra(FP, receiver.fingerprint).putExtra(USB, receiver.usb)

    fun get(intent: Intent): LinkReceiver? {
        // A missing host means no receiver at all. The other fields fall back instead: name to the
        // host, both ports to 0, usb to false, and fingerprint stays null.
        val host = intent.getStringExtra(HOST) ?: return null
        return LinkReceiver(
            name = intent.getStringExtra(NAME) ?: host, host = host,
            port = intent.getIntExtra(PORT, 0), tlsPort = intent.getIntExtra(TLS_PORT, 0),
            fingerprint = intent.getStringExtra(FP),
            usb = intent.getBooleanExtra(USB, false),
        )
    }
}
