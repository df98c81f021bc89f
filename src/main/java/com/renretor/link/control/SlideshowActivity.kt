/*
 * Lets the user pick photos or a folder, shows one photo at a time locally and sends it to the
 * receiver over a content session, with a main-looper timer that advances while playing.
 * Connecting, folder listing, thumbnail and preview decoding and every send are queued on one
 * executor, so photos go out one at a time in the order they were requested. Result frames are
 * decoded into (id, code) arrays and queued in results, which ImageCast.sendImage receives
 * together with a fresh id. Photos, index, playing and intervalIndex are changed only on the main
 * thread, and background work posts status text back through ui.
 */
package com.renretor.link.control

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.renretor.link.BrandUi
import com.renretor.link.R
import com.renretor.link.net.LinkIdentity
import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Slideshow: photos (picked, or every photo of a folder) shown one by one on the receiver over a
 * content-mode session, with play / pause / previous / next at a chosen interval.
 */
class SlideshowActivity : AppCompatActivity() {

    /** One thread: connect, then each photo's send in order. */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Runs the advance timer on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the io thread after connect and read by send on the same thread; onDestroy closes it
     * through the executor.
     */
    @Volatile private var session: LinkSession? = null
    /** (id, code) results from the session's frame callback. */
    private val results = LinkedBlockingQueue<IntArray>()
    /**
     * Starts at 1; each send takes the next id with getAndIncrement.
     */
    private val ids = AtomicInteger(1)
    private var photos: List<Uri> = emptyList()
    private var index = 0
    private var playing = false
    /**
     * Index into INTERVALS_S; 1 starts the show at 5 seconds.
     */
    private var intervalIndex = 1
    private var autoplay = false

    private lateinit var status: TextView
    private lateinit var preview: ImageView
    private lateinit var position: TextView
    private lateinit var playButton: TextView
    private lateinit var intervalButton: TextView
    private lateinit var thumbs: LinearLayout

    private val advance = object : Runnable {
        override fun run() {
            // Once playing is false the runnable returns without rescheduling itself, which ends
            // the loop.
            if (!playing || photos.isEmpty()) return
            // Wraps around: with 4 photos, index 3 moves to 0.
            show((index + 1) % photos.size)
            // Re-posts itself after each step, e.g. interval 10 gives a 10000 ms delay.
            main.postDelayed(this, INTERVALS_S[intervalIndex] * 1000L)
        }
    }

