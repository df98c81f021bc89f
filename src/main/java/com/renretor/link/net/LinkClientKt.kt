@file:JvmName("LinkClientKt")

package com.renretor.link.net

/**
 * Five seconds, held as an Int number of milliseconds.
 */
private const val HANDSHAKE_TIMEOUT_MS = 5_000
