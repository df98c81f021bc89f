package com.renretor.link.control

import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import java.util.concurrent.ExecutorService

/**
 * Sends typed control messages through the current session on [io].
 */
class RemoteSender(
    private val io: ExecutorService,
    private val session: () -> LinkSession?,
) {
    fun key(category: Int, action: Int, state: Int) =
        post(70, ControlPayloads.encodeKey(category, action, state))

    fun mouse(bytes: ByteArray) =
        post(70, ControlPayloads.encodeRemote(2, bytes))

    fun text(text: String) = post(72, ControlPayloads.encodeText(text))

    fun raw(type: Int, payload: ByteArray) = post(type, payload)

    private fun post(type: Int, payload: ByteArray) {
        val current = session() ?: return
        if (io.isShutdown) return
        io.execute { current.trySend(type, payload) }
    }
}
