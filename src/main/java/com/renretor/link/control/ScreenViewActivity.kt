/*
 * Shows a remote receiver's screen and drives it by touch, keys and on-screen annotation. A
 * background thread opens a LinkSession whose receive callback feeds onFrame: config frames
 * replace the MediaCodec decoder, and video frames go into a bounded queue. A feed thread moves
 * queued frames into decoder input buffers, and one drain thread per decoder renders the output to
 * the TextureView's Surface. Decoder start and release happen under the activity's lock because
 * the receive thread, the feed thread and the surface callbacks all reach the codec field.
 * Touches, key presses, keyframe requests and the final session close all run on the single io
 * executor, so sends keep their submission order and stay off the UI thread.
 */
package com.renretor.link.control

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renretor.link.BrandUi
import com.renretor.link.HomeScreen
import com.renretor.link.R
import com.renretor.link.net.LinkIdentity
import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol
import com.renretor.link.protocol.VideoConfig
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 屏幕查看 · 控制端
 *
 * 网络收到的码流直接喂 MediaCodec，渲染到 TextureView。
 * TextureView 上的触点回传给接收端；底部一行系统键 / 音量键经遥控键发送；
 * 可切到标注模式，在画面上画笔标注、翻页并保存。
 */
class ScreenViewActivity : AppCompatActivity() {

    /**
     * One worker thread, so every network send and the final close run one at a time in submission
     * order.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The session is read through a lambda rather than captured, so buttons built in onCreate use
     * the session the connect thread publishes later.
     */
    private val sender = RemoteSender(io) { session }
    /**
     * Holds (payload, presentation time in microseconds) pairs; offer fails once FRAME_QUEUE_MAX
     * are waiting, which onFrame treats as the decoder falling behind.
     */
    private val frames = LinkedBlockingQueue<Pair<ByteArray, Long>>(FRAME_QUEUE_MAX)

    /**
     * These fields are written on the connect, receive or UI threads and read on others, hence
     * volatile.
     */
    @Volatile private var session: LinkSession? = null
    @Volatile private var codec: MediaCodec? = null
    @Volatile private var surface: Surface? = null
    @Volatile private var config: VideoConfig? = null
    /**
     * Starts true so the first frame handed to a new decoder is a keyframe; set again after each
     * config frame and each keyframe request.
     */
    @Volatile private var waitKey = true
    /**
     * Cleared in onDestroy; the connect thread, feed loop and drain loops check it to stop.
     */
    @Volatile private var running = true

    /**
     * Built on first use, which is either a frame type not handled by onFrame's other branches or
     * a tap on the save tool.
     */
    private val export by lazy {
        AnnotationExport(
            this,
            io,
            { session },
            { r -> onExportResult(this, r) { status.text = it } },
        )
    }

    private lateinit var container: FrameLayout
    private lateinit var texture: TextureView
    private lateinit var pad: AnnotationPad
    private lateinit var status: TextView
    /** 标注态 / 遥控态互斥显示的两个控制行（同一位置）。 */
    private lateinit var keyBar: LinearLayout
    private lateinit var toolBar: LinearLayout

    private var annotating = false

    /**
     * A 16:9 placeholder aspect for layoutTexture until a config frame supplies the real size.
     */
    private var videoW = 16
    private var videoH = 9

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkIdentity.init(this)
        title = getString(R.string.feature_mirror)
        setContentView(buildUi())

        val receiver = ReceiverExtras.get(intent)
        // With no receiver the activity stays open showing only the message; no session or feed
        // thread is started.
        if (receiver == null) {
            status.text = getString(R.string.status_no_receiver)
            return
        }
        status.text = getString(R.string.status_connecting_to, receiver.name)

