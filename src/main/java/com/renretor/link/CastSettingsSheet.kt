package com.renretor.link

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.renretor.link.BrandUi.dp

/**
 * Cast settings as a bottom sheet: picture rotation (none / left / right, live while casting),
 * mute the phone while casting (locked during a cast), A/V offset within -300..600 ms, the legal
 * pages and withdrawing consent. Each change goes straight to its callback.
 */
class CastSettingsSheet(
    private val context: Context,
    private var rotationIndex: Int,
    private val muteLocal: Boolean,
    private val castActive: Boolean,
    private val onRotationChanged: (Int) -> Unit,
    private val onMuteChanged: (Boolean) -> Unit,
    private var avOffsetMs: Int,
    private val onAvOffsetChanged: (Int) -> Unit,
    private val onOpenLegal: (String) -> Unit,
    private val onWithdrawConsent: () -> Unit,
) {
    private val dialog = Dialog(context)
    private val rotationOptions = ArrayList<TextView>()
    private lateinit var rotationHint: TextView
    private lateinit var offsetLabel: TextView

    fun show(): Dialog {
        dialog.setContentView(ScrollView(context).apply { addView(build()) })
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.45f)
        }
        dialog.show()
        return dialog
    }

    private fun build(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 24))
        background = BrandUi.rounded(context, Color.WHITE, 24)

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title(R.string.settings, 20f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_home_close)
                contentDescription = context.getString(R.string.common_close)
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)))
        })

        // Rotation: three options side by side.
        addView(title(R.string.settings_rotation, 15f), gap(18))
        addView(LinearLayout(context).apply {
            val icons = intArrayOf(R.drawable.ic_home_rotate_none, R.drawable.ic_home_rotate_left, R.drawable.ic_home_rotate_right)
            val labels = intArrayOf(R.string.rotation_none, R.string.rotation_left, R.string.rotation_right)
            for (i in 0..2) {
                val option = chip(context.getString(labels[i]), icons[i]) { selectRotation(i) }
                rotationOptions += option
                addView(option, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply {
                    if (i > 0) leftMargin = dp(context, 8)
                })
            }
        }, gap(8))
        rotationHint = detail("")
        addView(rotationHint, gap(6))
        refreshRotation()

        // Sound: mute the phone while casting; fixed for the cast once it runs.
        addView(title(R.string.settings_audio, 15f), gap(20))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_home_mute) },
                LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)).apply { rightMargin = dp(context, 10) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(R.string.settings_mute))
                addView(detail(context.getString(if (castActive) R.string.settings_mute_locked else R.string.settings_mute_detail)))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Switch(context).apply {
                isChecked = muteLocal
                isEnabled = !castActive
                contentDescription = context.getString(R.string.settings_mute)
                setOnCheckedChangeListener { _, checked -> onMuteChanged(checked) }
            })
        }, gap(8))

        // A/V offset in 50 ms steps.
        offsetLabel = text(R.string.settings_av_offset)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(offsetLabel, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(iconButton(R.drawable.ic_av_offset_minus, "−") { changeOffset(avOffsetMs - STEP_MS) })
            addView(iconButton(R.drawable.ic_av_offset_plus, "+") { changeOffset(avOffsetMs + STEP_MS) },
                LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)).apply { leftMargin = dp(context, 8) })
            addView(TextView(context).apply {
                text = context.getString(R.string.settings_av_offset_reset)
                setTextColor(HomeScreen.BRAND)
                setPadding(dp(context, 12), dp(context, 8), 0, dp(context, 8))
                setOnClickListener { changeOffset(0) }
            })
        }, gap(18))
        addView(detail(context.getString(R.string.settings_av_offset_hint)), gap(4))
        refreshOffset()

        // About: the legal pages, then withdrawing consent.
        addView(title(R.string.settings_about, 15f), gap(20))
        addView(link(context.getString(R.string.privacy_policy)) { onOpenLegal(LegalActivity.DOC_PRIVACY) }, gap(6))
        addView(link(context.getString(R.string.terms_of_service)) { onOpenLegal(LegalActivity.DOC_TERMS) }, gap(2))
        addView(link(context.getString(R.string.withdraw_consent), HomeScreen.DANGER) {
            dialog.dismiss()
            onWithdrawConsent()
        }, gap(10))
    }

    private fun selectRotation(index: Int) {
        if (index == rotationIndex) return
        rotationIndex = index
        refreshRotation()
        onRotationChanged(index)
    }

    private fun refreshRotation() {
        rotationOptions.forEachIndexed { i, v ->
            val on = i == rotationIndex
            v.isSelected = on
            v.setTextColor(if (on) Color.WHITE else HomeScreen.INK)
            v.background = BrandUi.rounded(context, if (on) HomeScreen.BRAND else HomeScreen.BG, 14, if (on) null else HomeScreen.BORDER_STRONG)
            v.compoundDrawablesRelative[0]?.setTintList(ColorStateList.valueOf(if (on) Color.WHITE else HomeScreen.INK))
        }
        rotationHint.text = context.getString(when (rotationIndex) {
            1 -> R.string.settings_rotation_hint_left
            2 -> R.string.settings_rotation_hint_right
            else -> R.string.settings_rotation_hint_none
        })
    }

    private fun changeOffset(ms: Int) {
        val clamped = ms.coerceIn(MIN_OFFSET_MS, MAX_OFFSET_MS)
        if (clamped == avOffsetMs) return
        avOffsetMs = clamped
        refreshOffset()
        onAvOffsetChanged(clamped)
    }

    private fun refreshOffset() {
        offsetLabel.text = context.getString(R.string.settings_av_offset, avOffsetMs)
    }

    private fun title(res: Int, size: Float) = TextView(context).apply {
        text = context.getString(res); textSize = size; setTextColor(HomeScreen.INK); typeface = BrandUi.heavy(700)
    }

    private fun text(res: Int) = TextView(context).apply {
        text = context.getString(res); textSize = 15f; setTextColor(HomeScreen.INK)
    }

    private fun detail(value: String) = TextView(context).apply {
        text = value; textSize = 12f; setTextColor(HomeScreen.MUTED)
    }

    private fun chip(label: String, icon: Int, onClick: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        textSize = 14f
        compoundDrawablePadding = dp(context, 6)
        val drawable = context.getDrawable(icon)?.mutate()?.apply { setBounds(0, 0, dp(context, 18), dp(context, 18)) }
        setCompoundDrawablesRelative(drawable, null, null, null)
        setOnClickListener { onClick() }
    }

    private fun iconButton(icon: Int, label: String, onClick: () -> Unit) = ImageView(context).apply {
        setImageResource(icon)
        contentDescription = label
        setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8))
        background = BrandUi.rounded(context, HomeScreen.BG, 12, HomeScreen.BORDER_STRONG)
        setOnClickListener { onClick() }
    }.also { it.layoutParams = LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)) }

    private fun link(label: String, color: Int = HomeScreen.BRAND, onClick: () -> Unit) = TextView(context).apply {
        text = label; textSize = 15f; setTextColor(color)
        setPadding(0, dp(context, 8), 0, dp(context, 8))
        setOnClickListener { onClick() }
    }

    private fun gap(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(context, top) }

    private companion object {
        const val STEP_MS = 50
        const val MIN_OFFSET_MS = -300
        const val MAX_OFFSET_MS = 600
    }
}
