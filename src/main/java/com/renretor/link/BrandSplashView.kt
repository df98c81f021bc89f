package com.renretor.link

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The brand splash over the home screen on a cold start: logo and name on [BG], shown for
 * [SHOW_MS], then faded out and removed; [onDone] runs once it is gone.
 */
class BrandSplashView(context: Context, private val onDone: () -> Unit) : FrameLayout(context) {

    init {
        setBackgroundColor(BG)
        isClickable = true   // the home screen under it takes no taps meanwhile
        val d = resources.displayMetrics.density
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(context).apply { setImageResource(R.mipmap.ic_luminalink) },
                LinearLayout.LayoutParams((96 * d).toInt(), (96 * d).toInt()))
            addView(TextView(context).apply {
                text = context.getString(R.string.app_name)
                textSize = 26f
                setTextColor(BrandUi.DARK_TEXT)
                typeface = BrandUi.heavy(800)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = (16 * d).toInt() })
        }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        postDelayed({
            animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                (parent as? ViewGroup)?.removeView(this)
                onDone()
            }.start()
        }, SHOW_MS)
    }

    companion object {
        /** The same colour as @color/splash_background and the window of MainActivity. */
        val BG: Int = Color.parseColor("#0F141C")
        private const val SHOW_MS = 1_200L
        private const val FADE_MS = 250L
    }
}
