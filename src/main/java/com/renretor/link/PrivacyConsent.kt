package com.renretor.link

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.renretor.link.net.ControlChannel

/**
 * The stored privacy consent: nothing is searched, cast or sent before it is given.
 */
object PrivacyConsent {
    private const val PREFS = "luminalink_consent"
    private const val KEY_ACCEPTED = "accepted"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)

    /** Shows the consent dialog; [onAccepted] runs once the user agrees. */
    fun ask(activity: Activity, onAccepted: () -> Unit) {
        BrandDialog(activity)
            .title(activity.getString(R.string.consent_title))
            .message(message(activity), links = true)
            .cancelable(false)
            .secondary(activity.getString(R.string.consent_disagree)) { required(activity, onAccepted) }
            .primary(activity.getString(R.string.consent_agree)) {
                store(activity, true)
                onAccepted()
            }
            .show()
    }

    /** Clears the consent and returns the app to awaiting it (MainActivity starts over). */
    fun withdraw(activity: Activity) {
        store(activity, false)
        ControlChannel.release("consent withdrawn")
        activity.recreate()
    }

    /** After a disagree: consent is required; review shows the terms again, exit leaves. */
    private fun required(activity: Activity, onAccepted: () -> Unit) {
        BrandDialog(activity)
            .title(activity.getString(R.string.consent_required_title))
            .message(activity.getString(R.string.consent_required_message))
            .cancelable(false)
            .secondary(activity.getString(R.string.consent_exit)) { activity.finish() }
            .primary(activity.getString(R.string.consent_review)) { ask(activity, onAccepted) }
            .show()
    }

    /** Intro, points and a footer whose two names open the legal pages. */
    private fun message(activity: Activity): CharSequence {
        val privacy = activity.getString(R.string.consent_link_privacy)
        val terms = activity.getString(R.string.consent_link_terms)
        val text = SpannableStringBuilder()
            .append(activity.getString(R.string.consent_intro)).append("\n\n")
            .append(activity.getString(R.string.consent_points)).append("\n\n")
        val footerStart = text.length
        text.append(activity.getString(R.string.consent_footer, privacy, terms))
        for ((label, doc) in listOf(privacy to LegalActivity.DOC_PRIVACY, terms to LegalActivity.DOC_TERMS)) {
            val at = text.indexOf(label, footerStart)
            if (at < 0) continue
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = LegalActivity.open(activity, doc)
            }, at, at + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    private fun store(context: Context, accepted: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, accepted).apply()
    }
}