        // connect blocks, so it runs off the UI thread; session is published only after connect
        // returns, so until then touches are dropped and sends find no session.
        Thread {
            // 接收端、端口、功能号、能力掩码、收帧回调、断开回调
            val s = LinkSession(
                receiver,
                LinkProtocol.CONTROL_TLS_PORT,
                ControlPayloads.SESSION_SCREEN_VIEW,
                HelloPayload.CAP_VIDEO_AVC or HelloPayload.CAP_REMOTE_INPUT or HelloPayload.CAP_SCREEN_VIEW,
                { h, p -> onFrame(h.type, h.flags, h.ptsUs, p) },
                { e -> runOnUiThread { status.text = disconnectedText(e) } },
            )
            try {
                s.connect()
                session = s
                // Left while connecting: onDestroy's close saw no session, so it is closed here.
                if (!running) { s.close(); return@Thread }
                runOnUiThread {
                    // 按接收端能力位提示等待画面或不支持
                    status.text = getString(
                        if (s.has(HelloPayload.CAP_SCREEN_VIEW)) R.string.sv_waiting else R.string.sv_unsupported,
                    )
                }
            } catch (e: Exception) {
                // On failure session stays null; the feed thread still runs and polls an empty
                // queue until onDestroy.
                runOnUiThread { status.text = connectErrorText(e) }
            }
        }.start()

