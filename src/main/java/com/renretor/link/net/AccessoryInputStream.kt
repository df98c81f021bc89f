/*
 * Callers that check available() before reading never see pending data here, while read calls and
 * close go straight to the wrapped stream.
 */
package com.renretor.link.net

import java.io.InputStream

/**
 * 给原始 InputStream 套一层:读写与关闭直接转发,覆写 available() 始终返回 0。
 */
internal class AccessoryInputStream(private val raw: InputStream) : InputStream() {
    override fun read(): Int = raw.read()
    override fun read(b: ByteArray, off: Int, len: Int): Int = raw.read(b, off, len)
    override fun close() = raw.close()
    override fun available(): Int = 0
}
