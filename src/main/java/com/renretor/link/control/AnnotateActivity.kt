/*
 * Connects to a receiver over a TLS control session and shows the receiver's latest slide snapshot
 * under a draw pad, forwarding strokes, page-turn keys and export requests. All network work
 * (connect, sends, close) runs on the single `io` thread, and view updates are posted back with
 * `runOnUiThread`. The session is published through a volatile field. `RemoteSender`,
 * `AnnotationPad` and `AnnotationExport` read it through lambdas, so until connect succeeds they
 * see null. Incoming snapshot frames are decoded and shown here. Every other frame goes to
 * `AnnotationExport`, whose results land in the status line.
 */
package com.renretor.link.control

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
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
import java.util.concurrent.Executors

/**
 * Annotate Slides: shows the receiver's snapshot under a draw pad, sends strokes live while
 * drawing, and can ask the receiver to export the annotated pages.
 */
class AnnotateActivity : AppCompatActivity() {

    /**
     * A single thread runs connect, every send and the final close in the order they were queued,
     * so a close queued in onDestroy runs after any sends queued before it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Written on the io thread and read from the UI thread through the provider lambdas, hence
     * volatile. It stays null until connect returns.
     */
    @Volatile private var session: LinkSession? = null
    private val sender = RemoteSender(io) { session }
    /**
     * Created on first use, which may be the io frame callback or a UI click. Kotlin's default
     * lazy is synchronized, so both get the same instance.
     */
    private val export by lazy {
        AnnotationExport(this, io, { session }, { r -> onExportResult(this, r) { status.text = it } })
    }

    private lateinit var image: ImageView
    private lateinit var pad: AnnotationPad
    private lateinit var status: TextView
    private lateinit var stage: FrameLayout
    /**
     * The highest snapshot sequence shown so far, touched only on the UI thread. Because it starts
     * at 0, a snapshot with sequence 0 or below is never shown.
     */
    private var lastSeq = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkIdentity.init(this)
        title = getString(R.string.feature_annotate)
        setContentView(buildUi())

