package com.renretor.link

import android.app.Activity
import android.graphics.Color
import android.view.View
import java.util.WeakHashMap

/** Colours the status and navigation bars for a while (the splash), then puts them back. */
object SystemBars {
    private class Saved(val status: Int, val navigation: Int, val lightIcons: Int)

    private val saved = WeakHashMap<Activity, Saved>()

    @Suppress("DEPRECATION")
    fun overrideColor(activity: Activity, color: Int) {
        val window = activity.window
        val decor = window.decorView
        saved.getOrPut(activity) { Saved(window.statusBarColor, window.navigationBarColor, decor.systemUiVisibility) }
        window.statusBarColor = color
        window.navigationBarColor = color
        // Dark bars get light icons and light bars dark ones.
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        decor.systemUiVisibility =
            if (Color.luminance(color) > 0.5f) decor.systemUiVisibility or light
            else decor.systemUiVisibility and light.inv()
    }

    @Suppress("DEPRECATION")
    fun clearOverride(activity: Activity) {
        val s = saved.remove(activity) ?: return
        activity.window.statusBarColor = s.status
        activity.window.navigationBarColor = s.navigation
        activity.window.decorView.systemUiVisibility = s.lightIcons
    }
}