    /**
     * A cancelled picker yields an empty list and leaves the current photos unchanged.
     */
    private val pickPhotos = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) load(uris)
    }

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree == null) return@registerForActivityResult
        status.text = getString(R.string.slideshow_reading_folder)
        io.execute {
            // Any failure while listing is treated as an empty folder; the listing waits behind
            // any send already queued.
            val found = try { ImageCast.listImages(this, tree) } catch (e: Exception) { emptyList() }
            runOnUiThread {
                // load touches views and photos, so it runs back on the main thread.
                if (found.isEmpty()) status.text = getString(R.string.slideshow_folder_empty) else load(found)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkIdentity.init(this)
        autoplay = intent.getBooleanExtra(EXTRA_DEBUG_AUTOPLAY, false)
        setContentView(buildUi())
        // Position keeps the empty title, while the status line is overwritten by the receiver
        // check below.
        showEmpty()

        val receiver = ReceiverExtras.get(intent)
        if (receiver == null) {
            status.text = getString(R.string.status_no_receiver)
            return
        }
        status.text = getString(R.string.status_connecting_to, receiver.name)
        io.execute {
            val s = LinkSession(
                receiver, LinkProtocol.CONTROL_TLS_PORT, ControlPayloads.SESSION_CONTENT, HelloPayload.CAP_CONTENT_IMAGE,
                { h, p -> if (h.type == LinkProtocol.TYPE_CONTENT_RESULT) results.offer(ControlPayloads.decodeIdCode(p)) },
                { e -> ui(disconnectedText(e)) },
            )
            try {
                s.connect()
                session = s
                // A receiver without CAP_CONTENT_IMAGE keeps the session, but send then only
                // reports unsupported.
                ui(getString(if (s.has(HelloPayload.CAP_CONTENT_IMAGE)) R.string.status_connected_to else R.string.slideshow_unsupported, receiver.name))
            } catch (e: Exception) {
                ui(connectErrorText(e))
            }
        }
    }

    override fun onDestroy() {
        // The timer is removed first so advance cannot call show and queue work on an executor
        // that is shut down, which would throw.
        main.removeCallbacks(advance)
        io.execute { session?.close() }
        io.shutdown()
        super.onDestroy()
    }

    private fun load(uris: List<Uri>) {
        // Replaces any earlier list; index is reset by show(0) below.
        photos = uris
        thumbs.removeAllViews()
        uris.forEachIndexed { i, uri ->
            val thumb = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(BrandUi.DARK_SURFACE)
                setOnClickListener { show(i) }
            }
            thumbs.addView(thumb, LinearLayout.LayoutParams(dp(64), dp(64)).apply { rightMargin = dp(6) })
            // Each thumbnail decode is queued before show(0) queues the first send, so all
            // thumbnails are decoded before that photo goes out.
            io.execute {
                val bmp = runCatching { ImageCast.decode(this, uri, ImageCast.THUMB_EDGE) }.getOrNull()
                if (bmp != null) runOnUiThread { thumb.setImageBitmap(bmp) }
            }
        }
        show(0)
        // Autoplay starts the timer only after the first photo has been shown.
        if (autoplay) setPlaying(true)
    }

    /** Shows photo [i] here and sends it to the receiver. */
    private fun show(i: Int) {
        if (photos.isEmpty()) return
        index = i
        val uri = photos[i]
        position.text = getString(R.string.slideshow_position, i + 1, photos.size)
        // Dims every thumbnail except the current one.
        for (t in 0 until thumbs.childCount) thumbs.getChildAt(t).alpha = if (t == i) 1f else 0.5f
        io.execute {
            val bmp = runCatching { ImageCast.decode(this, uri, ImageCast.PREVIEW_EDGE) }.getOrNull()
            // If the user moved on meanwhile, a late decode does not replace the newer preview; a
            // failed decode gives null and clears it.
            runOnUiThread { if (index == i) preview.setImageBitmap(bmp) }
            // Every show queues a send, so quick taps on next send each photo passed in turn.
            send(uri)
        }
    }

    /** Runs on [io]: compress and push one photo, then say how it went. */
    private fun send(uri: Uri) {
        // With no open session the photo is only shown locally.
        val s = session?.takeIf { it.isOpen } ?: return
        if (!s.has(HelloPayload.CAP_CONTENT_IMAGE)) { ui(getString(R.string.slideshow_unsupported)); return }
        val name = ImageCast.displayName(this, uri) ?: "photo.jpg"
        try {
            val jpeg = ImageCast.compress(this, uri)
            val startedAt = System.currentTimeMillis()
            val code = ImageCast.sendImage(s, results, ids.getAndIncrement(), name, jpeg) {
                ui(getString(R.string.content_sending, name, it))
            }
            // Null is reported as a timeout; for success the size is whole KiB, e.g. 250000 bytes
            // shows 244, plus the elapsed milliseconds.
            ui(when (code) {
                null -> getString(R.string.content_timeout)
                ControlPayloads.RESULT_OK -> getString(R.string.content_sent, name, jpeg.size / 1024, (System.currentTimeMillis() - startedAt).toInt())
                else -> getString(R.string.result_failed_code, code)
            })
        } catch (e: Exception) {
            ui(getString(R.string.content_interrupted, e.message ?: e.javaClass.simpleName))
        }
    }

    private fun setPlaying(on: Boolean) {
        // Playing can't start with no photos.
        playing = on && photos.isNotEmpty()
        // Clearing the pending step first means a repeat call restarts the delay and never leaves
        // two steps pending.
        main.removeCallbacks(advance)
        if (playing) main.postDelayed(advance, INTERVALS_S[intervalIndex] * 1000L)
        BrandUi.setIconText(
            playButton, getString(if (playing) R.string.slideshow_pause else R.string.slideshow_play),
            if (playing) R.drawable.ic_slide_pause else R.drawable.ic_slide_play, Color.WHITE,
        )
    }

    private fun showEmpty() {
        position.text = getString(R.string.slideshow_empty_title)
        status.text = getString(R.string.slideshow_empty_detail)
    }

    private fun ui(text: String) = runOnUiThread { status.text = text }

    private fun buildUi(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(BrandUi.DARK_BG)
        addView(BrandUi.header(this@SlideshowActivity, getString(R.string.feature_slideshow)))
        status = TextView(context).apply {
            setTextColor(Color.parseColor("#9AA6BA")); textSize = 12f; gravity = Gravity.CENTER
            setPadding(dp(12), dp(4), dp(12), dp(4))
        }
        addView(status)
        preview = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
        }
        addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { setMargins(dp(12), dp(4), dp(12), dp(4)) })
        position = TextView(context).apply {
            setTextColor(BrandUi.DARK_TEXT); textSize = 15f; gravity = Gravity.CENTER; typeface = BrandUi.heavy(700)
        }
        addView(position)
        thumbs = LinearLayout(context).apply { setPadding(dp(12), dp(6), dp(12), dp(6)) }
        addView(HorizontalScrollView(context).apply { addView(thumbs) })

        playButton = BrandUi.primaryButton(context, getString(R.string.slideshow_play), R.drawable.ic_slide_play).apply {
            setOnClickListener { setPlaying(!playing) }
        }
        addView(LinearLayout(context).apply {
            setPadding(dp(12), dp(4), dp(12), 0)
            addView(slideButton(R.string.slideshow_prev, R.drawable.ic_slide_prev) {
                // Wraps backward: at index 0 of 5 photos, (0 - 1 + 5) % 5 gives 4.
                if (photos.isNotEmpty()) show((index - 1 + photos.size) % photos.size)
            }, LinearLayout.LayoutParams(0, dp(52), 1f))
            addView(playButton, LinearLayout.LayoutParams(0, dp(52), 1.4f).apply { setMargins(dp(8), 0, dp(8), 0) })
            addView(slideButton(R.string.slideshow_next, R.drawable.ic_slide_next) {
                if (photos.isNotEmpty()) show((index + 1) % photos.size)
            }, LinearLayout.LayoutParams(0, dp(52), 1f))
        })
        intervalButton = BrandUi.darkButton(context, "").apply {
            setOnClickListener {
                // Cycles 3, 5, 10, 15, 30 seconds, then back to 3.
                intervalIndex = (intervalIndex + 1) % INTERVALS_S.size
                text = getString(R.string.slideshow_interval, INTERVALS_S[intervalIndex])
                // Restarts the timer so the new interval takes effect at once.
                if (playing) setPlaying(true)
            }
            text = getString(R.string.slideshow_interval, INTERVALS_S[intervalIndex])
        }
        addView(LinearLayout(context).apply {
            setPadding(dp(12), dp(8), dp(12), dp(16))
            addView(intervalButton, LinearLayout.LayoutParams(0, dp(46), 1f))
            addView(slideButton(R.string.slideshow_pick_photos, R.drawable.ic_home_image) {
                pickPhotos.launch(arrayOf("image/*"))
            }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(8), 0, dp(8), 0) })
            addView(slideButton(R.string.slideshow_pick_folder, R.drawable.ic_slide_folder) {
                // No starting folder is suggested to the folder picker.
                pickFolder.launch(null)
            }, LinearLayout.LayoutParams(0, dp(46), 1f))
        })
    }

    private fun slideButton(label: Int, icon: Int, onClick: () -> Unit): TextView =
        BrandUi.darkButton(this, getString(label)).apply {
            BrandUi.setIconText(this, getString(label), icon, BrandUi.DARK_TEXT)
            setOnClickListener { Haptics.tick(context); onClick() }
        }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_DEBUG_AUTOPLAY = "lc.debug.autoplay"
        // Seconds between slides, indexed by intervalIndex.
        private val INTERVALS_S = intArrayOf(3, 5, 10, 15, 30)
    }
}