        // 喂码线程：收包线程不阻塞，送解码只在这里做。
        Thread({ feedLoop() }, "screen-view-feed").start()
    }

    override fun onDestroy() {
        // Clearing running first lets the loops and the connect thread stop at their next check.
        running = false
        if (annotating) pad.finish()   // 退出标注（若在）
        // The close is queued before shutdown, so it still runs, after any sends already queued.
        io.execute { session?.close() }
        io.shutdown()
        releaseCodec()
        super.onDestroy()
    }

    // region 收包（接收线程）---------------------------------------------------

    private fun onFrame(type: Int, flags: Int, pts: Long, payload: ByteArray) {
        // Runs on the session's receive thread.
        when (type) {
            LinkProtocol.TYPE_VIDEO_CONFIG -> {   // 视频配置
                val cfg = VideoConfig.decode(payload)
                // The config is kept so the surface callback can start a decoder if the Surface
                // appears later.
                config = cfg
                videoW = cfg.width
                videoH = cfg.height
                runOnUiThread { layoutTexture() }
                // Release and start happen under the lock so the feed thread never queues input
                // into a decoder being replaced.
                synchronized(this) {
                    releaseCodec()
                    startCodec(cfg)
                }
                waitKey = true
            }
            LinkProtocol.TYPE_VIDEO_FRAME -> {   // 视频帧
                // Infix and binds tighter than !=, so this tests the flag bit.
                val keyframe = flags and LinkProtocol.FLAG_KEY_FRAME != 0
                // 从关键帧恢复；队列满了说明解码跟不上，丢弃并请求下一个关键帧
                if (waitKey && !keyframe) return
                if (keyframe) waitKey = false
                // A failed offer drops this frame and every queued one; for example, with 20
                // waiting the 21st triggers a clear and decoding resumes at the next keyframe.
                if (!frames.offer(payload to pts)) requestKeyframe()
            }
            LinkProtocol.TYPE_ERROR -> runOnUiThread { status.text = getString(R.string.sv_capture_failed) }   // 采集失败
            else -> export.onFrame(type, flags, payload)   // 标注导出
        }
    }

    /** Drops the queued frames and asks for a keyframe; frames until it arrives are dropped. */
    private fun requestKeyframe() {
        frames.clear()
        waitKey = true
        // The request is sent with an empty payload on the io thread, so the receive thread never
        // waits on the socket.
        io.execute { session?.trySend(LinkProtocol.TYPE_REQUEST_KEYFRAME, ByteArray(0)) }
    }

    private fun startCodec(cfg: VideoConfig) {
        // With no Surface, no decoder is created; config is already stored, so
        // onSurfaceTextureAvailable starts it later.
        val surf = surface ?: return          // TextureView 未就绪；解码器留给 onSurfaceTextureAvailable 起
        val seed = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, cfg.width, cfg.height).apply {
            // The codec-specific data from the config frame is passed to the AVC decoder as csd-0
            // and csd-1.
            setByteBuffer("csd-0", ByteBuffer.wrap(cfg.csd0))
            setByteBuffer("csd-1", ByteBuffer.wrap(cfg.csd1))
            setInteger(MediaFormat.KEY_LOW_LATENCY, 1)   // 低延迟解码
        }
        val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Configuring with the Surface makes decoded frames go to the TextureView instead of being
        // read back; flags 0 configures a decoder.
        c.configure(seed, surf, null, 0)
        c.start()
        codec = c
        // The drain thread is bound to this decoder instance and ends once codec refers to another
        // one or null.
        Thread({ drainLoop(c) }, "screen-view-drain").start()
        runOnUiThread { status.text = getString(R.string.sv_streaming, cfg.width, cfg.height) }
    }

    /**
     * Clearing codec first makes feedLoop see null and drainLoop's identity check fail, ending
     * that decoder's drain thread.
     */
    private fun releaseCodec() {
        codec?.let {
            codec = null
            runCatching { it.stop() }   // 停止 / 释放失败均忽略
            runCatching { it.release() }
        }
    }

    private fun feedLoop() {
        while (running) {
            // The 200 ms poll timeout lets the loop notice running turning false even when no
            // frames arrive.
            val (data, pts) = frames.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // The lock is held across the input dequeue, up to 50 ms, so the decoder cannot be
            // released between dequeue and queue.
            synchronized(this) {
                val c = codec ?: return@synchronized
                try {
                    // 50ms 仍没空位就丢掉这一帧
                    val i = c.dequeueInputBuffer(50_000)
                    if (i < 0) return@synchronized
                    // clear resets position and limit before the whole payload is copied in.
                    c.getInputBuffer(i)?.apply { clear(); put(data) }
                    c.queueInputBuffer(i, 0, data.size, pts, 0)
                } catch (e: Exception) {
                    // surface 销毁 / 编解码器瞬态：丢一帧并记日志
                    Log.w(TAG, "送解码失败", e)
                }
            }
        }
    }

    private fun drainLoop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running && codec === c) {
            val i = try {
                // Waits at most 20 ms so the loop rechecks running and the codec identity
                // regularly.
                c.dequeueOutputBuffer(info, 20_000)
            } catch (_: Exception) {
                return                              // 编解码器已停
            }
            // A true value renders the buffer to the Surface instead of just returning it. A
            // decoder stopped since the dequeue throws; the loop check then ends this thread.
            if (i >= 0) runCatching { c.releaseOutputBuffer(i, true) }   // 渲染到 Surface
            // INFO_* 为负值，直接进入下一轮
        }
    }

    // endregion

    // region 触控 → 触控帧（坐标归一化到 0..65535）---------------

    private fun onTouch(v: View, e: MotionEvent): Boolean {
        // Without a session the event is still consumed, so the view keeps receiving the gesture.
        val s = session ?: return true
        if (e.actionMasked == MotionEvent.ACTION_DOWN) Haptics.tick(this)   // 仅按下沿
        // Android action → 触控 action 码
        val act = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> ControlPayloads.TOUCH_DOWN
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> ControlPayloads.TOUCH_UP
            MotionEvent.ACTION_CANCEL -> ControlPayloads.TOUCH_CANCEL
            MotionEvent.ACTION_MOVE -> ControlPayloads.TOUCH_MOVE
            else -> return true
        }
        // 按下 / 抬起只发变化的那根指针；MOVE 发全部指针
        val subject = if (act == ControlPayloads.TOUCH_MOVE) 0 until e.pointerCount else listOf(e.actionIndex)
        val payloads = subject.mapNotNull { i ->
            val id = e.getPointerId(i)
            if (id > 9) return@mapNotNull null   // 线协议指针 ID 0-9
            // Coordinates are fractions of the view, which layoutTexture sizes to the video
            // aspect, so they map onto the remote frame; x 250 in a 1000-pixel-wide view gives a
            // quarter of TOUCH_MAX. The clamp covers fingers dragged outside the view.
            val x = (e.getX(i) / v.width * ControlPayloads.TOUCH_MAX).toInt().coerceIn(0, ControlPayloads.TOUCH_MAX)
            val y = (e.getY(i) / v.height * ControlPayloads.TOUCH_MAX).toInt().coerceIn(0, ControlPayloads.TOUCH_MAX)
            ControlPayloads.Touch(id, act, x, y).encode()
        }
        // Payloads are encoded here because MotionEvent is reused after the callback returns; only
        // the sends move to the io thread.
        io.execute { payloads.forEach { s.trySend(LinkProtocol.TYPE_TOUCH, it) } }
        return true
    }

    // endregion

    // region UI（纯代码视图）----

    private fun buildUi(): View {
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BrandUi.DARK_BG)
        }
        // status, container, texture, pad, keyBar and toolBar are lateinit and assigned here, so
        // onCreate must call buildUi before touching them.
        status = TextView(ctx).apply {
            setTextColor(Color.parseColor("#9AA6BA"))
            textSize = 13f
            setPadding(dp(16), dp(8), dp(16), dp(6))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        root.addView(status)

        container = FrameLayout(ctx)
        texture = TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    surface = Surface(st)
                    // The codec == null check under the lock stops a second decoder when a config
                    // frame races surface creation. A decoder started here (a surface made again on
                    // return from the background) drops queued frames and asks for a keyframe.
                    config?.let { synchronized(this@ScreenViewActivity) { if (codec == null) { requestKeyframe(); startCodec(it) } } }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    synchronized(this@ScreenViewActivity) { releaseCodec() }  // 先停解码器再放 Surface
                    surface?.release()
                    surface = null
                    // Returning true tells TextureView it may release the SurfaceTexture itself.
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
            setOnTouchListener { v, e -> onTouch(v, e) }
        }
        // Added at 0×0; layoutTexture gives the real size once the container has been laid out.
        container.addView(texture, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        // 标注画笔压在视频层上（同大小同居中）；默认隐藏，进标注才显示
        pad = AnnotationPad(ctx, io) { session }.apply { visibility = View.GONE }
        container.addView(pad, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        // 容器尺寸变化时重新按视频比例摆放
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutTexture() }
        root.addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // 控制行一：进标注按钮 + 系统键
        keyBar = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(10))
        }
        val annotateBtn = BrandUi.darkButton(ctx, getString(R.string.sv_annotate_button)).apply {
            background = BrandUi.ripple(BrandUi.rounded(context, HomeScreen.BRAND, 12), true)   // 主按钮用品牌色
            setTextColor(Color.WHITE)
            setOnClickListener { Haptics.tick(context); setAnnotating(true) }
        }
        keyBar.addView(annotateBtn, barParams())
        // 系统键：(类别, 键码) 经 bindRemoteKey 发给接收端
        listOf(
            R.string.key_back to (1 to 6), R.string.key_home to (1 to 7), R.string.key_menu to (1 to 8),
            R.string.key_vol_down to (2 to 2), R.string.key_vol_up to (2 to 1),
        ).forEach { (labelRes, key) ->
            val btn = BrandUi.darkButton(ctx, getString(labelRes))
            btn.bindRemoteKey(sender, key.first, key.second)
            keyBar.addView(btn, barParams())
        }
        root.addView(keyBar)
        // 控制行二：标注工具条，与系统键行互斥显示
        toolBar = buildToolBar().apply { visibility = View.GONE }
        root.addView(toolBar)
        return root
    }

    /** 进 / 退标注：切换两行控制条的显隐并开始 / 结束标注；接收端不支持标注时只提示。 */
    private fun setAnnotating(on: Boolean) {
        // session is null until connect succeeds, so annotation is refused until then.
        val s = session
        // The annotation button is refused unless the connected receiver reports the annotation
        // capability.
        if (on && (s == null || !s.has(HelloPayload.CAP_ANNOTATION))) {
            status.text = getString(R.string.annot_unsupported)
            return
        }
        annotating = on
        pad.visibility = if (on) View.VISIBLE else View.GONE
        keyBar.visibility = if (on) View.GONE else View.VISIBLE     // 两块同处底部位置，互斥显示
        toolBar.visibility = if (on) View.VISIBLE else View.GONE
        if (on) {
            // begin and finish are paired with the visibility switch; onDestroy calls finish if
            // annotation is still active.
            pad.begin()
            status.text = getString(R.string.annot_active)
        } else {
            pad.finish()
            status.text = getString(R.string.annot_exited)
        }
    }

    /** 标注工具条：颜色点 / 粗细 / 擦除 / 撤销 / 清页 / 翻页 / 保存 / 完成。
     *  选中的颜色点白色 3dp 描边，其余深灰 1dp 描边；用橡皮时都不算选中。 */
    private fun buildToolBar(): LinearLayout {
        val ctx: Context = this
        val bar = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(10))
        }
        val swatches = mutableListOf<View>()
        // Swatch order matches COLORS order, which refreshSwatches relies on when it compares by
        // index.
        AnnotationPad.COLORS.forEach { c ->                     // 颜色点
            val sw = View(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) }
                setOnClickListener {
                    Haptics.tick(context)
                    pad.color = c; pad.eraser = false
                    refreshSwatches(swatches)
                }
            }
            swatches += sw
            bar.addView(sw, LinearLayout.LayoutParams(dp(32), dp(32)).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
        }
        // Gives the swatches their first strokes, marking the pad's current color.
        refreshSwatches(swatches)

        bar.addTool(getString(R.string.pen_thin)) { b ->
            pad.thick = !pad.thick
            b.text = getString(if (pad.thick) R.string.pen_thick else R.string.pen_thin)
        }
        bar.addTool(getString(R.string.eraser)) {
            pad.eraser = true; refreshSwatches(swatches)
        }
        bar.addTool(getString(R.string.undo)) { pad.undo() }
        bar.addTool(getString(R.string.clear_page)) { pad.clearPage() }
        val prev = BrandUi.darkButton(ctx, getString(R.string.key_prev_page))
        // Page keys reuse the same remote-key path as the system keys.
        prev.bindRemoteKey(sender, 16, 1)   // 翻页键：上一页
        bar.addView(prev, barParams())
        val next = BrandUi.darkButton(ctx, getString(R.string.key_next_page))
        next.bindRemoteKey(sender, 16, 2)   // 翻页键：下一页
        bar.addView(next, barParams())
        bar.addTool(getString(R.string.annot_save)) {
            // The saving message appears only when export.request returns true.
            if (export.request()) status.text = getString(R.string.annot_saving)
        }
        val done = BrandUi.darkButton(ctx, getString(R.string.common_done)).apply {
            background = BrandUi.ripple(BrandUi.rounded(context, HomeScreen.BRAND, 12), true)       // 完成钮用品牌色
            setTextColor(Color.WHITE)
            setOnClickListener { Haptics.tick(context); setAnnotating(false) }
        }
        bar.addView(done, barParams())
        return bar
    }

    private fun refreshSwatches(swatches: List<View>) {
        swatches.forEachIndexed { i, v ->
            val selected = !pad.eraser && pad.color == AnnotationPad.COLORS[i]
            (v.background as GradientDrawable).apply {
                setStroke(dp(if (selected) 3 else 1), if (selected) Color.WHITE else Color.parseColor("#3A4557"))
            }
        }
    }

    /** 工具条按钮：点击先本地轻震，再交给 [onClick] 改状态。 */
    private fun LinearLayout.addTool(label: String, onClick: (TextView) -> Unit) {
        val btn = BrandUi.darkButton(this@ScreenViewActivity, label).apply {
            setOnClickListener {
                Haptics.tick(context)
                onClick(this)
            }
        }
        addView(btn, barParams())
    }

    /** 把 TextureView 按视频宽高比等比居中放进容器。 */
    private fun layoutTexture() {
        val cw = container.width; val ch = container.height
        if (cw == 0 || ch == 0) return
        // Example: container 1080×1500 with video 1920×1080 gives scale min(0.5625, 1.389) =
        // 0.5625, so the view becomes 1080×607.
        val scale = minOf(cw.toFloat() / videoW, ch.toFloat() / videoH)
        val w = (videoW * scale).toInt(); val h = (videoH * scale).toInt()
        val lp = texture.layoutParams
        // Only a changed size is applied: the relayout it causes calls this again.
        if (lp.width == w && lp.height == h) return
        lp.width = w; lp.height = h; texture.layoutParams = lp
        // The pad gets the same size and centering so strokes line up with the video area.
        pad.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER)   // 画笔区域 = 视频区域
    }

    /**
     * Truncates: dp(44) at density 2.75 gives 121 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Zero width with weight 1 makes the buttons in a row share its width equally.
     */
    private fun barParams() = LinearLayout.LayoutParams(0, dp(44), 1f).apply {
        setMargins(dp(4), 0, dp(4), 0)
    }

    // endregion

    companion object {
        /**
         * At the feed loop's pace, a queue this full means the decoder is not keeping up.
         */
        private const val FRAME_QUEUE_MAX = 20   // 队列满说明解码跟不上，丢帧等关键帧恢复
        private const val TAG = "ScreenView"
    }
}
