/*
 * Keeps one control session to a chosen receiver open while an owner wants it and the app is in
 * the foreground. Every connect and close runs on a single io thread. Public calls set the
 * volatile target, desired and foreground flags, then queue a close and/or connectIfNeeded.
 * Failures and disconnect callbacks lead to a delayed scheduleReconnect, or to a one-off
 * rediscovery for identity errors. A generation counter, bumped by each close and each attempt,
 * lets stale callbacks be dropped. Each phase change goes through emit, which stores it as
 * lastState and notifies listeners.
 */
package com.renretor.link.net

import android.content.Context
import android.util.Log
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Control 通道的**持久连接生命周期**管理。
 *
 *  - [ensure] 建立并保持连接;[release] 允许断开且不再自动重连。
 *  - App 退到后台 → 主动断开;回到前台 → 自动重连。
 *  - 断线 → 自动重连(延时重试)。
 *
 * 单例(object):所有连接操作串行化到单线程执行,避免并发建连争用。
 */
object ControlChannel {
    private const val TAG = "ControlChannel"
    /**
     * Capabilities sent in the hello, combined as a bit mask; only CAP_REMOTE_INPUT is read back
     * from the peer, to fill State.supported.
     */
    private const val CAPS = HelloPayload.CAP_REMOTE_INPUT or HelloPayload.CAP_TEXT_INPUT
    private const val RECONNECT_DELAY_MS = 2_000L

    /** 通道生命周期状态(给 UI 展示「Control: 已连接 / 重连中 / 未连接」)。 */
    enum class Phase { CONNECTING, CONNECTED, DISCONNECTED }

    data class State(
        val phase: Phase,
        val receiverName: String?,
        val supported: Boolean,
        val error: Throwable?
    )

