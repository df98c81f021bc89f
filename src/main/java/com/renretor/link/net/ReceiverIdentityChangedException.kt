package com.renretor.link.net

import java.io.IOException

/** The receiver presented a certificate other than the pinned one. */
class ReceiverIdentityChangedException(host: String, cause: FingerprintMismatchException) :
    IOException("receiver $host changed identity: ${cause.message}", cause)
