/*
 * Keeps one process-wide LMUX endpoint on a USB accessory and opens logical channels on it. ensure
 * opens the accessory, runs the handshake and stores the endpoint. It also registers a close
 * listener that clears the stored endpoint and calls every down listener. openChannel works only
 * while that endpoint is open. The peer hint, refreshed on each ensure, lets matches and
 * wifiFallback tie a receiver to this cable or to a Wi-Fi target. The endpoint is written under
 * lock but read through a volatile field without it.
 */
package com.renretor.link.net

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.util.Log
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.Lmux
import com.renretor.link.protocol.LmuxChannel
import com.renretor.link.protocol.LmuxEndpoint
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 有线投影控制通道:USB 配件上的 **LMUX 多路复用端点**(进程级单例)。
 *
 * 一条物理配件链路上跑多条逻辑通道,每路按优先级打开。
 */
object UsbLink {

    private const val TAG = "RenreTor-USB"
    /** 打开 USB 配件上一路逻辑通道的超时。 */
    private const val OPEN_TIMEOUT_MS = 3000L
    /** `ensure` 建链时的握手超时。 */
    private const val HANDSHAKE_TIMEOUT_MS = 3000L

    /**
     * Serialises ensure, close and the close listener, so only one handshake runs at a time and
     * endpoint swaps do not interleave.
     */
    private val lock = Any()
    @Volatile private var endpoint: LmuxEndpoint? = null
    /**
     * Holds the last handshake error message so that the same failure is logged only once in a
     * row.
     */
    @Volatile private var lastFailure: String? = null

    /** 对端自报的"有线投影就绪"提示:名称 + 直连地址 + 证书指纹。 */
    @Volatile var peer: WiredHint? = null
        private set

    /** 多路端点当前可用 → 控制通道可走 USB。 */
    val isUp: Boolean get() = endpoint?.isOpen == true

    /**
     * 这个目标是否能走 USB 控制通道。满足任一即可:
     *  - 它本身就是 USB 直连目标([LinkReceiver.usb]);
     *  - 它是对端自报的同一台设备(按证书指纹或地址匹配)。
     */
    fun matches(r: LinkReceiver): Boolean {
        if (r.usb) return true
        val p = peer ?: return false
        // The null check stops a peer without a fingerprint from matching a receiver that also has
        // none.
        if (p.fingerprint != null && p.fingerprint == r.fingerprint) return true
        return r.host in p.hosts
    }

    /**
     * Wi-Fi 兜底目标:用对端自报的第一个地址和证书指纹换成 usb=false 的目标。
     * 没有对端提示、没有地址或没有指纹则返回 null。
     */
    fun wifiFallback(r: LinkReceiver): LinkReceiver? {
        val p = peer ?: return null
        val host = p.hosts.firstOrNull() ?: return null
        // The peer's fingerprint wins over the receiver's own. If the peer has none, r's is used.
        // If both are null, there is no fallback.
        val fp = p.fingerprint ?: r.fingerprint ?: return null
        return r.copy(host = host, fingerprint = fp, usb = false)
    }

    /** 多路端点掉线时要通知的回调。 */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /** 登记一个"USB 多路端点掉线"回调。 */
    fun addDownListener(l: () -> Unit) { listeners.add(l) }
    fun removeDownListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * 确保多路端点在线;拿不到就返回 false。**不重试**。
     */
    fun ensure(context: Context, accessory: UsbAccessory): Boolean {
        return synchronized(lock) {
            // 先读对端自报的投影提示(已在线也刷新)。
            WiredHint.of(accessory).takeIf { !it.isEmpty() }?.let { peer = it }
            // Returns from ensure itself, so an endpoint that is already up is reused without
            // reopening the accessory.
            if (isUp) return true
            // Returns false if the USB service is unavailable. The same happens on the next line
            // if the accessory cannot be opened.
            val um = context.getSystemService(UsbManager::class.java) ?: return false
            val pfd = try {
                um.openAccessory(accessory)
            } catch (e: Exception) {
                Log.w(TAG, "打开 USB 配件失败: ${e.message}")
                null
            } ?: return false
            try {
                // 输入输出流都建在 pfd 的同一个 FileDescriptor 上。
                val ep = LmuxEndpoint.connect(
                    AccessoryInputStream(FileInputStream(pfd.fileDescriptor)),
                    FileOutputStream(pfd.fileDescriptor),
                    pfd, HANDSHAKE_TIMEOUT_MS, { Log.i(TAG, it) },
                )
                // Published before the listener is added, so openChannel can use the endpoint as
                // soon as it is stored.
                endpoint = ep
                ep.addCloseListener {
                    // Clears the field only if it still holds this endpoint, so a newer endpoint
                    // stored by a later ensure is not wiped out.
                    synchronized(lock) { if (endpoint === ep) endpoint = null }
                    Log.i(TAG, "USB 链路断开: ${ep.closeReason()}")
                    // 通知所有掉线监听者,单个回调出错不影响其余。
                    for (l in listeners) runCatching { l() }
                }
                // Clearing this lets the next handshake failure be logged again, even if its
                // message repeats an earlier one.
                lastFailure = null
                Log.i(TAG, "USB 链路就绪(LMUX)")
                true
            } catch (e: IOException) {
                // A string compare on the message, so identical failures in repeated ensure calls
                // log only once.
                if (e.message != lastFailure) Log.w(TAG, "USB 链路握手失败: ${e.message}")
                lastFailure = e.message
                false
            }
        }
    }

    /** 在 USB 配件上开一路逻辑通道。端点不可用 → 抛 IOException。 */
    @Throws(IOException::class)
    fun openChannel(kind: Int, priority: Int): LmuxChannel {
        // Reads the volatile field without the lock. A closed endpoint that is still stored is
        // treated as unavailable.
        val ep = endpoint?.takeIf { it.isOpen }
            ?: throw IOException("USB link not available")
        return ep.openChannel(kind, priority, OPEN_TIMEOUT_MS)
    }

    /** 拆掉 USB 多路端点。 */
    fun close(reason: String) {
        // Takes and clears the endpoint under lock but closes it after the lock is released. If no
        // endpoint is stored, it returns without logging.
        val ep = synchronized(lock) { endpoint.also { endpoint = null } } ?: return
        Log.i(TAG, "关闭 USB 链路: $reason")
        ep.close()
    }

    /**
     * 按会话模式定 LMUX 通道优先级。
     */
    fun priorityFor(sessionMode: Int): Int = when (sessionMode) {
        // For example, SESSION_REMOTE maps to PRIO_INTERACTIVE. Any mode not listed here gets
        // PRIO_BULK.
        ControlPayloads.SESSION_REMOTE -> Lmux.PRIO_INTERACTIVE
        ControlPayloads.SESSION_SCREEN_VIEW -> Lmux.PRIO_REALTIME
        else -> Lmux.PRIO_BULK
    }
}
