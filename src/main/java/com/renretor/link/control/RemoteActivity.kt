/*
 * Builds a four-page remote control screen and, on a single background thread, opens a link
 * session to the receiver named in the launch intent. Every key, touchpad, pointer and text
 * control sends through one RemoteSender, which reads the current session through a lambda, so
 * controls built before the connection finishes start working once session is set. Switching pages
 * stops both gyro pointers and rebuilds the page view from scratch, and the pointer page calls
 * showPage(2) again to redraw after a mode change. onDestroy queues the session close on the same
 * executor before shutting it down, so the close runs after any pending connect.
 */
package com.renretor.link.control

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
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
 * The remote control over a remote-mode session: page 0 keys, 1 touchpad, 2 pointer (laser or
 * air mouse, by the phone's gyroscope), 3 text.
 *
 * Keys go out as (category, code) through [bindRemoteKey]: category 1 navigation, 2 volume,
 * 3 media, 4 power, 5 streaming apps, 6 editing, 16 page turns.
 */
class RemoteActivity : AppCompatActivity() {

    /**
     * Connect and close both run here, in the order they were submitted, and never on the main
     * thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    @Volatile private var session: LinkSession? = null
    /**
     * The sender gets a provider rather than a session, so it can exist before the connect in
     * onCreate has finished.
     */
    private val sender = RemoteSender(io) { session }
    private lateinit var status: TextView
    private lateinit var pages: FrameLayout
    private val tabs = ArrayList<TextView>()
    private lateinit var laser: LaserGyro
    private lateinit var airMouse: AirMouseGyro
    private var page = 0
    /**
     * Survives showPage(2) rebuilds; any value other than MODE_LASER is treated as the air mouse,
     * because pointerPage only tests for equality with MODE_LASER.
     */
    private var pointerMode = MODE_AIR_MOUSE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkIdentity.init(this)
        // The pointers must exist before showPage, which calls stop on both; touching a lateinit
        // property before it is set throws.
        laser = LaserGyro(this, sender)
        airMouse = AirMouseGyro(this, sender)
        // An out-of-range page from the intent is clamped, e.g. 7 becomes 3 and -1 becomes 0.
        page = intent.getIntExtra(EXTRA_PAGE, 0).coerceIn(0, 3)
        pointerMode = intent.getIntExtra(EXTRA_MODE, MODE_AIR_MOUSE)
        // buildUi assigns pages, tabs and status, so it has to run before showPage and before any
        // status text is set.
        setContentView(buildUi())
        showPage(page)

        val receiver = ReceiverExtras.get(intent)
        // Without a receiver the pages still work, but session stays null.
        if (receiver == null) {
            status.text = getString(R.string.remote_no_receiver)
            return
        }
        status.text = getString(R.string.status_connecting_to, receiver.name)
        io.execute {
            // Asks for remote and text input; incoming frames are ignored and a disconnect is
            // reported in the status line.
            val s = LinkSession(
                receiver, LinkProtocol.CONTROL_TLS_PORT, ControlPayloads.SESSION_REMOTE,
                HelloPayload.CAP_REMOTE_INPUT or HelloPayload.CAP_TEXT_INPUT,
                { _, _ -> },
                { e -> ui(disconnectedText(e)) },
            )
            try {
                s.connect()
                // Assigned only after connect returns, so the sender never sees a session that is
                // still connecting.
                session = s
                // A receiver without CAP_REMOTE_INPUT still keeps the session; only the status
                // text says it is unsupported.
                ui(getString(if (s.has(HelloPayload.CAP_REMOTE_INPUT)) R.string.status_connected_to else R.string.remote_unsupported, receiver.name))
            } catch (e: Exception) {
                ui(connectErrorText(e))
            }
        }
    }

    override fun onPause() {
        // Pointers stop with the page: no laser stays lit behind another app.
        laser.stop()
        airMouse.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Queued behind a connect that may still be running; shutdown lets queued tasks finish but
        // accepts no new ones.
        io.execute { session?.close() }
        io.shutdown()
        super.onDestroy()
    }

    /**
     * Status updates come from the io thread and must be posted to the main thread.
     */
    private fun ui(text: String) = runOnUiThread { status.text = text }

    private fun buildUi(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(BrandUi.DARK_BG)
        addView(BrandUi.header(this@RemoteActivity, getString(R.string.feature_remote)))
        addView(LinearLayout(context).apply {
            setPadding(dp(12), dp(8), dp(12), 0)
            // Tab i opens page i, so this order must match the indexes in showPage.
            listOf(R.string.feature_remote, R.string.feature_touchpad, R.string.feature_pointer, R.string.feature_text)
                .forEachIndexed { i, label ->
                    val tab = BrandUi.darkButton(context, getString(label)).apply { setOnClickListener { showPage(i) } }
                    tabs += tab
                    // Zero width with weight 1 splits the row equally among the four tabs.
                    addView(tab, LinearLayout.LayoutParams(0, dp(40), 1f).apply { if (i > 0) leftMargin = dp(6) })
                }
        })
        status = TextView(context).apply {
            setTextColor(Color.parseColor("#9AA6BA")); textSize = 12f; gravity = Gravity.CENTER
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(12), dp(6), dp(12), dp(6))
        }
        addView(status)
        pages = FrameLayout(context)
        addView(pages, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    private fun showPage(index: Int) {
        page = index
        // Both pointers stop before the old page is removed, so no gyro keeps sending after its
        // pad is gone.
        laser.stop()
        airMouse.stop()
        tabs.forEachIndexed { i, t ->
            t.background = BrandUi.ripple(BrandUi.rounded(this, if (i == index) HomeScreen.BRAND else BrandUi.DARK_SURFACE, 12), true)
        }
        pages.removeAllViews()
        // The else branch covers page 0 and any other index.
        pages.addView(when (index) {
            1 -> touchpadPage()
            2 -> pointerPage()
            3 -> textPage()
            else -> keysPage()
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    // ── Page 0: keys ─────────────────────────────────────────────────────────

    private fun keysPage(): View = ScrollView(this).apply {
        // Each key is a (category, code) pair; power is category 4 code 1 and mute is volume
        // category 2 code 3.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
            addView(row(
                iconKey(R.drawable.ic_rc_power, R.string.key_power, 4, 1),
                iconKey(R.drawable.ic_rc_mute, R.string.key_mute, 2, 3),
                iconKey(R.drawable.ic_rc_settings, R.string.settings, 1, 9),
                iconKey(R.drawable.ic_rc_voice, null, 1, 11),
            ))
            // D-pad: arrows around OK.
            addView(row(spacer(), textKey("▲", 1, 1), spacer()), gap(10))
            // D-pad codes in category 1: up 1, down 2, left 3, right 4, and OK 5.
            addView(row(textKey("◀", 1, 3), textKey(getString(R.string.key_enter), 1, 5), textKey("▶", 1, 4)), gap(6))
            addView(row(spacer(), textKey("▼", 1, 2), spacer()), gap(6))
            addView(row(
                iconKey(R.drawable.ic_rc_back, R.string.key_back, 1, 6),
                iconKey(R.drawable.ic_rc_home, R.string.key_home, 1, 7),
                iconKey(R.drawable.ic_rc_menu, R.string.key_menu, 1, 8),
                iconKey(R.drawable.ic_rc_apps, null, 1, 10),
            ), gap(12))
            // Volume down is code 2 and up is code 1; page turns are category 16 with previous 1
            // and next 2.
            addView(row(
                iconKey(R.drawable.ic_rc_vol_down, R.string.key_vol_down, 2, 2),
                iconKey(R.drawable.ic_rc_vol_up, R.string.key_vol_up, 2, 1),
                iconKey(R.drawable.ic_rc_prev, R.string.key_prev_page, 16, 1),
                iconKey(R.drawable.ic_rc_next, R.string.key_next_page, 16, 2),
            ), gap(8))
            addView(row(
                iconKey(R.drawable.ic_rc_rewind, R.string.key_rewind, 3, 2),
                iconKey(R.drawable.ic_rc_play, R.string.key_play_pause, 3, 1),
                iconKey(R.drawable.ic_rc_forward, R.string.key_forward, 3, 3),
            ), gap(8))
            // Streaming-app keys are category 5, with the app number 1 to 4 as the code.
            addView(row(
                logoKey(R.drawable.logo_youtube, 1), logoKey(R.drawable.logo_netflix, 2),
                logoKey(R.drawable.logo_prime, 3), logoKey(R.drawable.logo_disney, 4),
            ), gap(12))
            addView(hint(R.string.remote_hold_hint), gap(10))
        })
    }

    /** An icon over its name; without [label] the icon carries its word itself. */
    private fun iconKey(icon: Int, label: Int?, category: Int, code: Int): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = BrandUi.ripple(BrandUi.rounded(context, BrandUi.DARK_SURFACE, 14), true)
        // Without a label the icon is drawn larger and no contentDescription is set.
        if (label == null) {
            addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(30), dp(30)))
        } else {
            contentDescription = getString(label)
            addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(TextView(context).apply {
                text = getString(label); textSize = 10f; setTextColor(BrandUi.DARK_TEXT); maxLines = 1
            })
        }
        // Bound on the whole cell, so a touch on either the icon or the label sends the key.
        bindRemoteKey(sender, category, code)
    }

    private fun textKey(label: String, category: Int, code: Int): View =
        BrandUi.darkButton(this, label).apply { bindRemoteKey(sender, category, code) }

    private fun logoKey(logo: Int, app: Int): View = ImageView(this).apply {
        setImageResource(logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(6), dp(6), dp(6), dp(6))
        background = BrandUi.ripple(BrandUi.rounded(context, BrandUi.DARK_SURFACE, 14), true)
        bindRemoteKey(sender, 5, app)
    }

    // ── Page 1: touchpad ─────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun touchpadPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(16))
        addView(TextView(context).apply {
            text = getString(R.string.touchpad_hint)
            setTextColor(Color.parseColor("#9AA6BA")); textSize = 13f; gravity = Gravity.CENTER
            background = BrandUi.rounded(context, BrandUi.DARK_SURFACE, 18)
            setPadding(dp(24), dp(24), dp(24), dp(24))
            // The hint text view itself is the touch surface and fills the remaining height of the
            // page.
            setOnTouchListener(TouchpadGestures(context, sender))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(row(
            clickButton(getString(R.string.touchpad_left), 1),
            clickButton(getString(R.string.touchpad_right), 2),
        ), gap(10))
    }

    /** Presses [button] (1 left, 2 right) once, as a touchpad tap does. */
    private fun clickButton(label: String, button: Int): View =
        BrandUi.darkButton(this, label).apply {
            // The third byte of the mouse message carries the button number.
            setOnClickListener { Haptics.tick(context); sender.mouse(byteArrayOf(7, 5, button.toByte())) }
        }

    // ── Page 2: pointer ──────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun pointerPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(16))
        // Read once when the page is built; the mode buttons change pointerMode and rebuild
        // through showPage(2), which also stops whichever pointer was running.
        val laserMode = pointerMode == MODE_LASER
        addView(row(
            modeButton(R.string.pointer_mode_laser, laserMode) { pointerMode = MODE_LASER; showPage(2) },
            modeButton(R.string.pointer_mode_mouse, !laserMode) { pointerMode = MODE_AIR_MOUSE; showPage(2) },
        ))
        // Only the gyro of the chosen mode decides whether the pad is enabled.
        val supported = if (laserMode) laser.supported else airMouse.supported
        // Without gyro support the no-gyro hint is shown for either mode.
        addView(hint(if (!supported) R.string.laser_no_gyro else if (laserMode) R.string.laser_hint else R.string.airmouse_hint), gap(12))
        // Held down, the phone's turns move the pointer; let go and it stops.
        val pad = TextView(context).apply {
            text = getString(if (laserMode) R.string.laser_pad_hint else R.string.airmouse_pad_hint)
            setTextColor(BrandUi.DARK_TEXT); textSize = 16f; gravity = Gravity.CENTER; typeface = BrandUi.heavy(700)
            background = BrandUi.rounded(context, if (supported) HomeScreen.BRAND else BrandUi.DARK_SURFACE, 22)
            isEnabled = supported
            contentDescription = getString(if (laserMode) R.string.laser_button else R.string.feature_airmouse)
            setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { Haptics.tick(context); if (laserMode) laser.start() else airMouse.start() }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (laserMode) laser.stop() else airMouse.stop()
                }
                // Returning true on ACTION_DOWN is what makes the view receive the later UP or
                // CANCEL that stops the pointer.
                supported
            }
        }
        addView(pad, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
        // Only the air mouse gets a click button, which presses button 1; the laser has none.
        if (!laserMode) addView(clickButton(getString(R.string.airmouse_click), 1), LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
    }

    private fun modeButton(label: Int, on: Boolean, onClick: () -> Unit): View =
        BrandUi.darkButton(this, getString(label)).apply {
            // The selected mode replaces the dark background with the brand colour.
            if (on) background = BrandUi.ripple(BrandUi.rounded(context, HomeScreen.BRAND, 12), true)
            setOnClickListener { onClick() }
        }

    // ── Page 3: text ─────────────────────────────────────────────────────────

    private fun textPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(16))
        addView(hint(R.string.keyboard_hint))
        val input = EditText(context).apply {
            hint = getString(R.string.text_input_hint)
            setTextColor(BrandUi.DARK_TEXT); setHintTextColor(Color.parseColor("#6B778C"))
            background = BrandUi.rounded(context, BrandUi.DARK_SURFACE, 14)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minLines = 3
            gravity = Gravity.TOP
        }
        addView(input, gap(10))
        addView(BrandUi.primaryButton(context, getString(R.string.text_send)).apply {
            setOnClickListener {
                // Trimmed before the empty check, so over-long text is cut to fit rather than
                // refused.
                val text = limit(input.text.toString())
                // Empty text is not sent.
                if (text.isEmpty()) return@setOnClickListener
                Haptics.tick(context)
                sender.text(text)
                // The field is cleared only after the text has been handed to the sender.
                input.setText("")
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        // Editing keys are category 6: enter 1, delete 2, space 3.
        addView(row(
            textKey(getString(R.string.key_enter), 6, 1),
            textKey(getString(R.string.key_delete), 6, 2),
            textKey(getString(R.string.key_space), 6, 3),
        ), gap(10))
        addView(hint(R.string.text_hint_focus), gap(10))
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun row(vararg views: View): LinearLayout = LinearLayout(this).apply {
        // Equal-width cells 52 dp high, with an 8 dp gap before every cell but the first.
        views.forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(0, dp(52), 1f).apply { if (i > 0) leftMargin = dp(8) })
        }
    }

    /**
     * Fills a row slot so the up and down arrows line up above and below OK.
     */
    private fun spacer(): View = View(this)

    private fun hint(text: Int): TextView = TextView(this).apply {
        this.text = getString(text); textSize = 12f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#9AA6BA"))
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * Truncates toward zero, e.g. 12 dp at density 2.75 is 33 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_PAGE = "lc.remote.page"
        private const val EXTRA_MODE = "lc.remote.mode"
        private const val MODE_AIR_MOUSE = 0
        private const val MODE_LASER = 1

        /** Opens [page] (0 keys, 1 touchpad, 2 pointer, 3 text); for the pointer [mode] 1 is the laser. */
        fun intent(context: Context, page: Int, mode: Int = 0): Intent =
            Intent(context, RemoteActivity::class.java).putExtra(EXTRA_PAGE, page).putExtra(EXTRA_MODE, mode)

        /** The longest start of [text] that fits a TEXT message (4 KiB of UTF-8). */
        fun limit(text: String): String {
            // Bytes is the UTF-8 size so far and end is the UTF-16 index just past the last code
            // point that fits.
            var bytes = 0
            var end = 0
            while (end < text.length) {
                val cp = text.codePointAt(end)
                // UTF-8 length from the code point: "é" (0xE9) takes 2 bytes and an emoji above
                // 0xFFFF takes 4; a lone surrogate falls in the 3-byte range.
                val size = when { cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4 }
                // Stops at the first code point that would overflow: if the cap is 4096, 4095
                // ASCII chars followed by "é" gives 4097, so only the 4095 chars are kept.
                if (bytes + size > ControlPayloads.MAX_TEXT_BYTES) break
                bytes += size
                // charCount is 2 for a surrogate pair, so the cut never splits a pair.
                end += Character.charCount(cp)
            }
            return text.substring(0, end)
        }
    }
}
