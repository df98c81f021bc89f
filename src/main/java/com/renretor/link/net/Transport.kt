/*
 * Transport implementations return a ready Connection from open() and give a description of the
 * peer they connect to.
 */
package com.renretor.link.net

import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/** 建立一条与接收端的字节通道。 */
internal interface Transport {
    val description: String

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun open(): Connection
}
