/*
 * Gives short haptic feedback for touch controls. Both public calls go through one private method.
 * It gets the device vibrator (through VibratorManager on API 31+, directly before that) and
 * returns quietly when none exists. It then picks a system click effect or a timed pulse,
 * depending on API level, and swallows any exception from the vibrate call.
 */
package com.renretor.link.control

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Tactile feedback for touch controls: a subtle [tick] and a firmer [heavy] pulse.
 */
object Haptics {
    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    fun tick(context: Context) = vibrate(context, strong = false)
    fun heavy(context: Context) = vibrate(context, strong = true)

    private fun vibrate(context: Context, strong: Boolean) {
        // A missing vibrator service or missing hardware ends the call without feedback, and
        // callers get no signal that nothing happened.
        val vibrator = vibrator(context) ?: return
        if (!vibrator.hasVibrator()) return
        // API 29+ uses the system's predefined click effects. Older devices get a one-shot pulse
        // at default amplitude, 40 ms for heavy and 18 ms for tick.
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(
                if (strong) VibrationEffect.EFFECT_HEAVY_CLICK else VibrationEffect.EFFECT_CLICK,
            )
        } else if (strong) {
            VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
        } else {
            VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        try {
            vibrator.vibrate(effect)
        } catch (_: Exception) {
            // Vibration is cosmetic; failures are ignored.
        }
    }
}
