package com.renretor.link

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the Privacy Policy or Terms of Service from a bundled HTML page in a WebView.
 */
class LegalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extra other than DOC_TERMS, including a missing one, selects the privacy document.
        val doc = if (intent.getStringExtra(EXTRA_DOC) == DOC_TERMS) DOC_TERMS else DOC_PRIVACY
        title = getString(if (doc == DOC_TERMS) R.string.terms_of_service else R.string.privacy_policy)

        val webView = WebView(this).apply {
            setBackgroundColor(HomeScreen.BG)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load the URL itself, and true marks it as
                // handled here.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    // Keep the app's own (file://) pages in the WebView; send external links out.
                    if (url.scheme == "file") return false
                    // If no activity can open the link, the exception is dropped and the current
                    // page stays.
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    return true
                }
            }
        }

        // White top bar with a ‹ glyph to go back and the document title.
        val density = resources.displayMetrics.density
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding((8 * density).toInt(), (6 * density).toInt(), (16 * density).toInt(), (6 * density).toInt())
            addView(
                TextView(this@LegalActivity).apply {
                    text = "\u2039"
                    textSize = 28f
                    setTextColor(HomeScreen.INK)
                    gravity = Gravity.CENTER
                    contentDescription = getString(R.string.common_back)
                    setOnClickListener { finish() }
                },
                LinearLayout.LayoutParams((44 * density).toInt(), (44 * density).toInt())
            )
            addView(
                TextView(this@LegalActivity).apply {
                    // This reads the activity title set above, so the bar always names the
                    // document being shown.
                    text = this@LegalActivity.title
                    textSize = 17f
                    setTextColor(HomeScreen.INK)
                    typeface = Typeface.DEFAULT_BOLD
                }
            )
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar)
                // A height of 0 with weight 1 makes the WebView fill all the space left below the
                // bar.
                addView(
                    webView,
                    LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
                )
            }
        )

        // For example, Terms on a device set to Hong Kong Chinese loads
        // legal-view.html?doc=terms&lang=zh-TW.
        webView.loadUrl("file:///android_asset/legal-view.html?doc=$doc&lang=${legalLanguage()}")
    }

    /**
     * The user's language in the forms the legal page supports: a few base languages plus
     * Simplified (zh-CN) and Traditional (zh-TW) Chinese; anything else falls back to English.
     */
    private fun legalLanguage(): String {
        // Only the first locale in the user's list is used.
        val locale = resources.configuration.locales[0]
        if (locale.language == "zh") {
            // For example, zh-Hant, zh-TW, zh-HK or zh-MO give zh-TW, while plain zh or zh-SG give
            // zh-CN.
            val traditional = locale.script == "Hant" ||
                locale.country in setOf("TW", "HK", "MO")
            return if (traditional) "zh-TW" else "zh-CN"
        }
        val base = locale.language
        return if (base in setOf("ja", "ko", "de", "es", "fr", "pt")) base else "en"
    }

    companion object {
        const val DOC_PRIVACY = "privacy"
        const val DOC_TERMS = "terms"
        private const val EXTRA_DOC = "lc.legal.doc"

        /**
         * doc is passed through unchecked, and onCreate decides how to read it.
         */
        fun open(context: Context, doc: String) {
            context.startActivity(
                Intent(context, LegalActivity::class.java).putExtra(EXTRA_DOC, doc)
            )
        }
    }
}
