/*
 * Builds and shows a modal card dialog from settings collected through chained calls. Each setter
 * stores a value and returns the builder, and show() creates the Dialog, fills it through build(),
 * sizes its window and displays it. build() adds views in a fixed order: title, scrollable
 * message, input, tappable item list, then a button row, and it skips any part left unset. Every
 * item and button dismisses the dialog before running its callback.
 */
package com.renretor.link

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Brand-styled modal dialog built with a fluent API.
 * Content-sized: fixed card width, height wraps its content.
 */
class BrandDialog(private val a: Activity) {

    /**
     * Read once at construction. dp() and rounded() multiply by it, so at density 2.0 dp(14) gives
     * 28 px.
     */
    private val density = a.resources.displayMetrics.density

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var linkMessage = false
    private var input: EditText? = null
    private var items: List<CharSequence> = emptyList()
    private var onItem: ((Int) -> Unit)? = null
    /**
     * Holds the label and click action together. The danger flag only changes this button's fill
     * colour.
     */
    private var primary: Pair<CharSequence, () -> Unit>? = null
    private var danger = false
    private var secondary: Pair<CharSequence, () -> Unit>? = null
    private var cancelable = true

    fun title(t: CharSequence) = apply { title = t }
    /**
     * With links set to true, build() makes link spans in the message tappable and turns off their
     * highlight.
     */
    fun message(m: CharSequence, links: Boolean = false) = apply { message = m; linkMessage = links }
    /** Adds a single-line input; returns the EditText so callers can read it on accept. */
    fun input(hint: CharSequence, prefill: CharSequence = ""): EditText {
        // The view is created right away, so the caller holds it before show(). build() later adds
        // this same view to the card at 50dp tall.
        val et = EditText(a).apply {
            this.hint = hint
            setText(prefill)
            setSingleLine()
            textSize = 15f
            setTextColor(HomeScreen.INK)
            setHintTextColor(HomeScreen.MUTED)
            background = rounded(Color.WHITE, 14, HomeScreen.BORDER_STRONG)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        // Only one input is kept, so a second call replaces the first.
        input = et
        return et
    }
    /**
     * onPick receives the zero-based position of the tapped label.
     */
    fun items(list: List<CharSequence>, onPick: (Int) -> Unit) = apply { items = list; onItem = onPick }
    fun primary(label: CharSequence, isDanger: Boolean = false, onClick: () -> Unit = {}) = apply {
        primary = label to onClick; danger = isDanger
    }
    fun secondary(label: CharSequence, onClick: () -> Unit = {}) = apply { secondary = label to onClick }
    fun cancelable(c: Boolean) = apply { cancelable = c }

    /**
     * All stored settings are read here, so setters called before show() take effect.
     */
    fun show(): Dialog {
        val dlg = Dialog(a)
        // One flag controls both the back-button cancel and the outside-touch cancel.
        dlg.setCancelable(cancelable)
        dlg.setCanceledOnTouchOutside(cancelable)
        dlg.setContentView(build(dlg))
        dlg.window?.run {
            // A transparent window background lets the card's own 24dp rounded corners show.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Fixed card width (screen width minus margins, at most 380dp); height wraps content.
            val w = minOf(a.resources.displayMetrics.widthPixels - dp(48), dp(380))
            // For example, at 1080 px width and density 2.75, 1080 − 132 = 948 is less than 1045,
            // so the width is 948 px.
            setLayout(w, WRAP_CONTENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.45f)
        }
        dlg.show()
        return dlg
    }

    private fun build(dlg: Dialog): View {
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(22), dp(22), dp(18))
            background = rounded(Color.WHITE, 24)
        }

        title?.let {
            card.addView(TextView(a).apply {
                text = it; textSize = 19f; setTextColor(HomeScreen.INK)
                typeface = heavy()
            })
        }

