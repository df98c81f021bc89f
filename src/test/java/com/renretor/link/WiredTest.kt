/*
 * Runs with the Cable shadow, so the plug and unplug steps act on the cable. The tests check, from
 * the receiver's log, whether control rides the multiplexed link or Wi-Fi, and that unplugging
 * brings discovery back.
 */
package com.renretor.link

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The USB cable: wired ready, control over LMUX or Wi-Fi, unplugging. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Cable::class])
class WiredTest {
    private val app = AppDriver(File("target/test-app"), shots = false)
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun cableGivesWiredReadyAndControlOverItsLinkAndUnpluggingSearchesAgain() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,plug,wait:4")
        // Plugging must bring up the LMUX link and show the cable's link state and detail at home.
        assertTrue(it.heard("[usb] LMUX link up"))
        assertTrue(it.texts().containsAll(listOf(text(R.string.home_link_usb), text(R.string.home_detail_cable))))
        it.run("tap:Remote,wait:3,tap:Home,wait:1")
        // Matching the channel tag as well as the key ties the HOME press to the multiplexed link.
        assertTrue(it.heard("kind 2] key HOME down"))
        it.run("back,wait:1,unplug,wait:4")
        assertTrue(it.heard("cable ended"))
        // After the cable ends, discovery lists the receiver again.
        assertTrue(it.texts().contains("Stand-in Receiver"))
    }

    @Test
    fun withoutMultiplexingControlGoesOverWifi() = app.use {
        it.start()
        // With plug:nomux the cable carries no multiplexing.
        it.run("wait:3,tap:Agree,wait:4,plug:nomux,wait:5,tap:Remote,wait:3,tap:Home,wait:1")
        assertTrue(it.heard("[control-tls") && it.heard("key HOME down"))
        // Control must then go over TLS on Wi-Fi, and the LMUX link must never come up.
        assertTrue(!it.heard("[usb] LMUX link up"))
    }
}
