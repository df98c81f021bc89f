package com.renretor.link.net

import android.content.Context
import com.renretor.link.protocol.LinkProtocol
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

object KnownReceivers {
    private const val PREFS = "known_receivers"

    fun remember(context: Context, host: String, fingerprint: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(host, fingerprint)
            .apply()
    }

    fun fingerprint(context: Context, host: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(host, null)

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun resolve(context: Context, r: LinkReceiver): LinkReceiver {
        val tlsPort = if (r.tlsPort > 0) r.tlsPort else 48211
        // 本地是否已记住该接收端
        val known = fingerprint(context, r.host)
        // An advertised fingerprint is remembered only for a host with none pinned yet; a pinned
        // one is replaced only where the app pins one itself (a scanned code, a wired probe).
        val advertised = r.fingerprint?.takeIf { it.isNotBlank() }
            ?.takeIf { known == null }
        if (advertised != null) {
            remember(context, r.host, advertised)
        }
        r.fingerprint?.takeIf { it.isNotBlank() }?.let { fingerprint ->
            return r.copy(tlsPort = tlsPort, fingerprint = known ?: fingerprint)
        }
        // discovery 包没带指纹且本地也没有:直连拿一次接收端证书指纹(TOFU 首拿)并记住,之后固定使用。
        val tofu = known ?: LinkTlsClient.fetchFingerprint(r.host, LinkProtocol.CONTROL_TLS_PORT).also {
            remember(context, r.host, it)
        }
        return r.copy(tlsPort = tlsPort, fingerprint = tofu)
    }
}
