package com.renretor.link

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Shared design helpers for the app's screens: back-button header, status card and
 * primary / secondary / dark buttons, built on the palette used on Home.
 */
object BrandUi {

    /**
     * Truncates toward zero rather than rounding: 22dp at density 2.625 is 57.75, which gives
     * 57px.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Variable weights need API 28. Older devices get plain bold, so 600 and 800 look the same
     * there.
     */
    fun heavy(weight: Int = 700): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, weight, false) else Typeface.DEFAULT_BOLD

    fun rounded(c: Context, color: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusDp * c.resources.displayMetrics.density
            // The stroke width is always 1dp. The stroke argument is only its colour.
            if (stroke != null) setStroke(dp(c, 1), stroke)
        }

    fun ripple(content: Drawable?, dark: Boolean = false): Drawable {
        // With no content, an opaque mask keeps the ripple inside the view's bounds. Otherwise the
        // content's own shape clips it.
        val mask = content ?: GradientDrawable().apply { setColor(Color.WHITE) }
        return RippleDrawable(
            ColorStateList.valueOf(if (dark) 0x32FFFFFF else 0x1E2455DA),
            content,
            mask
        )
    }

    // --- Dark-theme colours. ---
    val DARK_BG: Int = Color.parseColor("#0F141C")
    val DARK_SURFACE: Int = Color.parseColor("#1C2330")
    val DARK_PRESSED: Int = Color.parseColor("#2A3344")
    val DARK_TEXT: Int = Color.parseColor("#E6ECF5")

    // --- Home-style header: back target + heavy title. Uses the same palette as Home. ---

    fun header(a: Activity, title: CharSequence): View = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(HomeScreen.BG)
        setPadding(dp(a, 8), dp(a, 8), dp(a, 16), dp(a, 4))
        addView(
            FrameLayout(a).apply {
                background = ripple(rounded(a, HomeScreen.BG, 14))
                contentDescription = a.getString(R.string.common_back)
                isClickable = true
                setOnClickListener { a.finish() }
                addView(
                    ImageView(a).apply {
                        setImageResource(R.drawable.ic_home_chevron)
                        // The chevron points forward; turned around it reads as "back".
                        rotation = 180f
                        imageTintList = ColorStateList.valueOf(HomeScreen.INK)
                    },
                    FrameLayout.LayoutParams(dp(a, 22), dp(a, 22), Gravity.CENTER)
                )
            },
            LinearLayout.LayoutParams(dp(a, 44), dp(a, 44))
        )
        addView(
            TextView(a).apply {
                text = title
                textSize = 20f
                setTextColor(HomeScreen.INK)
                typeface = heavy(800)
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(a, 4) }
        )
    }

    /** A centred, white, rounded card for status text. */
    fun statusCard(c: Context): TextView = TextView(c).apply {
        textSize = 13f
        setTextColor(Color.parseColor("#3B4660"))
        setLineSpacing(0f, 1.25f)
        gravity = Gravity.CENTER
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
        background = rounded(c, Color.WHITE, 16, HomeScreen.LINE)
    }

    /** Brand-coloured button with a white label. */
    fun primaryButton(c: Context, text: CharSequence, icon: Int? = null): TextView =
        button(c, text, HomeScreen.BRAND, Color.WHITE, null, icon)

    /** White button with an ink label and a strong border. */
    fun secondaryButton(c: Context, text: CharSequence, icon: Int? = null): TextView =
        button(c, text, Color.WHITE, HomeScreen.INK, HomeScreen.BORDER_STRONG, icon)

    /** A dark-theme button: rounded surface-coloured background with a heavy light label. */
    fun darkButton(c: Context, text: CharSequence): TextView = TextView(c).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 13f
        maxLines = 1
        setTextColor(DARK_TEXT)
        typeface = heavy(600)
        setPadding(dp(c, 10), 0, dp(c, 10), 0)
        background = ripple(rounded(c, DARK_SURFACE, 12), true)
        isClickable = true
    }

    private class IconText(val sidePadding: Int, val arrange: (TextView, Int) -> Unit) {
        /**
         * Stays -1 until the first layout gives a positive width. syncGroup waits for this.
         */
        var width: Int = -1
        /** Buttons that should share one text size, set by [uniformIconTextSize]. */
        var group: List<WeakReference<TextView>>? = null
    }

    /**
     * Icon-and-text state per button, so the layout can be re-arranged whenever the button's
     * width changes.
     */
    private val iconTexts = WeakHashMap<TextView, IconText>()

    /**
     * Make the given buttons share the smallest text size any of them needs, instead of each
     * shrinking to its own.
     */
    fun uniformIconTextSize(vararg views: TextView) {
        // Only buttons that already went through setIconText have state, so call this after
        // creating the buttons. A later setIconText replaces the state and drops the group.
        val group = views.map { WeakReference(it) }
        views.forEach { iconTexts[it]?.group = group }
    }

    /**
     * arrangeIconText calls syncGroup, so the re-arranges below would otherwise recurse into it.
     */
    private var syncingGroup = false

    /** Bring a group's buttons down to the smallest text size any of them now has. */
    private fun syncGroup(v: TextView) {
        if (syncingGroup) return
        val group = iconTexts[v]?.group?.mapNotNull { it.get() } ?: return
        // Sync only once every member has been laid out. Otherwise a button's pre-layout size
        // would be compared.
        if (group.any { (iconTexts[it]?.width ?: -1) <= 0 }) return
        val smallest = group.minOf { it.textSize }
        if (group.all { it.textSize == smallest }) return
        syncingGroup = true
        try {
            for (b in group) {
                if (b.textSize == smallest) continue
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallest)
                // Re-centres the button for its new size. A smaller size still fits, so the shrink
                // loop stops at once.
                iconTexts[b]?.let { it.arrange(b, it.width) }
            }
        } finally {
            syncingGroup = false
        }
    }

    /**
     * Show [text] with a tinted [icon] before it, centred together in the button. Until the
     * button has a width the icon is shown as a leading span; once laid out, the text is sized
     * to fit beside the icon and the icon becomes a compound drawable.
     */
    fun setIconText(v: TextView, text: CharSequence, icon: Int, color: Int) {
        // Mutating first keeps the tint from reaching other users of the same drawable resource.
        val drawable = v.context.getDrawable(icon)?.mutate()
        if (drawable == null) { v.text = text; return }
        drawable.setTintList(ColorStateList.valueOf(color))
        val iconPx = dp(v.context, 22)
        drawable.setBounds(0, 0, iconPx, iconPx)
        // This is read before the padding is rewritten below, or kept from an earlier call, so
        // every re-arrange starts from the original padding.
        val sidePadding = iconTexts[v]?.sidePadding ?: v.paddingStart
        val gap = dp(v.context, 8)
        // The state takes its button as an argument: a value that held it would keep the weak key alive.
        val state = IconText(sidePadding) { b, w -> arrangeIconText(sidePadding, b, iconPx, gap, text, drawable, w) }
        iconTexts[v] = state
        applyIconSpan(text, drawable, v, sidePadding)
        v.addOnLayoutChangeListener { view, left, _, right, _, _, _, _, _ ->
            val w = right - left
            // Arranging changes padding and text, which triggers another layout. Acting only on a
            // new width stops that loop.
            if (w > 0 && w != state.width) {
                state.width = w
                // Re-arrange after the current layout pass.
                view.post { arrangeIconText(sidePadding, v, iconPx, gap, text, drawable, w) }
            }
        }
    }

    /** Show the icon as an image span in front of the text, with the given side padding. */
    private fun applyIconSpan(
        text: CharSequence,
        drawable: Drawable,
        v: TextView,
        sidePadding: Int,
    ) {
        // The span replaces only the first space, and the second one becomes the gap after the
        // icon.
        val padded = SpannableString("  $text")
        // ALIGN_CENTER only exists from API 29.
        val iconSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageSpan(drawable, ImageSpan.ALIGN_CENTER)
        } else {
            ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
        }
        padded.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Clears a compound icon left by an earlier arrange, so the icon is not drawn twice.
        v.setCompoundDrawablesRelative(null, null, null, null)
        v.setPaddingRelative(sidePadding, v.paddingTop, sidePadding, v.paddingBottom)
        v.text = padded
    }

    private fun arrangeIconText(
        sidePadding: Int,
        v: TextView,
        iconPx: Int,
        gap: Int,
        text: CharSequence,
        drawable: Drawable,
        w: Int,
    ) {
        val innerWidth = w - sidePadding * 2
        if (innerWidth <= 0) return
        val paint = v.paint
        // The width left for the text once the icon and its gap are taken out.
        val labelWidth = (innerWidth - iconPx - gap).coerceAtLeast(1)
        val floor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, v.resources.displayMetrics)
        // Shrink the text one scaled pixel at a time until it fits maxLines, down to an 11sp floor.
        var layout = buildLayout(text, paint, labelWidth, v)
        // v.paint follows setTextSize, so each rebuilt layout measures at the new size.
        while (layout.lineCount > v.maxLines && v.textSize > floor) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize - v.resources.displayMetrics.scaledDensity)
            layout = buildLayout(text, paint, labelWidth, v)
        }
        // A StaticLayout always has at least one line, even for empty text, so maxOf never runs on
        // an empty range.
        val textWidth = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
        // Split the space left beside icon and text evenly on both sides, never below the padding.
        val slack = w - iconPx - gap - (textWidth.toInt() + 1)
        val textInset = (slack / 2).coerceAtLeast(sidePadding)
        v.text = text
        v.compoundDrawablePadding = gap
        v.setCompoundDrawablesRelative(drawable, null, null, null)
        v.setPaddingRelative(textInset, v.paddingTop, textInset, v.paddingBottom)
        syncGroup(v)
    }

    /**
     * Uses the view's own break and hyphenation settings, so the line count matches what the view
     * will show.
     */
    private fun buildLayout(text: CharSequence, paint: TextPaint, width: Int, v: TextView): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setBreakStrategy(v.breakStrategy)
            .setHyphenationFrequency(v.hyphenationFrequency)
            .build()

    private fun button(
        c: Context, text: CharSequence, bg: Int, fg: Int, stroke: Int?, icon: Int?,
    ): TextView = TextView(c).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(fg)
        typeface = heavy()
        // arrangeIconText shrinks the text until it fits these two lines.
        maxLines = 2
        setPadding(dp(c, 14), 0, dp(c, 14), 0)
        background = ripple(rounded(c, bg, 16, stroke), false)
        isClickable = true
        // This must come after setPadding, because setIconText keeps the current start padding.
        if (icon != null) setIconText(this, text, icon, fg)
    }
}
