/*
 * Turns gyroscope angular velocity into relative mouse moves sent through the sender. start resets
 * the filter and accumulator state and registers the listener. Each sensor event smooths the x and
 * z rates, zeroes any rate inside the dead zone, and adds scaled deltas to fractional
 * accumulators. At most once per 16 ms, the whole-pixel part is sent as one or more packets that
 * each fit a signed byte, and stop unregisters the listener.
 */
package com.renretor.link.control

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs

/**
 * 陀螺仪空中鼠标:
 *   - TYPE_GYROSCOPE 角速度 rad/s ✕ SENSITIVITY ✕ BASE_SCALE → 像素,限流到 ~60Hz 发送
 *   - z 轴 = 水平(左右);x 轴 = 垂直(上下)
 *   - 一阶低通 α=0.8 平滑手抖,|ω| < 0.03 rad/s 死区防静止漂移
 *   - 相对位移按 ±127 分片,以 [7, 1, dx, dy] 发给桌面端
 */
class AirMouseGyro(context: Context, private val sender: RemoteSender) : SensorEventListener {

    private val sensors = context.getSystemService(SensorManager::class.java)
    private val gyro = sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    /**
     * False when there is no sensor service or no gyroscope, and start then returns without
     * registering.
     */
    val supported: Boolean get() = gyro != null

    private var running = false
    private var filteredX = 0f
    private var filteredZ = 0f
    /**
     * Fractional pixels carried between events, so slow turns still build up into movement.
     */
    private var accDx = 0f
    private var accDy = 0f
    private var lastSend = 0L

    fun start() {
        val g = gyro ?: return
        if (running) return
        running = true
        // Cleared so filter state or a leftover fraction from an earlier session cannot jolt the
        // cursor.
        filteredX = 0f; filteredZ = 0f; accDx = 0f; accDy = 0f
        sensors?.registerListener(this, g, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!running) return
        running = false
        sensors?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!running) return
        // rad/s,绕设备轴
        filteredX = ALPHA * filteredX + (1 - ALPHA) * event.values[0]  // 绕左右轴 → 垂直
        filteredZ = ALPHA * filteredZ + (1 - ALPHA) * event.values[2]  // → 水平
        val wyaw = if (abs(filteredZ) > DEADZONE) filteredZ else 0f
        val wpitch = if (abs(filteredX) > DEADZONE) filteredX else 0f
        // 甩头向哪边,鼠标向那边(自然方向)
        accDx += -wyaw * SENSITIVITY * BASE_SCALE
        accDy += -wpitch * SENSITIVITY * BASE_SCALE
        val now = SystemClock.uptimeMillis()
        if (now - lastSend < THROTTLE_MS) return  // ~60Hz 发出
        // toInt truncates toward zero, so -2.25 becomes -2.
        val dx = accDx.toInt(); val dy = accDy.toInt()
        if (dx == 0 && dy == 0) return
        lastSend = now
        // The dropped fraction stays in the accumulator, -0.25 in the example.
        accDx -= dx; accDy -= dy
        var rx = dx; var ry = dy
        // Example: dx = 300 is sent as 127, 127, 46, with dy sliced in the same packets and 0 once
        // it runs out.
        while (rx != 0 || ry != 0) {
            val cx = rx.coerceIn(-127, 127); val cy = ry.coerceIn(-127, 127)
            sender.mouse(byteArrayOf(7, 1, cx.toByte(), cy.toByte()))
            rx -= cx; ry -= cy
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val ALPHA = 0.8f
        private const val DEADZONE = 0.03f   // rad/s
        private const val SENSITIVITY = 1.5f
        private const val BASE_SCALE = 15f   // rad/s → 像素/sample 量级
        private const val THROTTLE_MS = 16L  // ≈60Hz
    }
}
