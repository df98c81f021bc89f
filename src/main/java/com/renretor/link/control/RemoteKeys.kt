/*
 * Binds a view's touches to press, hold and release messages for one key. Each binding owns its
 * own handler and pressed flag. ACTION_DOWN sends the press and schedules a repeating hold
 * heartbeat and a one-shot haptic. ACTION_UP or ACTION_CANCEL cancels both and sends the release.
 */
package com.renretor.link.control

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.renretor.link.protocol.ControlPayloads

private const val LONG_PRESS_HINT_MS = 450L

/**
 * Makes a remote key send a press on finger-down, sustain by heartbeat, and
 * release on finger-up. A heavy haptic marks a hold of 450 ms.
 */
fun View.bindRemoteKey(sender: RemoteSender, category: Int, action: Int) {
    val handler = Handler(Looper.getMainLooper())
    var pressed = false
    val heartbeat = object : Runnable {
        override fun run() {
            // Ends the repeat chain once the key is no longer pressed.
            if (!pressed) return
            sender.key(category, action, ControlPayloads.KEY_HOLD)
            handler.postDelayed(this, ControlPayloads.KEY_HOLD_INTERVAL_MS.toLong())
        }
    }
    val longHint = Runnable { if (pressed) Haptics.heavy(context) }
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                view.isPressed = true
                Haptics.tick(view.context)
                sender.key(category, action, ControlPayloads.KEY_DOWN)
                // The first hold goes out one interval after the press, not immediately.
                handler.postDelayed(heartbeat, ControlPayloads.KEY_HOLD_INTERVAL_MS.toLong())
                handler.postDelayed(longHint, LONG_PRESS_HINT_MS)
            }
            // Guarded by pressed, so only one release is sent per press even if both up and cancel
            // arrive.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) {
                pressed = false
                view.isPressed = false
                handler.removeCallbacks(heartbeat)
                handler.removeCallbacks(longHint)
                sender.key(category, action, ControlPayloads.KEY_UP)
            }
        }
        // Returning true consumes every event, so the view's own click handling does not run.
        true
    }
}
