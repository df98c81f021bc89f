/*
 * Turns gyroscope rotation rates into relative laser-pointer moves and sends them as remote
 * packets through the sender. start centres the pointer, registers for game-rate sensor events and
 * arms a heartbeat. onSensorChanged smooths two axes, accumulates scaled deltas and sends at most
 * once per throttle window. stop unregisters, cancels the heartbeat and hides the pointer. Every
 * packet goes through send, which stamps lastSend.
 */
package com.renretor.link.control

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import kotlin.math.abs

/**
 * Spatial laser pointer driven by the gyroscope, sent through [RemoteSender].
 */
class LaserGyro(
    context: Context,
    private val sender: RemoteSender,
) : SensorEventListener {

    /**
     * Null when the service is unavailable; gyro is then null too, and supported reports false.
     */
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val gyro = sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    val supported get() = gyro != null

    private var running = false
    private var filteredX = 0f
    private var filteredZ = 0f
    /**
     * Fractional pixel remainders carried between events, so slow rotation still adds up to whole
     * moves.
     */
    private var accDx = 0f
    private var accDy = 0f
    /**
     * Uptime of the latest packet of any kind; both the throttle and the heartbeat measure from
     * it.
     */
    private var lastSend = 0L
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        val g = gyro ?: return
        if (running) return
        running = true
        // Filters and remainders are cleared so motion from a previous run doesn't leak into the
        // first move.
        filteredX = 0f; filteredZ = 0f; accDx = 0f; accDy = 0f
        send(ControlPayloads.LASER_CENTER, 0, 0)
        sensors?.registerListener(this, g, SensorManager.SENSOR_DELAY_GAME)
        // Heartbeat re-sends a zero move while nothing else has been sent.
        main.postDelayed(heartbeat, HEARTBEAT_MS)
    }

    fun stop() {
        if (!running) return
        running = false
        sensors?.unregisterListener(this)
        main.removeCallbacks(heartbeat)
        send(ControlPayloads.LASER_HIDE, 0, 0)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!running) return
        // Exponential smoothing: with ALPHA 0.8, a reading of 1.0 from a zero state gives 0.2.
        filteredX = ALPHA * filteredX + (1f - ALPHA) * event.values[0] // pitch
        filteredZ = ALPHA * filteredZ + (1f - ALPHA) * event.values[2] // yaw

        val pitch = if (abs(filteredX) > DEADZONE) filteredX else 0f
        val yaw = if (abs(filteredZ) > DEADZONE) filteredZ else 0f
        // Example: a filtered yaw of 0.2 adds -0.2 * 1.5 * 15 = -4.5 to accDx.
        accDx += -yaw * SENSITIVITY * BASE_SCALE
        accDy += -pitch * SENSITIVITY * BASE_SCALE

        val now = SystemClock.uptimeMillis()
        if (now - lastSend < THROTTLE_MS) return
        // toInt truncates toward zero, so -4.5 sends -4 and leaves -0.5 for later.
        var dx = accDx.toInt()
        var dy = accDy.toInt()
        if (dx == 0 && dy == 0) return
        accDx -= dx; accDy -= dy
        // Each packet carries one signed byte per axis, so large deltas go out in chunks; 300
        // becomes 127, 127 and 46.
        while (dx != 0 || dy != 0) {
            val sx = dx.coerceIn(-127, 127); val sy = dy.coerceIn(-127, 127)
            send(ControlPayloads.LASER_MOVE, sx, sy); dx -= sx; dy -= sy
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun send(mode: Int, dx: Int, dy: Int) {
        lastSend = SystemClock.uptimeMillis()
        sender.raw(LinkProtocol.TYPE_REMOTE_PACKET, ControlPayloads.encodeLaser(mode, dx, dy))
    }

    private val heartbeat = object : Runnable {
        override fun run() {
            if (!running) return
            // Sends a zero move only if nothing went out in the last 500 ms, then re-arms itself
            // until stop clears running.
            if (SystemClock.uptimeMillis() - lastSend >= HEARTBEAT_MS) send(ControlPayloads.LASER_MOVE, 0, 0)
            main.postDelayed(this, HEARTBEAT_MS)
        }
    }

    companion object {
        private const val ALPHA = 0.8f
        private const val DEADZONE = 0.03f
        private const val SENSITIVITY = 1.5f
        private const val BASE_SCALE = 15f
        private const val THROTTLE_MS = 33L
        private const val HEARTBEAT_MS = 500L
    }
}
