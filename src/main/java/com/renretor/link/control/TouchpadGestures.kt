/*
 * Interprets touches as mouse moves, clicks, drags and scrolls, and sends each as a mouse body
 * through the sender. All gesture state is reset on ACTION_DOWN. ACTION_MOVE decides, the first
 * time the finger leaves the tap slop, whether a hold has become a drag, then routes deltas to
 * move for one finger or to scroll for two. ACTION_UP flushes pending motion, then releases a drag
 * or classifies a tap. Moves are throttled with fractional remainders kept, and scroll distance
 * becomes whole clicks along one locked axis.
 */
package com.renretor.link.control

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Pointer gestures:
 *  - 1 finger move  -> relative move.
 *  - 1 finger tap   -> click, tick haptic.
 *  - 2 finger tap   -> click, heavy haptic.
 *  - hold 450 ms (1 finger), then move -> drag, heavy haptic.
 *  - 2 finger drag  -> scroll.
 *
 * Mouse bodies: [7, 1, dx, dy] move, [7, 2, button] press, [7, 3, button] release,
 * [7, 5, button] click (button 1 left, 2 right), [7, 4, clicks] / [7, 7, clicks] scroll.
 */
internal class TouchpadGestures(
    private val context: Context,
    private val sender: RemoteSender,
) : View.OnTouchListener {

    private val density = context.resources.displayMetrics.density
    /**
     * Ten dp in pixels; motion within this radius of the down point still counts as a tap.
     */
    private val tapSlop = 10f * density
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var downTime = 0L
    /**
     * Pointer motion not yet sent, kept between events so slow swipes aren't lost to rounding.
     */
    private var accX = 0f; private var accY = 0f
    private var scrollAccX = 0f; private var scrollAccY = 0f
    // Scroll axis lock: 0 = undecided, 1 = vertical, 2 = horizontal. First
    // decisive motion wins and sticks until the next touch starts.
    private var scrollAxis = 0
    /**
     * Stays set until the next touch starts, so after one finger lifts, further motion is ignored
     * rather than moving the pointer.
     */
    private var twoFinger = false
    private var moved = false
    private var dragging = false
    private var lastSend = 0L

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                downTime = SystemClock.uptimeMillis()
                accX = 0f; accY = 0f
                scrollAccX = 0f; scrollAccY = 0f; scrollAxis = 0
                twoFinger = false; moved = false; dragging = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger during a drag doesn't switch to scrolling; the drag continues.
                if (!dragging) {
                    twoFinger = true
                    // Re-anchors so the next delta starts from where the first finger is now.
                    lastX = e.getX(0); lastY = e.getY(0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val fx = e.getX(0); val fy = e.getY(0)
                val dx = fx - lastX; val dy = fy - lastY
                lastX = fx; lastY = fy
                // moved latches, so this check only runs until the finger first leaves the slop
                // around the down point.
                if (!moved && hypot((fx - downX).toDouble(), (fy - downY).toDouble()).toFloat() > tapSlop) {
                    moved = true
                    // A drag starts only when the finger leaves the slop after
                    // a 450 ms hold.
                    if (!twoFinger && SystemClock.uptimeMillis() - downTime >= DRAG_HOLD_MS) {
                        dragging = true
                        Haptics.heavy(context)
                        // Presses button 1; it is released on up or cancel.
                        sender.mouse(byteArrayOf(7, 2, 1))
                    }
                }
                when {
                    twoFinger && e.pointerCount >= 2 -> scroll(dx, dy)
                    !twoFinger -> move(dx, dy)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Motion held back by the throttle goes out before any release or click.
                flushMove()
                if (dragging) {
                    sender.mouse(byteArrayOf(7, 3, 1))
                } else if (!moved && SystemClock.uptimeMillis() - downTime < TAP_MS) {
                    if (twoFinger) {
                        Haptics.heavy(context)
                        sender.mouse(byteArrayOf(7, 5, 2))
                    } else { Haptics.tick(context); sender.mouse(byteArrayOf(7, 5, 1)) }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel releases a held drag but never produces a click.
                if (dragging) sender.mouse(byteArrayOf(7, 3, 1))
            }
        }
        return true
    }

    private fun move(dx: Float, dy: Float) {
        accX += dx * SENSITIVITY; accY += dy * SENSITIVITY
        val now = SystemClock.uptimeMillis()
        // Within 16 ms of the last send, deltas only accumulate.
        if (now - lastSend < THROTTLE_MS) return
        flushMove()
    }

    /** Dispatch the accumulated movement immediately, so a release lands at
     *  the swipe's final position. */
    private fun flushMove() {
        lastSend = SystemClock.uptimeMillis()
        // roundToInt rounds to nearest: an accumulated 2.6 sends 3 and leaves -0.4.
        var dx = accX.roundToInt(); var dy = accY.roundToInt()
        accX -= dx; accY -= dy
        // Each axis must fit a signed byte, so large jumps split into chunks of at most 127; a
        // zero result sends nothing.
        while (dx != 0 || dy != 0) {
            val sx = dx.coerceIn(-127, 127); val sy = dy.coerceIn(-127, 127)
            sender.mouse(
                byteArrayOf(
                    7,
                    1,
                    sx.toByte(),
                    sy.toByte(),
                ),
            )
            dx -= sx; dy -= sy
        }
    }

    private fun scroll(dx: Float, dy: Float) {
        scrollAccX += dx; scrollAccY += dy
        // Pixel distance per scroll click; at density 2 it is 24 px.
        val step = SCROLL_STEP_DP * density
        // Axis lock: commit to the first direction with 4 dp of dominant motion.
        if (scrollAxis == 0) {
            val ax = abs(scrollAccX); val ay = abs(scrollAccY)
            // At density 2, the lock needs more than 8 px on the dominant axis; until then no
            // clicks are sent.
            if (ay > AXIS_LOCK_DP * density && ay > ax) scrollAxis = 1
            else if (ax > AXIS_LOCK_DP * density && ax > ay) scrollAxis = 2
        }
        when (scrollAxis) {
            1 -> {
                // toInt truncates, so 50 px at a 24 px step gives 2 clicks and keeps 2 px.
                val clicks = (scrollAccY / step).toInt()
                if (clicks != 0) {
                    scrollAccY -= clicks * step
                    // The sign is inverted, so those 2 clicks send -2, and one event is capped at
                    // 5 clicks either way.
                    val c = (-clicks).coerceIn(-5, 5).toByte()
                    sender.mouse(byteArrayOf(7, 4, c))
                }
            }
            2 -> {
                val clicks = (scrollAccX / step).toInt()
                if (clicks != 0) {
                    scrollAccX -= clicks * step
                    val c = (-clicks).coerceIn(-5, 5).toByte()
                    sender.mouse(byteArrayOf(7, 7, c))
                }
            }
        }
    }

    companion object {
        private const val SENSITIVITY = 0.8f
        private const val SCROLL_STEP_DP = 12f
        private const val AXIS_LOCK_DP = 4f
        private const val TAP_MS = 250L
        private const val DRAG_HOLD_MS = 450L
        private const val THROTTLE_MS = 16L
    }
}
