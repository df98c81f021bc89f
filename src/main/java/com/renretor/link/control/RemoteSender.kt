/*
 * Wraps control payloads in their message types and hands each send to the io executor, so callers
 * never write to the link on their own thread.
 */
package com.renretor.link.control

import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import java.util.concurrent.ExecutorService

/**
 * Sends typed control messages through the current session on [io].
 */
class RemoteSender(
    private val io: ExecutorService,
    private val session: () -> LinkSession?,
) {
    fun key(category: Int, action: Int, state: Int) =
        post(LinkProtocol.TYPE_REMOTE_PACKET, ControlPayloads.encodeKey(category, action, state))

    fun mouse(bytes: ByteArray) =
        post(LinkProtocol.TYPE_REMOTE_PACKET, ControlPayloads.encodeRemote(ControlPayloads.REMOTE_KIND_MOUSE, bytes))

    fun text(text: String) = post(LinkProtocol.TYPE_TEXT, ControlPayloads.encodeText(text))

    fun raw(type: Int, payload: ByteArray) = post(type, payload)

    private fun post(type: Int, payload: ByteArray) {
        // The session is read when a message is posted. Without one, or after the executor is shut
        // down, the message is dropped silently.
        val current = session() ?: return
        if (io.isShutdown) return
        // The task keeps the session it captured, so a later session change doesn't redirect it.
        io.execute { current.trySend(type, payload) }
    }
}
