package com.renretor.link.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import java.util.concurrent.ExecutorService
import kotlin.math.max

/**
 * Transparent finger whiteboard. Strokes are sent to the receiver as
 * normalized points; the phone also draws its own strokes locally and clears
 * them shortly after each stroke ends unless [keepLocal] is set.
 */
class AnnotationPad(
    context: Context,
    private val io: ExecutorService,
    private val session: () -> LinkSession?,
) : View(context) {

    companion object {
        private const val FLUSH_MS = 30L         // ~33 Hz flush cadence
        private const val LOCAL_INK_MS = 900L    // keep local ink ~1 s
        val COLORS = intArrayOf(
            0xFFFF3B30.toInt(),
            0xFFFFCC00.toInt(),
            0xFF34C759.toInt(),
            0xFF0A84FF.toInt(),
        )
    }

    var color = COLORS[0]
    var eraser = false
    var thick = false
    /** Keep our strokes drawn locally instead of clearing them after a short delay. */
    var keepLocal = false

    private val widthPx: Int
        get() = when {
            eraser -> 48
            thick -> 14
            else -> 6
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val local = ArrayList<Triple<Path, Int, Float>>() // path, color, stroke width(px)
    private var strokeId = 1      // monotonic
    private var path: Path? = null
    private val buffer = ArrayList<Int>() // pending [x,y,...] 0..32767
    private var lastFlush = 0L

    fun begin() {
        command(ControlPayloads.ANNOT_BEGIN)
    }

    fun finish() {
        command(ControlPayloads.ANNOT_FINISH)
    }

    fun undo() {
        // Local strokes are removed only when kept. Otherwise they are transient, and undo goes to
        // the receiver alone.
        if (keepLocal && local.isNotEmpty()) {
            local.removeAt(local.size - 1)
            invalidate()
        }
        command(ControlPayloads.ANNOT_UNDO)
    }

    fun clearLocal() {
        local.clear()
        invalidate()
    }

    fun clearPage() {
        command(ControlPayloads.ANNOT_CLEAR)
    }

    // Sends a point-less annotation command as an annotation stroke message.
    private fun command(flags: Int) {
        val s = session() ?: return
        if (io.isShutdown) return
        io.execute { s.trySend(LinkProtocol.TYPE_ANNOT_STROKE, ControlPayloads.AnnotStroke.command(flags).encode()) }
    }

    private val clearLocalTask = Runnable {
        local.clear()
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Multi-touch events are consumed without adding points or ending the stroke.
        if (e.pointerCount > 1) return true // multi-touch is ignored
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new stroke cancels the pending clear, and lifting reposts it. Local ink
                // therefore vanishes 900 ms after the last stroke ends.
                removeCallbacks(clearLocalTask)
                // Incremented before each stroke, so the first stroke goes out with id 2.
                strokeId += 1
                buffer.clear()
                val p = Path().apply { moveTo(e.x, e.y) }
                // Eraser strokes draw nothing locally (transparent), but keep their entry so undo
                // removes the same stroke here as on the receiver. The local width scales with
                // view width against a 1920 reference: thick (14) on a 1080 px view draws 14 *
                // 1080 / 1920 ≈ 7.9 px.
                local.add(Triple(p, if (eraser) Color.TRANSPARENT else color, widthPx * width / 1920f)) // erase ON the receiver
                path = p
                add(e.x, e.y)
                // Sends the touch-down point at once instead of waiting for the first flush.
                flush(end = false)
            }
            MotionEvent.ACTION_MOVE -> {
                for (h in 0 until e.historySize) {
                    path?.lineTo(e.getHistoricalX(h), e.getHistoricalY(h))
                    add(e.getHistoricalX(h), e.getHistoricalY(h))
                }
                path?.lineTo(e.x, e.y)
                add(e.x, e.y)
                // Flushes at most every 30 ms, or early once 200 points (400 ints) are pending.
                if (SystemClock.uptimeMillis() - lastFlush >= FLUSH_MS || buffer.size >= 400) flush(end = false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                add(e.x, e.y)
                flush(end = true)
                path = null
                if (!keepLocal) postDelayed(clearLocalTask, LOCAL_INK_MS)
            }
        }
        invalidate()
        return true
    }

    private fun add(x: Float, y: Float) {
        // Before layout the size is zero, so points are dropped rather than divided by zero.
        if (width == 0 || height == 0) return
        // Normalizes to 0..32767 of the view size, clamping touches dragged past an edge. For
        // example, x = 540 on a 1080-wide view sends 16383.
        buffer.add((x / width * ControlPayloads.ANNOT_COORD_MAX).toInt().coerceIn(0, ControlPayloads.ANNOT_COORD_MAX))
        buffer.add((y / height * ControlPayloads.ANNOT_COORD_MAX).toInt().coerceIn(0, ControlPayloads.ANNOT_COORD_MAX))
    }

    private fun flush(end: Boolean) {
        // The timer restarts even with no session, so the flush cadence stays steady.
        lastFlush = SystemClock.uptimeMillis()
        val s = session() ?: return
        // An end flush goes out even when empty, so the receiver always sees the end-of-stroke
        // flag.
        if (buffer.isEmpty() && !end) return
        var flags = 0
        if (eraser) flags = flags or ControlPayloads.ANNOT_ERASE
        if (end) flags = flags or ControlPayloads.ANNOT_END
        val msg = ControlPayloads.AnnotStroke(
            0, strokeId, color, widthPx, flags,
            buffer.toIntArray(),
        )
        // Safe to clear here, because the message holds its own copy from toIntArray.
        buffer.clear()
        if (!io.isShutdown) io.execute { s.trySend(LinkProtocol.TYPE_ANNOT_STROKE, msg.encode()) }
    }

    override fun onDraw(canvas: Canvas) {
        for ((p, c, w) in local) {
            paint.color = c
            // Strokes never draw thinner than 2 px, whatever the scaled width.
            paint.strokeWidth = max(2f, w)
            canvas.drawPath(p, paint)
        }
    }
}
