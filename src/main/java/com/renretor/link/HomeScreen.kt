/*
 * Builds a scrolling home screen entirely in code and keeps references to every view that changes,
 * so that render can later update them from a State snapshot. The init block assembles a header, a
 * stack of two overlapping cards (one for the connected state, one for the offline state), two
 * grids of feature tiles, a hint line and a USB tip card. Clicks are forwarded to the Actions
 * callbacks, and tiles also call Haptics.tick first. render only sets visibility, text, alpha and
 * colors from the State fields, so calling it again with the same State gives the same screen. The
 * lateinit view fields are assigned as side effects of buildHero and buildOffline during init,
 * which finishes before any caller can reach render.
 */
package com.renretor.link

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.renretor.link.control.Haptics

/**
 * 应用主屏(原生):头部标题 + 状态/动作英雄卡 + 功能区。
 * 未连接时英雄卡切换为"扫描 + 手动"双按钮。
 * [render] 只负责把 [State] 摆上屏。
 */
class HomeScreen(private val activity: Activity, private val actions: Actions) {

    /**
     * Callbacks supplied by the host. Each click listener built below ends in exactly one of these
     * calls, so the meaning of a scan, a feature tap or the primary button is decided outside this
     * class.
     */
    interface Actions {
        fun onFeature(feature: Feature)
        fun onFullscreenMe()       // 全屏显示我
        fun onManualIp()           // 手动 IP
        fun onPrimary()            // 英雄主按钮
        fun onRescan()             // 重新扫描
        fun onScan()               // 扫描
        fun onSettings()           // 右上滑块:设置页
    }

    /**
     * Each value is bound to one tile in init: REMOTE to TEXT go into the first section and IMAGE
     * to MIRROR into the second. The order of the lists, not the order of this enum, sets the grid
     * order.
     */
    enum class Feature { REMOTE, TOUCHPAD, LASER, TEXT, IMAGE, SLIDESHOW, DOCUMENT, ANNOTATE, MIRROR }

    /**
     * Snapshot consumed by render. connected picks which card is visible, casting turns the
     * primary button red and is required for the fullscreen button, and busy drives both progress
     * spinners.
     */
    data class State(
        val connected: Boolean,
        val casting: Boolean,
        val busy: Boolean,
        val linkLabel: String,
        val deviceName: String,
        val detail: String,
        val primaryText: String,
        val primaryEnabled: Boolean,
        val offlineTitle: String,         // 未连接时的引导标题
        val offlineDetail: String,       // 未连接时的引导副标题
        val showRescan: Boolean,
        val rotationLabel: String,
        val audioLabel: String,
        val showUsbTip: Boolean,
        val controlHint: String? = null, // 非空 = 功能区置灰并显示此原因
        val showFullscreenMe: Boolean = false, // 仅投放中生效:全屏显示我按钮
    )

    /**
     * Pixels per dp, read once at construction. dp and rounded both multiply by it, so later
     * changes to the display metrics are not picked up by this instance.
     */
    private val density = activity.resources.displayMetrics.density

    /**
     * Holds both section columns, so render can dim all tiles at once through a single alpha
     * value.
     */
    private lateinit var features: LinearLayout
    /**
     * Shows State.controlHint under the features. Starts GONE and is only shown by render.
     */
    private lateinit var controlHint: TextView
    private lateinit var heroCard: View
    private lateinit var heroPill: TextView
    private lateinit var heroName: TextView
    private lateinit var heroDetail: TextView
    private lateinit var heroButton: TextView
    private lateinit var heroProgress: ProgressBar
    private lateinit var fullscreenButton: TextView
    private lateinit var summaryText: TextView

    /**
     * Root of the offline card. It is toggled opposite to heroCard in render.
     */
    private lateinit var offlineCard: View
    private lateinit var offlineTitle: TextView
    private lateinit var offlineDetail: TextView
    private lateinit var offlineProgress: ProgressBar
    private lateinit var rescanButton: TextView

    private lateinit var usbTip: View
    /**
     * The only public view. The host attaches it, and it wraps the whole body in a ScrollView.
     */
    val root: View