        message?.let { msg ->
            val tv = TextView(a).apply {
                text = msg; textSize = 14f; setTextColor(0xFF3B4660.toInt())
                setLineSpacing(0f, 1.35f)
                if (linkMessage) {
                    movementMethod = LinkMovementMethod.getInstance()
                    setHighlightColor(Color.TRANSPARENT)
                }
            }
            // Scrollable message region; after layout its height is capped at 55% of the screen.
            val sv = ScrollView(a).apply { addView(tv); isVerticalScrollBarEnabled = false }
            card.addView(sv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // The gap above the message applies only when a title sits above it.
                topMargin = dp(if (title != null) 10 else 0)
            })
            // Runs after layout, once the real height is known. On a 2000 px tall screen the cap
            // is 1100 px, and taller messages scroll.
            sv.post {
                val cap = (a.resources.displayMetrics.heightPixels * 0.55f).toInt()
                if (sv.height > cap) sv.layoutParams = sv.layoutParams.also { it.height = cap }
            }
        }

        input?.let {
            card.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply {
                topMargin = dp(14)
            })
        }

        // Rows sit inside one bordered, rounded container. Each row knows its index i, which is
        // passed to onItem.
        if (items.isNotEmpty()) {
            card.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Color.WHITE, 16, HomeScreen.LINE)
                items.forEachIndexed { i, label ->
                    if (i > 0) addView(View(a).apply {
                        setBackgroundColor(HomeScreen.LINE)
                    }, LinearLayout.LayoutParams(MATCH_PARENT, 1).apply { leftMargin = dp(16) })
                    addView(TextView(a).apply {
                        text = label; textSize = 15f; setTextColor(HomeScreen.INK)
                        setPadding(dp(16), dp(15), dp(16), dp(15))
                        background = ripple(null)
                        isClickable = true
                        setOnClickListener {
                            // The dialog is dismissed before the callback, so a callback that
                            // opens another dialog is not stacked under this one.
                            dlg.dismiss()
                            onItem?.invoke(i)
                        }
                    })
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        }

        if (primary != null || secondary != null) {
            card.addView(LinearLayout(a).apply {
                // Secondary is added first, so it sits on the left. Both buttons have weight 1 and
                // width 0, so they split the row equally, or one fills it alone.
                secondary?.let { (label, action) ->
                    addView(button(label, HomeScreen.BG, HomeScreen.INK,
                        { dlg.dismiss(); action() }), LinearLayout.LayoutParams(0, dp(48), 1f))
                }
                primary?.let { (label, action) ->
                    val fill = if (danger) HomeScreen.DANGER else HomeScreen.BRAND
                    addView(button(label, fill, Color.WHITE,
                        { dlg.dismiss(); action() }),
                        LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                            // The 10dp gap is added only when both buttons exist.
                            if (secondary != null) leftMargin = dp(10)
                        })
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })
        }

        return card
    }

    /**
     * Returns a centred single-line label whose ripple is drawn over a rounded fill of colour bg.
     */
    private fun button(label: CharSequence, bg: Int, fg: Int, onClick: () -> Unit) =
        TextView(a).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(fg)
            typeface = heavy()
            maxLines = 1
            background = ripple(rounded(bg, 14))
            isClickable = true
            setOnClickListener { onClick() }
        }

    /**
     * On API 28 and newer, weight 700 is requested directly; older versions fall back to the
     * default bold face.
     */
    private fun heavy(): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.DEFAULT, 700, false) else Typeface.DEFAULT_BOLD

    private fun rounded(fill: Int, r: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(fill)
            // r is in dp, so it is scaled to pixels here. The optional stroke is 1dp wide.
            cornerRadius = r * density
            stroke?.let { setStroke(dp(1), it) }
        }

    /**
     * The ripple colour is a translucent tint. When content is null the mask is a plain white
     * rectangle, so the ripple still has bounds and fills the whole item row.
     */
    private fun ripple(content: GradientDrawable?) =
        RippleDrawable(
            ColorStateList.valueOf(Color.argb(30, 36, 85, 218)),
            content, content ?: GradientDrawable().apply { setColor(Color.WHITE) }
        )

    /**
     * The product is truncated toward zero, so 1.5 density turns dp(1) into 1 px.
     */
    private fun dp(v: Int) = (v * density).toInt()
}