        // With no receiver extra, no connection is attempted. The session stays null, so onDestroy
        // skips pad.finish().
        val receiver = ReceiverExtras.get(intent)
        if (receiver == null) {
            status.text = getString(R.string.status_no_receiver)
            return
        }
        status.text = getString(R.string.status_connecting_to, receiver.name)
        io.execute {
            // Snapshot frames go to onSnapshot; every other frame type is handed to export.
            val s = LinkSession(
                receiver, LinkProtocol.CONTROL_TLS_PORT, ControlPayloads.SESSION_REMOTE,
                HelloPayload.CAP_REMOTE_INPUT or HelloPayload.CAP_ANNOTATION,
                { h, p ->
                    if (h.type == LinkProtocol.TYPE_ANNOT_SNAPSHOT) onSnapshot(p)
                    else export.onFrame(h.type, h.flags, p)
                },
                { e -> ui(disconnectedText(e)) },
            )
            // If connect or the capability check throws, the error text replaces the status and
            // the session is never assigned. Drawing stays disabled because pad.begin() is not
            // reached.
            try {
                s.connect()
                // Assigned only after connect returns, so the sender, pad and export never see a
                // half-open session.
                session = s
                // Without the annotation capability the session is still kept, so onDestroy closes
                // it, but the pad is never begun.
                if (!s.has(HelloPayload.CAP_ANNOTATION)) {
                    ui(getString(R.string.annot_unsupported)); return@execute
                }
                ui(getString(R.string.annot_fetching))
                runOnUiThread {
                    // Enable drawing as soon as the session is live.
                    pad.begin()
                    // Opt-in debug hook: only in debuggable builds via the lc.debug.autosave extra.
                    // 6 s later it draws a fixed stroke and exercises AnnotationExport end-to-end.
                    if (intent.getBooleanExtra(EXTRA_DEBUG_AUTOSAVE, false) &&
                        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    ) {
                        stage.postDelayed({ debugDrawAndSave() }, 6000)
                    }
                }
            } catch (e: Exception) {
                ui(connectErrorText(e))
            }
        }
    }

    override fun onDestroy() {
        // The pad is always built, since buildUi runs before any early return in onCreate.
        // Finishing it only matters once a session existed.
        if (session != null) pad.finish()
        // Close is queued before shutdown(). A shut-down executor still runs tasks already queued,
        // so the close happens after pending sends.
        io.execute { session?.close() }
        io.shutdown()
        super.onDestroy()
    }

    /**
     * Runs on the io thread from the frame callback, so JPEG decoding stays off the UI thread. A
     * payload that fails to decode is dropped without changing lastSeq.
     */
    private fun onSnapshot(payload: ByteArray) {
        val seq = ControlPayloads.snapshotSeq(payload)
        val jpegBytes = ControlPayloads.snapshotJpeg(payload)
        val bmp = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size) ?: return
        // The sequence check and update happen on the UI thread only. For example, if 7 is shown
        // and 6 arrives late, 6 is ignored.
        runOnUiThread {
            if (seq <= lastSeq) return@runOnUiThread     // stale/out-of-order snapshot
            lastSeq = seq
            image.setImageBitmap(bmp)
            pad.clearLocal()                  // fresh slide: drop local ink
            status.text = getString(R.string.annot_ready)
        }
    }

    /**
     * Callable from any thread.
     */
    private fun ui(text: String) = runOnUiThread { status.text = text }

    /** Debug-only ([onCreate] gates the call on FLAG_DEBUGGABLE): sends one known stroke the way a
     *  finger drag would, then asks the receiver to export 2 s later. */
    private fun debugDrawAndSave() {
        // Diagonal across the middle of the page, in 0..32767 normalized coordinates.
        val pts = IntArray(21 * 2)
        // Point i sits at t = i/20. For example, i = 10 gives t = 0.5, so x = (0.3 + 0.2) ×
        // ANNOT_COORD_MAX and y = (0.25 + 0.25) × ANNOT_COORD_MAX, the page center.
        for (i in 0..20) {
            val t = i / 20f                                         // 0..1 along the stroke
            pts[i * 2] = ((0.6f * t + 0.2f) * ControlPayloads.ANNOT_COORD_MAX).toInt()       // 0.2 → 0.8 of width
            pts[i * 2 + 1] = ((t * 0.5f + 0.25f) * ControlPayloads.ANNOT_COORD_MAX).toInt()  // 0.25 → 0.75 of height
        }
        val stroke = ControlPayloads.AnnotStroke(
            0, 9001, 0xFFE53935.toInt(), 14,
            ControlPayloads.ANNOT_END, pts,
        ).encode()
        // Sent on io like live strokes. If the session is null, nothing is sent.
        io.execute { session?.trySend(LinkProtocol.TYPE_ANNOT_STROKE, stroke) }
        stage.postDelayed({
            // The status changes only when request() returns true, both here and for the save
            // button.
            if (export.request()) status.text = getString(R.string.annot_saving)
        }, 2_000)
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun buildUi(): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(BrandUi.DARK_BG)
        }
        // Left: status line above the screenshot + draw pad (16:9 stage).
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this).apply {
            setTextColor(Color.parseColor("#9AA6BA")); textSize = 12f; gravity = Gravity.CENTER
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        left.addView(status)
        // The stage is kept at the largest 16:9 size that fits the box, centered in it.
        val boxing = FrameLayout(this)
        stage = FrameLayout(this)
        image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setBackgroundColor(Color.BLACK)
        }
        // The pad shares the io thread and the session provider, so its strokes queue behind the
        // connect and ahead of the close.
        pad = AnnotationPad(this, io) { session }.apply { keepLocal = true }
        stage.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        stage.addView(pad, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Starts at 0×0. The layout listener below sets the real 16:9 size once the box is
        // measured.
        boxing.addView(stage, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        boxing.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val bw = r - l
            val bh = b - t
            if (bw == 0 || bh == 0) return@addOnLayoutChangeListener
            // Box 1000×500 gives 500×16/9 = 888, so size is 888 and sh = 888×9/16 = 499. Box
            // 800×600 gives 1066, so size is 800 and sh is 450.
            val size = minOf(bw, bh * 16 / 9)          // largest 16:9 that fits the box
            val sh = size * 9 / 16
            val lp = stage.layoutParams
            // The comparison stops an endless cycle, because applying new params triggers another
            // layout. The post moves the change out of the current layout pass.
            if (lp.width != size || lp.height != sh) {
                lp.width = size; lp.height = sh
                stage.post { stage.layoutParams = lp }
            }
        }
        left.addView(boxing, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        row.addView(left, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))

        // Right: palette, tools, page controls.
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }

        // Palette — two swatches per row.
        val swatches = mutableListOf<View>()
        // With an odd number of colours, the last row holds one swatch. Swatches are added in
        // COLORS order, which refreshSwatches relies on when it matches them by index.
        AnnotationPad.COLORS.toList().chunked(2).forEach { pair ->
            val rowView = LinearLayout(this).apply { gravity = Gravity.CENTER }
            pair.forEach { c ->
                val dot = View(this).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) }
                    // Picking a colour also turns the eraser off, then redraws every swatch
                    // border.
                    setOnClickListener { Haptics.tick(it.context); pad.color = c; pad.eraser = false; refreshSwatches(swatches) }
                }
                swatches.add(dot)
                rowView.addView(dot, LinearLayout.LayoutParams(dp(34), dp(34)).apply { setMargins(dp(8), dp(4), dp(8), dp(4)) })
            }
            panel.addView(rowView)
        }
        // Marks the pad's starting colour before any click.
        refreshSwatches(swatches)

        // The pen button flips thickness and relabels itself with the new state. The eraser button
        // clears every swatch highlight through refreshSwatches.
        val toolTop = row2(
            makeButton(getString(R.string.pen_thin)) { b -> pad.thick = !pad.thick; b.text = getString(if (pad.thick) R.string.pen_thick else R.string.pen_thin) },
            makeButton(getString(R.string.eraser)) { pad.eraser = true; refreshSwatches(swatches) },
        )
        panel.addView(toolTop, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        panel.addView(
            row2(
                makeButton(getString(R.string.undo)) { pad.undo() },
                makeButton(getString(R.string.clear_page)) { pad.clearPage(); pad.clearLocal() },
            ),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
        )

        // Page turns.
        val prev = BrandUi.darkButton(this, getString(R.string.key_prev_page))
        prev.bindRemoteKey(sender, 16, 1)
        val next = BrandUi.darkButton(this, getString(R.string.key_next_page))
        next.bindRemoteKey(sender, 16, 2)
        panel.addView(row2(prev, next), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        // Save the annotated pages.
        val capture = BrandUi.darkButton(this, getString(R.string.annot_save)).apply {
            background = BrandUi.ripple(BrandUi.rounded(context, HomeScreen.BRAND, 12), true)
            setTextColor(Color.WHITE)
            setOnClickListener {
                Haptics.tick(it.context)
                if (export.request()) status.text = getString(R.string.annot_saving)
            }
        }
        panel.addView(
            capture,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply { topMargin = dp(12) },
        )

        panel.addView(
            TextView(this).apply {
                text = getString(R.string.annot_page_hint)
                setTextColor(Color.GRAY); textSize = 11f; setPadding(0, dp(8), 0, 0)
            },
        )

        val scroll = ScrollView(this).apply { addView(panel) }
        row.addView(scroll, LinearLayout.LayoutParams(dp(220), MATCH_PARENT))
        return row
    }

    /**
     * Index i must line up with COLORS, and the cast holds because each swatch background is set
     * to a GradientDrawable. While erasing, no swatch is highlighted.
     */
    private fun refreshSwatches(swatches: List<View>) {
        swatches.forEachIndexed { i, v ->
            val on = !pad.eraser && pad.color == AnnotationPad.COLORS[i]
            (v.background as GradientDrawable).setStroke(dp(if (on) 3 else 1), if (on) Color.WHITE else Color.GRAY)
        }
    }

    /**
     * The click handler passes the button itself, so handlers such as the pen toggle can change
     * its label.
     */
    private fun makeButton(label: String, on: (TextView) -> Unit): TextView =
        BrandUi.darkButton(this, label).also { b -> b.setOnClickListener { Haptics.tick(it.context); on(b) } }

    /**
     * Both views get equal weight and a 46 dp height, with 4 dp on each side of the gap.
     */
    private fun row2(a: View, b: View): LinearLayout = LinearLayout(this).apply {
        addView(a, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(4) })
        addView(b, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(4) })
    }

    /**
     * Truncates toward zero. For example, at density 2.75, dp(46) = 126.5, which becomes 126 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** Debug-only extra that triggers [debugDrawAndSave] in debuggable builds. */
        const val EXTRA_DEBUG_AUTOSAVE = "lc.debug.autosave"
    }
}