    /**
     * All code that touches connectGen and the session is queued here, so it runs one task at a
     * time; the daemon flag keeps this thread from holding the process alive.
     */
    private val io: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "control-channel").apply { isDaemon = true } }
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun interface Listener { fun onControlState(state: State) }

    // 主要在 io 线程读写。
    @Volatile private var session: LinkSession? = null
    @Volatile private var target: LinkReceiver? = null     // 当前期望连接的目标
    @Volatile private var desired: Boolean = false          // 是否有 owner 要求保持连接
    @Volatile private var connecting: Boolean = false
    @Volatile private var foreground: Boolean = true        // 默认前台;App 退后台发 false
    private var connectGen = 0                              // 防止过期的重连任务串号

    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 当前热通道(未就绪返回 null)。 */
    fun current(): LinkSession? = session?.takeIf { it.isOpen }

    @Volatile private var lastState = State(Phase.DISCONNECTED, null, false, null)

    fun state(): State = lastState
    /**
     * Replays lastState to the new listener at once, on the caller's thread, so it need not wait
     * for the next change.
     */
    fun addListener(l: Listener) { listeners.add(l); l.onControlState(lastState) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /**
     * 期望保持连接到 [receiver](已发现态)。切换到不同目标会先断开旧连接。
     * 立即触发一次(异步)连接,失败/断线后自动重连直到 [release]。
     */
    fun ensure(receiver: LinkReceiver) {
        // Computed before target is overwritten. With no previous target it is false, and a change
        // of host or of fingerprint alone counts as a switch.
        val switched = target?.let { it.host != receiver.host || it.fingerprint != receiver.fingerprint } == true
        target = receiver
        desired = true
        io.execute {
            if (switched) closeNow("切换接收端")
            connectIfNeeded()
        }
    }

    /** owner 不再需要通道:允许断开,且不再自动重连。 */
    fun release(reason: String) {
        desired = false
        io.execute { closeNow(reason) }
    }

    /**
     * 点投屏前唤醒接收端:先断开旧连接并重连 Control,再发 REMOTE_ACTION OPEN_SCREENCAST。
     * 整个过程在 io 线程异步完成,不阻塞 UI。
     */
    fun pokeOpenScreencast(receiver: LinkReceiver) {
        target = receiver
        desired = true
        io.execute {
            closeNow("点投屏唤醒:重连发 OPEN")   // 必须**先**断旧连接再重连
            connectIfNeeded()
            // Only a session opened by the connectIfNeeded call just above can carry the action;
            // if that attempt failed, sent is false and the OPEN action is not kept for a later
            // reconnect.
            val sent = session?.takeIf { it.isOpen }?.trySend(
                LinkProtocol.TYPE_REMOTE_ACTION,
                ControlPayloads.encodeRemoteAction(ControlPayloads.ACTION_OPEN_SCREENCAST, 0)
            ) ?: false
            Log.i(TAG, "点投屏唤醒 OPEN_SCREENCAST sent=$sent")
        }
    }

    /** 进前台:若 desired 且未连接,重连。 */
    fun onAppForeground() {
        foreground = true
        io.execute { connectIfNeeded() }
    }

    /** 进后台:主动断开 Control。 */
    fun onAppBackground() {
        foreground = false
        io.execute { closeNow("App 退到后台") }
    }

    private fun connectIfNeeded() {
        // A scheduled retry, a foreground event and ensure can all queue this, and the connecting
        // flag turns overlapping calls into no-ops until the current attempt settles.
        if (!desired || !foreground || connecting) return
        if (session?.isOpen == true) return
        val t = target ?: return
        connecting = true
        // Each attempt gets its own generation; once closeNow or the refresh path bumps the
        // counter, this attempt's result and callbacks are discarded.
        val gen = ++connectGen
        emit(State(Phase.CONNECTING, t.name, false, null))
        val s = LinkSession(
            t, LinkProtocol.CONTROL_TLS_PORT, ControlPayloads.SESSION_REMOTE, CAPS,
            { _, _ -> },
            { error ->
                // 断线回调:切回 io 线程,清引用、通知并延时重连;过期代的回调直接忽略。
                io.execute {
                    // For example, a session shut by closeNow fires this with an old gen, so it
                    // neither clears a newer session nor schedules a reconnect.
                    if (gen != connectGen) return@execute
                    session = null
                    connecting = false
                    emit(State(Phase.DISCONNECTED, t.name, false, error))
                    scheduleReconnect()
                }
            }
        )
        try {
            s.connect()
            if (gen != connectGen) { runCatching { s.close() }; return }
            session = s
            connecting = false
            emit(State(Phase.CONNECTED, t.name, s.has(HelloPayload.CAP_REMOTE_INPUT), null))
            Log.i(TAG, "控制通道已建立 → ${t.name}")
        } catch (e: Exception) {
            if (gen != connectGen) return
            connecting = false
            // Identity errors skip the timed retry. Only the rediscovery below reconnects; if it
            // declines, the channel stays disconnected until ensure or a foreground event runs
            // again.
            if (e is ReceiverIdentityChangedException || e is MissingFingerprintException) {
                // A missing fingerprint is refreshed by discovering the host again and reconnects at
                // once; a changed one is not replaced (refreshFingerprintAndReconnect).
                emit(State(Phase.CONNECTING, t.name, false, null))   // 「恢复中」,避免 UI 闪「无法连接」
                if (!refreshFingerprintAndReconnect(t)) {
                    // 重扫拿不到可用的新指纹 → 降级为断开,等用户重新扫码。
                    emit(State(Phase.DISCONNECTED, t.name, false, e))
                    Log.w(TAG, "控制通道身份不匹配且自动刷新失败,等重新扫码: ${e.message}")
                }
                return
            }
            emit(State(Phase.DISCONNECTED, t.name, false, e))
            scheduleReconnect()
        }
    }

    /**
     * 身份不匹配自动恢复:在 io 线程带短超时重新发现同一 host 的接收端,把它上报的新指纹
     * 写入 KnownReceivers,然后**立刻**重连。Only a target with no pinned fingerprint is filled
     * this way; a pinned one is never replaced by a discovery answer, which anyone on the LAN can
     * send, so a changed identity waits for the user to scan the receiver's code again.
     *
     * 重连时端口换成刷到的接收端上报的 TLS 端口(若有效)。返回是否拿到可用的新指纹并已发起恢复。
     */
    private fun refreshFingerprintAndReconnect(old: LinkReceiver): Boolean {
        val ctx = appContext ?: return false
        // A pinned fingerprint is never overwritten here, so an identity error on a pinned target
        // always ends in DISCONNECTED.
        if (!old.fingerprint.isNullOrBlank()) return false
        val fresh = try {
            DiscoveryClient().discover(timeoutMs = 2_500).firstOrNull {
                it.host == old.host && !it.fingerprint.isNullOrBlank()
            }
        } catch (e: Exception) {
            Log.w(TAG, "身份变化重新发现失败: ${e.message}")
            null
        } ?: return false
        val newFp = fresh.fingerprint ?: return false
        KnownReceivers.remember(ctx, old.host, newFp)
        Log.i(TAG, "身份变化 → 自动刷新指纹并重连 host=${old.host}")
        // 沿用原 name/host,端口换成刷到的最新 TLS 端口,指纹换成刷到的。
        target = old.copy(tlsPort = fresh.tlsPort.takeIf { it > 0 } ?: old.tlsPort, fingerprint = newFp)
        // Invalidates the failed attempt's generation before the immediate retry, which runs
        // nested on the io thread with connecting already cleared.
        connectGen++
        connectIfNeeded()
        return true
    }

    private fun scheduleReconnect() {
        if (!desired || !foreground) return
        // connectIfNeeded rechecks desired and foreground when the 2 s delay ends, so a release or
        // a move to the background in between makes the retry a no-op.
        io.schedule({ connectIfNeeded() }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** io 线程:立即断开热通道。 */
    private fun closeNow(reason: String) {
        connectGen++
        val s = session
        session = null
        connecting = false
        if (s != null) {
            Log.i(TAG, "关闭控制通道: $reason")
            runCatching { s.close() }
        }
        emit(State(Phase.DISCONNECTED, target?.name, false, null))
    }

    private fun emit(st: State) {
        lastState = st
        // Listener exceptions are swallowed so one failing listener cannot stop the others or the
        // io thread's work.
        for (l in listeners) runCatching { l.onControlState(st) }
    }
}
