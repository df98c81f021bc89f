/*
 * Adapts an input stream, output stream and closeable that are already open into a Transport, so
 * open() only wraps them in a Connection.
 */
package com.renretor.link.net

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** 内部实现:直接包装一条已建立的字节流。 */
internal class StreamTransport(
    override val description: String,
    private val input: InputStream,
    private val output: OutputStream,
    private val closeable: Closeable,
) : Transport {
    override fun open(): Connection = Connection(input, output, closeable)
}
