/*
 * Lets the user pick one photo or document and sends it to a receiver over a LinkSession, using
 * one background thread for all network and file work. Each send first offers the content and
 * waits for a content result with a matching id. After an accepted offer it streams the bytes in
 * chunks, then waits for a second result that confirms delivery. The session's receive callback
 * feeds results into a queue that the sending code polls, and its disconnect callback writes the
 * status line. The status and thumbnail views exist only once buildUi has run, which onCreate does
 * before any status text is written.
 */
package com.renretor.link.control

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.renretor.link.BrandUi
import com.renretor.link.HomeScreen
import com.renretor.link.R
import com.renretor.link.net.LinkIdentity
import com.renretor.link.net.LinkReceiver
import com.renretor.link.net.LinkSession
import com.renretor.link.net.ReceiverIdentityChangedException
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

/**
 * 向接收端投内容:照片或文档。照片等比缩放到长边 ≤1920 后以 JPEG q90 发出;
 * 文档超过 200MB 直接拦下。
 */
class ContentActivity : AppCompatActivity() {

    /**
     * A single thread runs the connect, castImage, castDocument and close tasks one at a time, in
     * the order they are queued, so a new pick cannot overlap a send still in progress.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Written on the io thread by open, liveSession and send; volatile so reads from other threads
     * see the latest session.
     */
    @Volatile private var session: LinkSession? = null
    private lateinit var status: TextView
    private lateinit var iconBox: FrameLayout
    private var thumb: ImageView? = null
    /**
     * Filled by the session's receive callback and drained only by awaitResult on the io thread;
     * each entry is the pair decoded from a content result frame.
     */
    private val results = LinkedBlockingQueue<IntArray>()   // [id, result]
    /**
     * Every offer, including a resend after an IO failure, takes a fresh id from here.
     */
    private val ids = AtomicInteger(1)
    private var documentMode = false
    // 文档交给接收端后链路可能随即断开;断开时仍显示投递成功文案,不被默认断开提示盖掉。
    @Volatile private var documentHandedOff = false
    /**
     * Kept so the disconnect callback can show it again while documentHandedOff is set.
     */
    @Volatile private var lastDelivered = ""

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts; a
     * null uri means the user cancelled the picker.
     */
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            io.execute { castImage(uri) }
        }

    /**
     * Opens the system document picker filtered to DOC_MIMES; the chosen document is read and sent
     * on the io thread.
     */
    private val pickDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            io.execute { castDocument(uri) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LinkIdentity.init(this)
        // Chooses photo or document mode for the whole screen; buildUi, the picker launched and
        // the success text all depend on it.
        documentMode = intent.getBooleanExtra(EXTRA_DOCUMENT, false)
        title = getString(if (documentMode) R.string.feature_document else R.string.feature_image)
        setContentView(buildUi())

        val receiver = ReceiverExtras.get(intent)
        if (receiver == null) {
            status.text = getString(R.string.status_no_receiver)
            return
        }
        status.text = getString(R.string.status_connecting_to, receiver.name)
        // Connects at once so the first pick usually finds an open session; liveSession reconnects
        // later if the link has dropped.
        io.execute {
            val s = connect() ?: return@execute
            // In document mode, a receiver without the document capability still connects, but the
            // status warns that it does not take documents.
            val takesDocuments = s.has(HelloPayload.CAP_CONTENT_DOCUMENT)
            ui(
                if (documentMode && !takesDocuments)
                    getString(R.string.content_connected_no_doc, receiver.name)
                else
                    getString(R.string.status_connected_to, receiver.name)
            )
        }
    }

    /**
     * Tries the control port first and falls back to the receiver's own TLS port. Any failure
     * except a changed receiver identity triggers the fallback; that identity error is shown right
     * away with no second attempt. Returns null after posting an error text, so every caller
     * simply stops.
     */
    private fun connect(): LinkSession? {
        val receiver = ReceiverExtras.get(intent) ?: return null
        return try {
            open(receiver, LinkProtocol.CONTROL_TLS_PORT)
        } catch (e: Exception) {
            if (e is ReceiverIdentityChangedException) {
                ui(connectErrorText(e))
                return null
            }
            Log.i(TAG, "控制通道投内容不可用,退回投屏端口: ${e.message}")
            try {
                open(receiver, receiver.tlsPort)
            } catch (e2: Exception) {
                ui(connectErrorText(e2))
                null
            }
        }
    }

    /**
     * Asks for image, document and TCP-transport capabilities. The first callback handles frames:
     * only content results are decoded and queued. The second reports a disconnect: it shows the
     * last document success text instead of the disconnect message while documentHandedOff is set.
     */
    private fun open(receiver: LinkReceiver, port: Int): LinkSession {
        val s = LinkSession(
            receiver, port, ControlPayloads.SESSION_CONTENT,
            HelloPayload.CAP_CONTENT_IMAGE or HelloPayload.CAP_CONTENT_DOCUMENT or HelloPayload.CAP_TRANSPORT_TCP,
            { h, p ->
                if (h.type == LinkProtocol.TYPE_CONTENT_RESULT)
                    results.offer(ControlPayloads.decodeIdCode(p))
            },
            { e -> ui(if (documentHandedOff) lastDelivered else disconnectedText(e)) },
        )
        s.connect()
        // Stored only after connect returns, so a failed attempt never replaces the current
        // session with an unconnected one.
        session = s
        return s
    }

    /** 文档投递后链路可能已随接收方接管下线;下一次选择前先确认控制通道仍可用。 */
    private fun liveSession(): LinkSession? {
        // Cleared before each new pick so a disconnect during this send shows the normal
        // disconnect text and not the previous success text.
        documentHandedOff = false
        session?.let { if (it.isOpen) return it }
        ui(getString(R.string.content_reconnecting))
        // Closes the stale session before dropping it, then opens a new one through the same port
        // fallback as the first connect.
        session?.close()
        session = null
        return connect()
    }

    override fun onDestroy() {
        // The close is queued behind any pending cast task instead of running on the main thread;
        // shutdown still lets queued tasks finish but accepts no new ones.
        io.execute { session?.close() }
        io.shutdown()
        super.onDestroy()
    }

    // --- 照片 -----------------------------------------------------------------

    private fun castImage(uri: Uri) {
        // A dead link that cannot be reopened ends here; connect has already posted the reason.
        val s = liveSession() ?: return
        ui(getString(R.string.content_processing_image))
        val jpeg = try {
            compress(uri)
        } catch (e: Exception) {
            ui(getString(R.string.content_read_image_failed, e.message ?: e.javaClass.simpleName))
            return
        }
        // With no display name from the provider, the file is named image.jpg.
        val name = displayName(uri) ?: "image.jpg"
        // Only the document kind sets documentHandedOff and uses the document success text.
        send(s, ControlPayloads.KIND_IMAGE, "image/jpeg", name, "jpg", jpeg)
    }

    private fun castDocument(uri: Uri) {
        val s = liveSession() ?: return
        val name = displayName(uri) ?: "document"
        // The extension is whatever follows the last dot, lowercased: "Report.Final.PDF" gives
        // "pdf", and a name without a dot gives an empty string.
        val ext = name.substringAfterLast('.', "").lowercase()
        // The type comes from the content provider; a generic binary type is used when it reports
        // none.
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        ui(getString(R.string.content_reading, name))
        val bytes = try {
            // Reading stops once past the limit, so a larger file is never held whole in memory.
            contentResolver.openInputStream(uri)!!.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(1 shl 16)
                // Stops as soon as more than the limit has been buffered; the size check below
                // then rejects the file without sending an offer.
                while (out.size() <= MAX_DOCUMENT_BYTES) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            ui(getString(R.string.content_read_file_failed, e.message ?: e.javaClass.simpleName))
            return
        }
        // The limit is 209,715,200 bytes.
        if (bytes.size > MAX_DOCUMENT_BYTES) {
            ui(getString(R.string.content_file_over_limit))
            return
        }
        send(s, ControlPayloads.KIND_DOCUMENT, mime, name, ext, bytes)
    }

    /**
     * 首次发送因 IO 失败时重连并重发一次,再失败就提示用户。
     */
    private fun send(
        s: LinkSession, kind: Int, mime: String, name: String, ext: String, bytes: ByteArray,
    ) {
        try {
            sendOrThrow(s, kind, mime, name, ext, bytes)
        } catch (e: IOException) {
            // On an IO failure the broken session is dropped and one new connection is tried; the
            // whole offer and all chunks are sent again under a new id.
            session?.close()
            session = null
            val s2 = connect() ?: return
            try {
                sendOrThrow(s2, kind, mime, name, ext, bytes)
            } catch (e2: Exception) {
                ui(getString(R.string.content_interrupted, e2.message ?: e2.javaClass.simpleName))
            }
        } catch (e: Exception) {
            // Errors other than IO failures are shown as an interruption with no retry.
            ui(getString(R.string.content_interrupted, e.message ?: e.javaClass.simpleName))
        }
    }

    private fun sendOrThrow(
        s: LinkSession, kind: Int, mime: String, name: String, ext: String, bytes: ByteArray,
    ) {
        // The ids start at 1 and are never reused. The receiver echoes the id in content results,
        // and that is how replies are matched to this offer.
        val id = ids.getAndIncrement()
        // Drops results left over from earlier offers before this one starts, so only replies to
        // the new id are waited for.
        results.clear()
        // The same 80-character name goes into the offer, the progress text and the success text.
        val baseName = name.take(80)
        s.send(
            LinkProtocol.TYPE_CONTENT_OFFER,
            ControlPayloads.ContentOffer(id, kind, mime, baseName, bytes.size.toLong(), 0, "", ext).encode(),
            0, id,
        )
        // The receiver gets 5 seconds to accept or refuse the offer; silence ends the send with no
        // data streamed.
        val code = awaitResult(id, 5) ?: run {
            ui(getString(R.string.content_no_response)); return
        }
        // A refusal is mapped to a readable reason by describe, and no bytes are sent.
        if (code != ControlPayloads.RESULT_OK) { ui(describe(code)); return }

        // The time shown in the success text counts from the accepted offer to the final result,
        // so the offer wait is not included.
        val startedAt = System.currentTimeMillis()
        var offset = 0
        // 按 1MB 分块发送,最后一块带结束标志
        while (offset < bytes.size) {
            // For 2,500,000 bytes the chunks are 0–1,048,576, 1,048,576–2,097,152 and
            // 2,097,152–2,500,000. Only the last one carries the end-of-stream flag.
            val end = min(offset + LinkProtocol.MAX_BLOB_DATA, bytes.size)
            // A zero-length file sends no chunks at all; the loop is skipped and the final result
            // is awaited directly.
            val final = end == bytes.size
            s.send(
                LinkProtocol.TYPE_BLOB_CHUNK,
                ControlPayloads.BlobChunk(id, 0, offset.toLong(), bytes.size.toLong(), bytes.copyOfRange(offset, end)).encode(),
                if (final) LinkProtocol.FLAG_END_OF_STREAM else 0, id,
            )
            offset = end
            // Computed in Long because offset times 100 can pass Int range: at the
            // 209,715,200-byte limit it reaches 20,971,520,000.
            val percent = (offset * 100L / bytes.size).toInt()
            ui(getString(R.string.content_sending, baseName, percent))
        }
        // The receiver gets 30 seconds after the last chunk to confirm delivery.
        val done = awaitResult(id, 30) ?: run { ui(getString(R.string.content_timeout)); return }
        val ms = System.currentTimeMillis() - startedAt
        if (done == ControlPayloads.RESULT_OK) {
            // The size is shown in whole KiB by integer division, so 2,500,000 bytes reads as
            // 2441.
            lastDelivered = getString(
                if (kind == ControlPayloads.KIND_DOCUMENT) R.string.content_sent_doc
                else R.string.content_sent,
                baseName, bytes.size / 1024, ms.toInt(),
            )
            // Only documents keep the success text through a later disconnect; image sends still
            // show the normal disconnect message.
            documentHandedOff = kind == ControlPayloads.KIND_DOCUMENT
            ui(lastDelivered)
        } else ui(describe(done))
    }

    private fun awaitResult(id: Int, seconds: Long): Int? {
        // Polls in 200 ms steps until the deadline. Results carrying another id are taken from the
        // queue and discarded, and null means no matching result arrived in time.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            val r = results.poll(200, TimeUnit.MILLISECONDS) ?: continue
            if (r[0] == id) return r[1]
        }
        return null
    }

    /** ImageDecoder 直接按目标尺寸解码,长边不超过 1920。 */
    private fun compress(uri: Uri): ByteArray {
        // For a 4000×3000 photo the scale is 1920/4000 = 0.48, so it decodes at 1920×1440; photos
        // already within 1920 keep their size because the scale is capped at 1.
        val bitmap: Bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
                    val longEdge = max(info.size.width, info.size.height)
                    // Each side is kept at least 1 pixel so a very thin image never gets a zero
                    // target size.
                    val scale = min(1f, MAX_EDGE.toFloat() / longEdge)
                    decoder.setTargetSize(
                        max((info.size.width * scale).toInt(), 1),
                        max((info.size.height * scale).toInt(), 1),
                    )
                    // Requests a software-backed bitmap rather than a hardware one.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                // Sampled while decoding, then scaled down to the same long edge.
                ImageCast.decode(this, uri, MAX_EDGE).let { b ->
                    val scale = min(1f, MAX_EDGE.toFloat() / max(b.width, b.height))
                    // Only when scaling happens is the decoded bitmap recycled and replaced by the
                    // scaled copy.
                    if (scale == 1f) b
                    else Bitmap.createScaledBitmap(b, max((b.width * scale).toInt(), 1), max((b.height * scale).toInt(), 1), true).also { b.recycle() }
                }
            }

        // The thumbnail is made before the JPEG is written, because the full bitmap is recycled
        // right after compressing.
        showThumbnail(bitmap)
        // JPEG quality 90; the returned bytes are what the offer announces and the chunks carry.
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            bitmap.recycle()
            out.toByteArray()
        }
    }

    private fun showThumbnail(src: Bitmap) {
        // Scales the long edge to at most 480: a 1920×1440 photo gives a 480×360 thumbnail.
        val scale = min(1f, THUMB_EDGE.toFloat() / max(src.width, src.height))
        val scaled = Bitmap.createScaledBitmap(
            src,
            max((src.width * scale).toInt(), 1),
            max((src.height * scale).toInt(), 1),
            true,
        )
        // 无需缩放时 createScaledBitmap 可能直接返回原图,而原图随后会被回收
        val bitmap = if (scaled === src) src.copy(src.config ?: Bitmap.Config.ARGB_8888, false) else scaled
        // Runs on the main thread; in document mode thumb is null and nothing is shown.
        runOnUiThread {
            val t = thumb ?: return@runOnUiThread
            t.setImageBitmap(bitmap)
            t.visibility = View.VISIBLE
            iconBox.visibility = View.GONE
        }
    }

    private fun displayName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Returns null when the provider gives no cursor or no rows.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Codes with no dedicated text are shown with their number.
     */
    private fun describe(code: Int): String = when (code) {
        ControlPayloads.RESULT_BUSY -> getString(R.string.result_busy)
        ControlPayloads.RESULT_UNSUPPORTED -> getString(R.string.result_unsupported)
        ControlPayloads.RESULT_NO_DOCUMENT_APP -> getString(R.string.result_no_doc_app)
        ControlPayloads.RESULT_NO_SPACE -> getString(R.string.result_no_space)
        ControlPayloads.RESULT_TOO_LARGE -> getString(R.string.result_too_large)
        ControlPayloads.RESULT_DENIED -> getString(R.string.result_denied)
        else -> getString(R.string.result_failed_code, code)
    }

    /**
     * Safe to call from the io thread or the session callbacks, since the text is always set on
     * the main thread.
     */
    private fun ui(text: String) = runOnUiThread { status.text = text }

    // --- UI -------------------------------------------------------------------

    private fun buildUi(): View {
        // Builds the screen in code; status and iconBox are assigned in here, and status must
        // exist before any ui call.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(HomeScreen.BG) }
        root.addView(BrandUi.header(this, title))
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(24))
        }

        // This card is the single status line that every connect, progress, error and success
        // message overwrites.
        status = BrandUi.statusCard(this)
        page.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val actionCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(26), dp(20), dp(20))
            background = BrandUi.rounded(context, Color.WHITE, 24, HomeScreen.LINE)
        }

        // 圆角方块底的动作图标;缩略图出来后隐藏
        val iconCircle = FrameLayout(this).apply { background = BrandUi.rounded(context, HomeScreen.WARM_BG, 22) }
        // Kept so showThumbnail can hide the icon once a photo preview is ready.
        iconBox = iconCircle
        iconCircle.addView(ImageView(this).apply {
            setImageResource(if (documentMode) R.drawable.ic_home_document else R.drawable.ic_home_image)
            imageTintList = ColorStateList.valueOf(HomeScreen.WARM)
        }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        actionCard.addView(iconCircle, LinearLayout.LayoutParams(dp(76), dp(76)))
        // Only photo mode gets a thumbnail view; it stays hidden until the first photo is decoded.
        if (!documentMode) {
            val imageThumb = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                maxHeight = dp(220)
                clipToOutline = true
                background = BrandUi.rounded(context, HomeScreen.WARM_BG, 16)
                visibility = View.GONE
            }
            thumb = imageThumb
            actionCard.addView(imageThumb, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        actionCard.addView(TextView(this).apply {
            text = getString(
                if (documentMode) R.string.content_doc_hint else R.string.content_image_hint
            )
            textSize = 13f; setTextColor(HomeScreen.MUTED)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })

        // 大按钮断行:在第一个括号前换行
        val label = Regex("""\s*([（(])""").replaceFirst(
            getString(if (documentMode) R.string.content_pick_document else R.string.content_pick_image),
            "\n$1",
        )
        // The label has its first bracket, ASCII or full-width, moved to a new line with any
        // spaces before it removed, so "Pick (JPG)" becomes "Pick" and "(JPG)" on two lines.
        val pickBtn = BrandUi.primaryButton(
            this, label, if (documentMode) R.drawable.ic_home_document else R.drawable.ic_home_image,
        ).apply {
            setOnClickListener {
                Haptics.tick(context)
                // Documents are filtered by the MIME list below; photos accept any image type.
                if (documentMode) pickDocument.launch(DOC_MIMES) else pickImage.launch("image/*")
            }
        }
        actionCard.addView(pickBtn, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { topMargin = dp(20) })

        page.addView(actionCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })

        // 文档模式下再给标注与遥控两个入口,两按钮平分一行
        if (documentMode) {
            page.addView(LinearLayout(this).apply {
                // The two buttons have zero width and equal weight, so they share the row evenly;
                // each passes the same receiver extras on to the screen it opens.
                isBaselineAligned = false
                addView(BrandUi.secondaryButton(
                    this@ContentActivity, getString(R.string.content_annotate_doc), R.drawable.ic_home_pen,
                ).apply {
                    setOnClickListener {
                        ReceiverExtras.get(intent)?.let {
                            startActivity(ReceiverExtras.put(Intent(context, AnnotateActivity::class.java), it))
                        }
                    }
                }, LinearLayout.LayoutParams(0, dp(56), 1f).apply { rightMargin = dp(5) })
                addView(BrandUi.secondaryButton(
                    this@ContentActivity, getString(R.string.content_open_remote), R.drawable.ic_home_remote,
                ).apply {
                    setOnClickListener {
                        ReceiverExtras.get(intent)?.let { r -> startActivity(ReceiverExtras.put(RemoteActivity.intent(context, 0), r)) }
                    }
                }, LinearLayout.LayoutParams(0, dp(56), 1f).apply { leftMargin = dp(5) })
                BrandUi.uniformIconTextSize(getChildAt(0) as TextView, getChildAt(1) as TextView)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        }

        // The page scrolls inside the root, below a header that stays fixed at the top.
        root.addView(ScrollView(this).apply { addView(page) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * Truncates toward zero: at density 2.75, dp(20) gives 55 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "RenreTor"
        // A true value in this extra switches the screen to document mode.
        const val EXTRA_DOCUMENT = "lc.content.document"
        private const val MAX_EDGE = 1920
        private const val THUMB_EDGE = 480
        // 文档上限 200MB,超出时直接拦下,不发 OFFER
        private const val MAX_DOCUMENT_BYTES = 200 shl 20
        // The document picker shows only files of these types.
        private val DOC_MIMES = arrayOf(
            "application/pdf",
            "text/plain",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        )
    }
}
