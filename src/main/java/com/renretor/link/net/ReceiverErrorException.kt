package com.renretor.link.net

import java.io.IOException

/** The receiver ended a session with ERROR (type 51): [code] is its reason, [message] its text. */
class ReceiverErrorException(val code: Int, message: String) :
    IOException("receiver error $code: $message")
