package com.renretor.link.capture

import android.content.Context
import android.media.AudioManager

/**
 * Mutes the phone's own media sound while a cast sends it to the projector, and puts it back.
 * The mute is recorded, so a cast that died with the process is undone on the next start.
 */
object LocalAudioMuteController {
    private const val PREFS = "luminalink_audio"
    private const val KEY_MUTED_BY_CAST = "muted_by_cast"

    /** Mutes media sound unless it is muted already (then it is not ours to undo). */
    fun mute(context: Context) {
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) return
        prefs(context).edit().putBoolean(KEY_MUTED_BY_CAST, true).commit()
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
    }

    /** Undoes [mute]; does nothing when the cast didn't mute. */
    fun restore(context: Context) {
        if (!prefs(context).getBoolean(KEY_MUTED_BY_CAST, false)) return
        context.getSystemService(AudioManager::class.java)
            ?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        prefs(context).edit().remove(KEY_MUTED_BY_CAST).commit()
    }

    /** A mute left by a cast that never stopped (a crash or a kill) is undone. */
    fun restoreAfterUnexpectedExit(context: Context) = restore(context)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
