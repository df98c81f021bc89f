package com.renretor.link.control

import android.content.Context
import com.renretor.link.R
import com.renretor.link.net.MissingFingerprintException
import com.renretor.link.net.ReceiverIdentityChangedException
import java.net.ConnectException

/** Human-readable connect/disconnect errors. */

/** The error text shown when a connect fails with [e]. */
fun Context.connectErrorText(e: Throwable): String = when (e) {
    is ReceiverIdentityChangedException -> getString(R.string.status_identity_changed)
    is MissingFingerprintException -> getString(R.string.status_missing_fingerprint)
    is ConnectException -> getString(R.string.content_unreachable)
    else -> getString(R.string.status_connect_failed, e.message ?: e.javaClass.simpleName)
}

/** The "disconnected" status, with the reason appended when the error has a message. */
fun Context.disconnectedText(e: Throwable?): String {
    val reason = e?.message
    // A null error or a null message gives the plain text. An empty message is still appended.
    return if (reason != null) {
        getString(R.string.status_disconnected_reason, reason)
    } else {
        getString(R.string.status_disconnected)
    }
}