    init {
        // Vertical column holding every section in order: header, card stack, features, hint and
        // USB tip.
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(28))
            setBackgroundColor(BG)
        }

        body.addView(header())

        // 英雄卡:已连接 / 未连接 两态切换
        val heroStack = FrameLayout(activity)
        // Both cards go into one FrameLayout and overlap. render makes one GONE, so the stack
        // measures only the visible card. buildHero and buildOffline also assign the hero and
        // offline lateinit fields here.
        heroStack.addView(buildHero())
        heroStack.addView(buildOffline())
        body.addView(heroStack, lp(16))

        features = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Each Triple is a label, a drawable resource id and the Feature passed to onFeature. The
        // last two arguments are the icon box fill and the icon tint.
        features.addView(section(
            activity.getString(R.string.home_section_remote),
            listOf(
                Triple(activity.getString(R.string.feature_remote), R.drawable.ic_home_remote, Feature.REMOTE),
                Triple(activity.getString(R.string.feature_touchpad), R.drawable.ic_home_touchpad, Feature.TOUCHPAD),
                Triple(activity.getString(R.string.feature_laser), R.drawable.ic_home_laser, Feature.LASER),
                Triple(activity.getString(R.string.feature_text), R.drawable.ic_home_keyboard, Feature.TEXT),
            ), TINT, BRAND_BRIGHT,
        ))
        // The content section uses the warm palette. lp(20) spaces it 20dp below the remote
        // section inside the features column.
        features.addView(section(
            activity.getString(R.string.home_section_content),
            listOf(
                Triple(activity.getString(R.string.feature_image), R.drawable.ic_home_image, Feature.IMAGE),
                Triple(activity.getString(R.string.feature_slideshow), R.drawable.ic_home_slideshow, Feature.SLIDESHOW),
                Triple(activity.getString(R.string.feature_document), R.drawable.ic_home_document, Feature.DOCUMENT),
                Triple(activity.getString(R.string.feature_annotate), R.drawable.ic_home_pen, Feature.ANNOTATE),
                Triple(activity.getString(R.string.feature_mirror), R.drawable.ic_home_mirror, Feature.MIRROR),
            ), WARM_BG, WARM,
        ), lp(20))
        // lp(22) puts 22dp between the hero stack and the features.
        body.addView(features, lp(22))
        // 不可用提示:置灰与提示由 render 按连接状态驱动。
        controlHint = TextView(activity).apply {
            textSize = 12f
            setTextColor(MUTED)
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
            visibility = View.GONE
        }
        // 10dp below the features. While it is GONE, its margin takes no space either.
        body.addView(controlHint, lp(10))

        usbTip = usbTipCard()
        body.addView(usbTip, lp(22))

        // isFillViewport stretches the body to at least the screen height, so short content still
        // sits on the BG color. Without it, the ScrollView would wrap the content.
        root = ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundColor(BG)
            addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** 把最新状态摆上屏(纯渲染:布尔化成 View 可见性 + 文案)。 */
    fun render(s: State) {
        // Both visibilities come from connected, so exactly one of the two cards is visible after
        // each render.
        heroCard.visibility = if (s.connected) View.VISIBLE else View.GONE
        offlineCard.visibility = if (s.connected) View.GONE else View.VISIBLE

        heroPill.text = s.linkLabel
        heroName.text = s.deviceName
        heroDetail.text = s.detail
        // Rebuilds the icon span and color on every call. For example, casting=true gives DANGER
        // for both the icon tint and the text.
        setPrimary(s.primaryText, if (s.casting) DANGER else BRAND)
        heroButton.isEnabled = s.primaryEnabled
        // Dimming goes together with isEnabled, so a disabled button looks muted as well as
        // ignoring clicks.
        heroButton.alpha = if (s.primaryEnabled) 1f else 0.7f
        heroProgress.visibility = if (s.busy) View.VISIBLE else View.GONE
        // Needs both flags. showFullscreenMe=true while not casting still leaves the button GONE.
        fullscreenButton.visibility =
            if (s.casting && s.showFullscreenMe) View.VISIBLE else View.GONE

        // Rotation and audio are formatted into string resources, and the third part is fixed.
        // Joined, they read like "A   ·   B   ·   C".
        val parts = listOf(
            activity.getString(R.string.home_summary_rotation, s.rotationLabel),
            activity.getString(R.string.home_summary_audio, s.audioLabel),
            activity.getString(R.string.home_summary_settings),
        )
        summaryText.text = parts.joinToString("   ·   ")

        offlineTitle.text = s.offlineTitle
        offlineDetail.text = s.offlineDetail
        // INVISIBLE rather than GONE, unlike heroProgress. The spinner keeps its measured slot in
        // the top-end corner of the radar frame.
        offlineProgress.visibility = if (s.busy) View.VISIBLE else View.INVISIBLE
        rescanButton.visibility = if (s.showRescan) View.VISIBLE else View.GONE

        // 未连接或有不可用原因时功能区置灰,并显示原因
        features.alpha = if (!s.connected || s.controlHint != null) 0.5f else 1f
        // Falls back to an empty string, so a reason from an earlier render does not linger in the
        // view.
        controlHint.text = s.controlHint ?: ""
        // For example, connected=true with a hint gives alpha 0.5 and a visible reason.
        // connected=false with a hint still gives alpha 0.5, but the reason stays GONE.
        controlHint.visibility = if (s.connected && s.controlHint != null) View.VISIBLE else View.GONE

        usbTip.visibility = if (s.showUsbTip) View.VISIBLE else View.GONE
    }

    // 主按钮文案前加一个投屏小图标,与文字一起按 [color] 染色。
    private fun setPrimary(text: String, color: Int) {
        // mutate() gives this icon its own state, so the tint is not shared with other users of
        // the same resource. If the drawable is missing, the method returns early and the button
        // keeps its previous text and color.
        val icon = activity.getDrawable(R.drawable.ic_home_cast)?.mutate() ?: return
        icon.setTintList(ColorStateList.valueOf(color))
        icon.setBounds(0, 0, dp(24), dp(24))
        // Two leading spaces: the first character is replaced by the ImageSpan (range 0 to 1), and
        // the second is the gap before the text.
        val ss = SpannableString("  $text")
        // ALIGN_CENTER exists only from API 29. Older devices fall back to baseline alignment.
        val align = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ImageSpan.ALIGN_CENTER else ImageSpan.ALIGN_BASELINE
        ss.setSpan(ImageSpan(icon, align), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        heroButton.text = ss
        // Text uses the same color as the icon tint, so both change together between BRAND and
        // DANGER.
        heroButton.setTextColor(color)
    }

    private fun header(): View {
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // Gravity.TOP aligns the signal icon with the top of the title. includeFontPadding=false
        // removes the font's extra top spacing, which would otherwise push the text below the
        // icon's top edge.
        val titleWrap = LinearLayout(activity).apply { gravity = Gravity.TOP }
        val title = TextView(activity).apply {
            text = "RenreTor"; textSize = 22f; setTextColor(INK)
            typeface = heavy(800); letterSpacing = -0.02f
            includeFontPadding = false
        }
        titleWrap.addView(title)
        // 品牌后缀信号图标,顶部对齐标题
        titleWrap.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_home_signal)
        }, LinearLayout.LayoutParams(dp(15), dp(15)).apply { leftMargin = dp(2) })
        // Zero width with weight 1 gives the title all leftover space and pushes the settings
        // button to the end of the row.
        row.addView(titleWrap, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // 44dp square button. Its label becomes the contentDescription.
        row.addView(iconButton(R.drawable.ic_home_sliders, activity.getString(R.string.settings)) {
            actions.onSettings()
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        return row
    }

    // ── 英雄卡(已连接) ──────────────────────────────────────────────
    private fun buildHero(): View {
        // Filled BRAND card with 26dp corners. Its white text and pill are drawn over this fill.
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(16))
            background = rounded(BRAND, 26)
            elevation = dp(8).toFloat()
        }
        // Stored so render can toggle it against offlineCard.
        heroCard = card

        val topRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        heroPill = TextView(activity).apply {
            textSize = 12f; setTextColor(Color.WHITE)
            setPadding(dp(10), dp(4), dp(10), dp(4))
            // Translucent white background. A corner radius far larger than the pill's height
            // gives fully rounded ends.
            background = rounded(Color.argb(40, 255, 255, 255), 999)
            compoundDrawablePadding = dp(6)
            // Relative placement puts the green dot at the start side, which is the right side in
            // RTL layouts.
            setCompoundDrawablesRelativeWithIntrinsicBounds(dot(ONLINE), null, null, null)
        }
        topRow.addView(heroPill)
        // One-pixel spacer with weight 1 pushes the spinner and the switch-device link to the end
        // of the row.
        topRow.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))

        heroProgress = ProgressBar(activity).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        }
        topRow.addView(heroProgress, LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(10) })

        topRow.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_switch_device)
            textSize = 13f; setTextColor(Color.WHITE); setPadding(dp(8), dp(8), 0, dp(8))
            background = ripple(null)
            // Opens the three-way connection chooser instead of calling Actions directly.
            setOnClickListener { chooseConnection() }
        })
        card.addView(topRow)

        heroName = TextView(activity).apply {
            textSize = 28f; setTextColor(Color.WHITE); typeface = heavy(700)
            // Single line, ellipsized at the end, so a long device name cannot grow the card.
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        card.addView(heroName, lp(10))
        heroDetail = TextView(activity).apply {
            textSize = 13f; setTextColor(Color.argb(225, 255, 255, 255))
        }
        card.addView(heroDetail, lp(2))

        heroButton = TextView(activity).apply {
            gravity = Gravity.CENTER; textSize = 17f; typeface = heavy(700)
            // The white rounded shape is both the content and the ripple mask. The text color
            // comes later from setPrimary.
            background = ripple(rounded(Color.WHITE, 18))
            setOnClickListener { actions.onPrimary() }
        }
        // Fixed 58dp height, 16dp below the detail text.
        card.addView(heroButton, lp(height = 58, top = 16))

        // 全屏显示我:仅投放中且 showFullscreenMe 时出现,见 render
        fullscreenButton = TextView(activity).apply {
            gravity = Gravity.CENTER; textSize = 14f; typeface = heavy(600)
            setTextColor(Color.WHITE)
            text = activity.getString(R.string.home_fullscreen_me)
            background = ripple(rounded(Color.argb(46, 255, 255, 255), 14))
            visibility = View.GONE
            setOnClickListener { actions.onFullscreenMe() }
        }
        // Starts GONE. Only render reveals it.
        card.addView(fullscreenButton, lp(height = 44, top = 10))

        // The whole summary row is the touch target, not just the text.
        val summary = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(2))
            background = ripple(null)  // 整行可点,直达设置页
            setOnClickListener { actions.onSettings() }
        }
        // maxLines 2 lets the three joined parts wrap once on narrow screens.
        summaryText = smallHeroText().apply { gravity = Gravity.CENTER; maxLines = 2 }
        summary.addView(summaryText)
        card.addView(summary, lp(4))
        return card
    }

    private fun smallHeroText(text: String = ""): TextView = TextView(activity).apply {
        this.text = text; textSize = 12f; setTextColor(Color.argb(230, 255, 255, 255))
    }

    /** 切换设备:扫描 / 手动 IP / 重新扫描 三选一。 */
    private fun chooseConnection() {
        // The items callback receives the tapped index. The when below must follow the list order:
        // 0 scan, 1 manual IP, and anything else, including 2, rescan.
        BrandDialog(activity)
            .title(activity.getString(R.string.connect_other_title))
            .items(listOf(
                activity.getString(R.string.connect_scan),
                activity.getString(R.string.connect_manual),
                activity.getString(R.string.connect_rescan),
            )) { which ->
                when (which) {
                    0 -> actions.onScan()
                    1 -> actions.onManualIp()
                    else -> actions.onRescan()
                }
            }
            .secondary(activity.getString(R.string.common_cancel))
            .show()
    }

    // ── 未连接引导卡 ──────────────────────────────────────────────────
    private fun buildOffline(): View {
        // White card with a 1dp LINE border, centered horizontally.
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(22), dp(20), dp(18))
            background = rounded(Color.WHITE, 26, LINE)
        }
        offlineCard = card

        // 雷达插画 + 右上角进度圈
        val radarWrap = FrameLayout(activity).apply {
            // RadarDrawable fills the ImageView's 150×104dp bounds and scales its drawing from
            // that height.
            addView(ImageView(activity).apply {
                setImageDrawable(RadarDrawable(density))
            }, FrameLayout.LayoutParams(dp(150), dp(104)))
            offlineProgress = ProgressBar(activity).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(BRAND_BRIGHT)
            }
            // Overlaid on the radar at the top-end corner, so showing or hiding it never moves the
            // illustration.
            addView(offlineProgress, FrameLayout.LayoutParams(dp(20), dp(20),
                Gravity.TOP or Gravity.END))
        }
        card.addView(radarWrap, LinearLayout.LayoutParams(dp(150), dp(104)))

        offlineTitle = TextView(activity).apply {
            textSize = 19f; setTextColor(INK); typeface = heavy(700); gravity = Gravity.CENTER
        }
        card.addView(offlineTitle, lp(12))
        offlineDetail = TextView(activity).apply {
            textSize = 13f; setTextColor(MUTED); gravity = Gravity.CENTER
        }
        card.addView(offlineDetail, lp(4))

        // Baseline alignment is off, so the two buttons line up by their boxes even if autosize
        // gives them different text sizes.
        val buttonsRow = LinearLayout(activity).apply { isBaselineAligned = false }
        val scanBtn = TextView(activity).apply {
            text = activity.getString(R.string.connect_scan)
            gravity = Gravity.CENTER; textSize = 15f; typeface = heavy(700)
            setTextColor(Color.WHITE)
            background = ripple(rounded(BRAND, 15))
            compoundDrawablePadding = dp(8)
            // The bounds are set by hand because setCompoundDrawablesRelative uses the drawable's
            // current bounds. If the drawable is missing, the button shows no icon.
            val icon = activity.getDrawable(R.drawable.ic_home_scan)?.mutate()?.apply {
                setTintList(ColorStateList.valueOf(Color.WHITE)); setBounds(0, 0, dp(20), dp(20))
            }
            setCompoundDrawablesRelative(icon, null, null, null)
            setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { actions.onScan() }
            // 单行显示,放不下时自动缩字号
            maxLines = 1
            // The range is 11sp to 15sp in 1sp steps. The 50dp fixed height and half-row weight
            // give autosize a bounded box.
            setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        // Equal weights split the row in half. The 5dp margins on each button add up to a 10dp
        // gap.
        buttonsRow.addView(scanBtn, LinearLayout.LayoutParams(0, dp(50), 1f).apply { rightMargin = dp(5) })

        val manualBtn = TextView(activity).apply {
            text = activity.getString(R.string.connect_manual)
            gravity = Gravity.CENTER; textSize = 15f; setTextColor(INK)
            background = ripple(rounded(Color.WHITE, 15, BORDER_STRONG))
            setOnClickListener { actions.onManualIp() }
            maxLines = 1
            // Same 11sp to 15sp autosize range as the scan button, so both labels shrink under the
            // same rule.
            setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        buttonsRow.addView(manualBtn, LinearLayout.LayoutParams(0, dp(50), 1f).apply { leftMargin = dp(5) })
        card.addView(buttonsRow, lp(top = 16).apply { width = ViewGroup.LayoutParams.MATCH_PARENT })

        // Wraps its width to the text and icon, with a fixed 42dp height. render hides it unless
        // showRescan is set.
        rescanButton = TextView(activity).apply {
            text = activity.getString(R.string.home_rescan)
            gravity = Gravity.CENTER; textSize = 14f; setTextColor(BRAND); typeface = heavy(700)
            // A low-alpha ARGB fill behind BRAND-colored text.
            background = ripple(rounded(Color.parseColor("#142455DA"), 14))
            compoundDrawablePadding = dp(8)
            val icon = activity.getDrawable(R.drawable.ic_home_rescan)?.mutate()?.apply {
                setTintList(ColorStateList.valueOf(BRAND)); setBounds(0, 0, dp(18), dp(18))
            }
            setCompoundDrawablesRelative(icon, null, null, null)
            setPadding(dp(18), 0, dp(18), 0)
            setOnClickListener { actions.onRescan() }
        }
        card.addView(rescanButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)).apply {
            topMargin = dp(14)
        })

        // Static hint at the bottom of the offline card. render never changes it.
        card.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_cable_hint)
            textSize = 12f; setTextColor(MUTED); gravity = Gravity.CENTER
        }, lp(10))
        return card
    }

    // ── 功能区 ─────────────────────────────────────────────────────────
    private fun section(
        title: String,
        items: List<Triple<String, Int, Feature>>,
        iconBg: Int,
        iconFg: Int,
    ): View {
        // Items are chunked into rows of two. For example, the five content items give rows
        // [IMAGE, SLIDESHOW], [DOCUMENT, ANNOTATE] and [MIRROR plus a placeholder].
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(activity).apply {
            text = title; textSize = 15f; setTextColor(INK); typeface = heavy(700)
        })
        items.chunked(2).forEachIndexed { rowIndex, pair ->
            val row = LinearLayout(activity)
            pair.forEachIndexed { i, (label, icon, feature) ->
                row.addView(tile(label, icon, iconBg, iconFg) { actions.onFeature(feature) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        // Only the second tile in a row gets the 12dp gap, so the row's outer
                        // edges stay flush with the column.
                        if (i > 0) leftMargin = dp(12)
                    })
            }
            if (pair.size == 1) {  // 奇数项补个占位列,保持两列网格宽度一致
                row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(12) })
            }
            // The first row sits 10dp below the section title, and later rows 12dp below the
            // previous row.
            col.addView(row, lp(if (rowIndex == 0) 10 else 12))
        }
        return col
    }

    private fun tile(label: String, icon: Int, iconBg: Int, iconFg: Int, onClick: () -> Unit): View {
        // The whole tile is clickable, and its contentDescription is the label. The haptic tick
        // runs before the feature callback.
        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(18), dp(8), dp(12))
            background = ripple(rounded(Color.WHITE, 18, LINE))
            contentDescription = label
            isClickable = true
            setOnClickListener { Haptics.tick(activity); onClick() }
        }
        // 52dp rounded box in the section's background color, with a 26dp icon tinted in the
        // foreground color and centered inside it.
        wrap.addView(FrameLayout(activity).apply {
            background = rounded(iconBg, 15)
            addView(ImageView(activity).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(iconFg)
            }, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(52), dp(52)))

        wrap.addView(TextView(activity).apply {
            text = label; textSize = 15f; setTextColor(INK)
            gravity = Gravity.CENTER
            // 含空格或连字符的标签允许折成两行,否则单行
            maxLines = if (label.any { it == ' ' || it == '-' }) 2 else 1
            // High-quality breaking with normal hyphenation lets wrapped labels break at
            // hyphenation points.
            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
            // 按列宽自动缩字号,避免文字溢出格子
            setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP)
            // 把行距收一点,两行也能放进 38dp 高的区域
            setLineSpacing(0f, 0.95f)
        }, lp(height = 38, top = 10))
        return wrap
    }

    // ── USB 提示卡 ─────────────────────────────────────────────────────
    private fun usbTipCard(): View {
        // White card with a LINE border. Icon and texts are centered vertically.
        val card = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(16), dp(14))
            background = rounded(Color.WHITE, 18, LINE)
        }
        // 42dp grey rounded box holding a 26dp tinted USB icon.
        card.addView(FrameLayout(activity).apply {
            background = rounded(Color.parseColor("#EEF0F4"), 13)
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_home_usb)
                imageTintList = ColorStateList.valueOf(Color.parseColor("#3B4660"))
            }, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(42), dp(42)))
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
        }
        texts.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_usb_tip_title)
            textSize = 14f; setTextColor(INK); typeface = heavy(700)
        })
        texts.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_usb_tip_detail)
            textSize = 12f; setTextColor(MUTED)
        })
        // The text column takes all remaining width, so long tip text wraps instead of pushing the
        // card wider.
        card.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return card
    }

    /**
     * Square outlined button with a 22dp ink-tinted icon. The caller sets its size through layout
     * params.
     */
    private fun iconButton(icon: Int, label: String, onClick: () -> Unit): FrameLayout =
        FrameLayout(activity).apply {
            background = ripple(rounded(Color.WHITE, 14, LINE))
            contentDescription = label
            isClickable = true
            setOnClickListener { onClick() }
            addView(ImageView(activity).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(INK)
            }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        }

    /**
     * The numeric weight only applies on API 28 and above. Older devices get plain bold, so 600,
     * 700 and 800 look the same there.
     */
    private fun heavy(weight: Int): Typeface {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, weight, false)
        } else {
            Typeface.DEFAULT_BOLD
        }
    }

    /**
     * setSize gives the dot a 7dp intrinsic size, which
     * setCompoundDrawablesRelativeWithIntrinsicBounds relies on.
     */
    private fun dot(color: Int): GradientDrawable =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color); setSize(dp(7), dp(7)) }

    /**
     * The radius is multiplied by density as a float, so unlike dp it is not truncated. The
     * optional stroke is always 1dp wide.
     */
    private fun rounded(color: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusDp * density
            if (stroke != null) setStroke(dp(1), stroke)
        }

    /** 缺省按钮色水波:轻微的品牌蓝,不刺眼。 */
    private fun ripple(content: Drawable?): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(Color.argb(30, 0x24, 0x55, 0xDA)),
            content, content ?: GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 12 * density },
        )

    /**
     * Full-width params with an optional fixed height. For example, at density 2.0, lp(height =
     * 58, top = 16) gives a height of 116px and a top margin of 32px.
     */
    private fun lp(top: Int = 0, height: Int? = null): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            if (height != null) dp(height) else ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top)
        }

    /**
     * Truncates toward zero. At density 2.625, dp(15) is 39.375, which becomes 39px.
     */
    private fun dp(v: Int): Int = (v * density).toInt()

    /**
     * 雷达插画:两圈弧线 + 中心圆 + 设备图形 + 右上信号点。
     */
    private class RadarDrawable(private val density: Float) : Drawable() {
        // One Paint is reused for every shape, so each step sets its own style, color and width
        // before drawing.
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) {
            // All geometry comes from the bounds. s scales a 110-unit grid to the height: at 104dp
            // tall, the outer ring radius 50*s is about 47.3dp.
            val w = bounds.width().toFloat()
            val h = bounds.height().toFloat()
            val cx = w / 2f
            // With h = 104dp, the center sits at about 57.2dp, below the middle at 52dp.
            val cy = h * 0.55f // 中心略低于正中
            val s = h / 110f  // 网格单位

            // 外圈弧线
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * s
            paint.color = Color.parseColor("#D6E2FB")
            // Two concentric outline rings, radius 50 and 34 grid units, both 1.5 units thick.
            canvas.drawCircle(cx, cy, 50 * s, paint)
            paint.color = Color.parseColor("#BCD0F7")
            canvas.drawCircle(cx, cy, 34 * s, paint)

            // 中心圆:填充 + 描边
            paint.style = Paint.Style.FILL
            paint.color = TINT
            // The center disc is filled first, then the same circle is stroked on top to give it
            // an outline.
            canvas.drawCircle(cx, cy, 18 * s, paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.parseColor("#7FA3F2")
            canvas.drawCircle(cx, cy, 18 * s, paint)

            // 设备图形(屏幕 + 底座)与右上信号点
            paint.color = BRAND_BRIGHT
            paint.strokeWidth = 2f * s
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawRoundRect(cx - 10 * s, cy - 8 * s, cx + 10 * s, cy + 6 * s, 2.5f * s, 2.5f * s, paint)
            canvas.drawLine(cx - 4 * s, cy + 11 * s, cx + 4 * s, cy + 11 * s, paint)
            paint.style = Paint.Style.FILL
            // Filled dot 46 units right of and 22 units above center. On a 150dp-wide view, that
            // places it near the top-right corner.
            canvas.drawCircle(cx + 46 * s, cy - 22 * s, 4 * s, paint)
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Palette shared by the outer class and RadarDrawable, which reads TINT and BRAND_BRIGHT from
     * here.
     */
    companion object {
        val BG = Color.parseColor("#F4F7FC")
        val INK = Color.parseColor("#14213D")
        val MUTED = Color.parseColor("#5B6781")
        val LINE = Color.parseColor("#E3E9F4")
        val BORDER_STRONG = Color.parseColor("#D5DEEE")
        val BRAND = Color.parseColor("#2455DA")
        val BRAND_BRIGHT = Color.parseColor("#2D65EF")
        val TINT = Color.parseColor("#EAF1FF")
        val WARM_BG = Color.parseColor("#FFF1E6")
        val WARM = Color.parseColor("#C2570C")
        val DANGER = Color.parseColor("#C8353F")
        val ONLINE = Color.parseColor("#6BE3A2")
    }
}
