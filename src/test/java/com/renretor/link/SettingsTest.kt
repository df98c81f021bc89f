/*
 * Drives the cast settings sheet, the legal pages and consent withdrawal. Assertions read the
 * visible texts, the WebView's last URL and the preferences file directly, so both what is shown
 * and what is stored are checked.
 */
package com.renretor.link

import android.content.Context
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The cast settings sheet, the legal pages and withdrawing consent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = AppDriver(File("target/test-app"), shots = false)
    private fun text(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)
    /**
     * Reads the same preferences file the settings write, so stored values are checked and not
     * only labels.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("luminalink_ui", Context.MODE_PRIVATE)

    @Test
    fun settingsChangeRotationSoundAndOffsetWithinTheirLimits() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Settings,wait:1,tap:right,tap:Mute phone while casting")
        assertTrue(it.texts().contains(text(R.string.settings_rotation_hint_right)))
        // Twelve steps of 50 ms up stop at 600.
        it.run((1..14).joinToString(",") { "tap:+" })
        // The two extra taps must leave both the label and the stored value at 600.
        assertTrue(it.texts().contains(text(R.string.settings_av_offset, 600)))
        assertEquals(600, prefs().getInt("avOffsetMs", 0))
        // Choosing right stores rotation index 2.
        assertEquals(2, prefs().getInt("video_rotation_index", 0))
        it.run("tap:Reset")
        // The default of -1 makes the 0 prove that Reset stored a value, not that the key is
        // missing.
        assertEquals(0, prefs().getInt("avOffsetMs", -1))
        it.run("tap:Close,wait:1")
        val summary = it.texts().first { t -> t.startsWith("Rotation") }
        // After closing, the home summary line reflects the chosen rotation and the audio choice.
        assertTrue(summary, summary.contains(text(R.string.rotation_right)) && summary.contains(text(R.string.audio_phone_on)))
    }

    @Test
    fun legalPagesOpenFromSettingsAndConsent() = app.use {
        it.start()
        // Privacy Policy can be reached from the consent dialog, before any consent.
        it.run("wait:3,tap:Privacy Policy,wait:1")
        assertTrue(it.current() is LegalActivity)
        // Both documents load the one asset page and differ only in the doc and lang query.
        assertEquals("file:///android_asset/legal-view.html?doc=privacy&lang=en", shadowOf(findWeb(it.current().window.decorView)!!).lastLoadedUrl)
        it.run("back,wait:1,tap:Agree,wait:4,tap:Settings,wait:1,tap:Terms of Service,wait:1")
        val web = findWeb(it.current().window.decorView)!!
        assertEquals("file:///android_asset/legal-view.html?doc=terms&lang=en", shadowOf(web).lastLoadedUrl)
        val page = File("src/main/assets/legal-view.html").readText()
        // The page the URLs load must contain the English sections of both documents.
        assertTrue(page.contains("id=\"terms-en\"") && page.contains("id=\"privacy-en\""))
    }

    @Test
    fun withdrawingConsentReturnsToAwaitingIt() = app.use {
        it.start()
        // Withdrawing takes a confirming tap.
        it.run("wait:3,tap:Agree,wait:4,tap:Settings,wait:1,tap:Withdraw consent,tap:Withdraw,wait:2")
        assertFalse(PrivacyConsent.isAccepted(it.current()))
        assertTrue(it.texts().containsAll(listOf(text(R.string.main_await_consent_title), text(R.string.consent_title))))
    }

    /**
     * Searches depth-first in child order and returns the first WebView, or null if there is none;
     * the callers' !! then fails the test.
     */
    private fun findWeb(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { i -> findWeb(v.getChildAt(i)) }
        else -> null
    }
}
