/*
 * Bundles a ready input and output stream with the resource that close() releases, and an optional
 * callback that onHandshakeComplete() runs.
 */
package com.renretor.link.net

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * 一条已就绪的双向传输。close() 负责释放底层资源。
 */
class Connection(
    val input: InputStream,
    val output: OutputStream,
    private val closeable: Closeable,
    private val handshakeComplete: () -> Unit = {}
) : Closeable {
    fun onHandshakeComplete() {
        handshakeComplete()
    }

    override fun close() {
        closeable.close()
    }
}
