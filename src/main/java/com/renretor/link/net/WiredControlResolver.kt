/*
 * Finds a Wi-Fi control receiver for a wired peer. It probes each self-reported host, and then
 * each discovered receiver, for the control port's certificate fingerprint. A failed probe skips
 * that host. When the hint has a fingerprint, only a probe that matches it is accepted. The first
 * accepted host is stored through KnownReceivers and returned with the probed fingerprint.
 */
package com.renretor.link.net

import android.content.Context
import android.util.Log
import com.renretor.link.protocol.LinkProtocol

/**
 * 为有线投影找到 Wi-Fi 上可用的控制通道:先探对端自报的地址,再退到 Wi-Fi 发现,
 * 均按证书指纹比对;都不通则返回 null。
 */
object WiredControlResolver {

    private const val TAG = "RenreTor"

    /** 探测对端控制端口并以证书指纹确认身份;找不到返回 null。 */
    fun resolve(context: Context, hint: WiredHint, fallbackName: String): LinkReceiver? {
        // 先逐个探自报地址,指纹相符就直接用,不必发现。
        for (host in hint.hosts) {
            val fp = probe(host) ?: continue
            // Without a hinted fingerprint, any host that answers is accepted, and its probed
            // fingerprint is trusted as-is.
            if (hint.fingerprint != null && hint.fingerprint != fp) {
                Log.w(TAG, "有线投影自报 $host 的证书与描述串不符,跳过")
                continue
            }
            KnownReceivers.remember(context, host, fp)
            Log.i(TAG, "有线投影控制通道就绪(直连自报 IP) $host")
            // A non-blank fingerprint and a positive tlsPort make SocketTransport.open choose TLS,
            // so the zero plain port is never dialled.
            return LinkReceiver(
                name = hint.name ?: fallbackName,
                host = host,
                port = 0, // 明文口不用
                tlsPort = 48211,
                fingerprint = fp,
            )
        }
        // 自报地址都不通 → 退 Wi-Fi 发现。没有指纹但有名称且候选多于一个时按名过滤,
        // 过滤后为空则保留全部候选。
        val found = try {
            // Any discovery error becomes an empty list, so resolution ends at the warning below
            // instead of throwing.
            DiscoveryClient().discover(PROBE_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "有线投影 Wi-Fi 发现失败: ${e.message}")
            emptyList()
        }
        val candidates = if (hint.fingerprint == null && hint.name != null && found.size > 1) {
            // For example, with three unnamed-fingerprint candidates and none named like the hint,
            // all three are still probed in order.
            found.filter { it.name == hint.name }.ifEmpty { found }
        } else found
        for (c in candidates) {
            val fp = probe(c.host) ?: continue
            if (hint.fingerprint != null && hint.fingerprint != fp) continue
            KnownReceivers.remember(context, c.host, fp)
            Log.i(TAG, "有线投影控制通道就绪(Wi-Fi 发现) ${c.host}")
            // Keeps the discovered host and its other fields, overriding only the name, TLS port
            // and fingerprint.
            return c.copy(name = hint.name ?: c.name, tlsPort = 48211, fingerprint = fp)
        }
        Log.w(TAG, "有线投影在 Wi-Fi 上找不到:自报=${hint.hosts} " +
            "发现=${found.map { it.host }} fp=${hint.fingerprint?.take(8)}")
        return null
    }

    /**
     * Returns null on any exception, so each caller simply moves on to the next host.
     */
    private fun probe(host: String): String? = try {
        // The fingerprint is read from the control port, while the returned receivers connect on
        // tlsPort 48211.
        LinkTlsClient.fetchFingerprint(host, LinkProtocol.CONTROL_TLS_PORT, PROBE_TIMEOUT_MS)
    } catch (e: Exception) {
        Log.d(TAG, "控制端口探测失败 $host: ${e.message}")
        null
    }

    private const val PROBE_TIMEOUT_MS = 2_500
}
