/*
 * Drives the app through AppDriver step scripts, which are comma-separated actions such as tap,
 * wait and type, and checks the visible texts, the stored pins and ControlChannel's state. The
 * tests cover first-start consent, discovery and the offline grace, typed addresses, scanned codes
 * and opened links, and a pinned identity that differs from the receiver's. JUnit builds a new
 * instance per test, so each test gets its own driver inside use, and every test taps Agree before
 * it reaches the home screen.
 */
package com.renretor.link

import com.renretor.link.net.ControlChannel
import com.renretor.link.net.KnownReceivers
import com.renretor.link.net.ReceiverIdentityChangedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** First start, finding receivers, typed addresses, codes and links, offline detection. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = AppDriver(File("target/test-app"), shots = false)
    /**
     * Formats a string resource the way the app does, so assertions follow the app's own wording
     * and arguments.
     */
    private fun text(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    @Test
    fun firstStartAsksConsentAndDisagreeingNeedsReviewOrExit() = app.use {
        it.start()
        it.run("wait:3")
        // Both titles are visible together: the consent dialog sits over the home screen, which
        // waits for consent.
        assertTrue(it.texts().containsAll(listOf(text(R.string.consent_title), text(R.string.main_await_consent_title))))
        it.run("tap:Disagree,wait:1")
        // Disagreeing does not enter the app; it leads to a consent-required screen that offers
        // Review.
        assertTrue(it.texts().contains(text(R.string.consent_required_title)))
        it.run("tap:Review,wait:1,tap:Agree,wait:4")
        // Consent is persisted, and within the four-second wait the home screen lists the
        // discovered receiver.
        assertTrue(PrivacyConsent.isAccepted(it.current()))
        assertTrue(it.texts().contains("Stand-in Receiver"))
    }

    @Test
    fun discoveryFindsTheReceiverAndHomeTurnsOfflineAfterTheGrace() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4")
        assertTrue(it.texts().contains("Stand-in Receiver"))
        assertTrue(it.heard("START mode=3"))
        it.run("receiver:stop,wait:3")
        // Three seconds after the receiver stops, home must still not show offline, and after
        // seven seconds in all it must. The grace therefore ends somewhere between those two
        // waits.
        assertFalse(it.texts().contains(text(R.string.main_receiver_offline)))
        it.run("wait:4")
        assertTrue(it.texts().contains(text(R.string.main_receiver_offline)))
        it.run("receiver:start,tap:Search again,wait:4")
        assertTrue(it.texts().contains("Stand-in Receiver"))
    }

    @Test
    fun typedAddressConnectsAndEmptyInputIsIgnored() = app.use {
        it.start()
        // Typing a single space and tapping Connect changes nothing, so home still shows the
        // discovered receiver.
        it.run("wait:3,tap:Agree,wait:4,tap:Switch,tap:Type address,type: ,tap:Connect,wait:1")
        assertTrue(it.texts().contains("Stand-in Receiver"))
        // The padding spaces around the address must not stop the connect.
        it.run("tap:Switch,tap:Type address,type: 127.0.0.1 ,tap:Connect,wait:3")
        assertTrue(it.texts().containsAll(listOf("RenreTor", "127.0.0.1")))
    }

    @Test
    fun scannedCodesAndLinksChooseTheReceiver() = app.use {
        it.start()
        // A code outside the app's scheme is refused with its own message.
        it.run("wait:3,tap:Agree,wait:4,tap:Switch,tap:Scan QR code,wait:1,result:https://example.org/x,wait:1")
        assertTrue(it.texts().contains(text(R.string.qr_not_luminalink)))
        // The right scheme without a host is refused separately.
        it.run("tap:Scan QR code,wait:1,result:luminalink://connect?name=Hall,wait:1")
        assertTrue(it.texts().contains(text(R.string.qr_no_address)))
        it.run("tap:Scan QR code,wait:1,result:luminalink://connect?host=127.0.0.1&tls=48211&fp={fp}&name=Hall,wait:3")
        assertTrue(it.texts().contains("Hall"))
        // Only the complete code, which carries host, tls port and fp, stores a pin, and that pin
        // must equal the receiver's fingerprint.
        assertEquals(it.receiver.fingerprint, com.renretor.link.net.KnownReceivers.fingerprint(it.current(), "127.0.0.1"))
        it.run("link:luminalink://connect?host=127.0.0.1&name=Meeting room,wait:1")
        // An opened link without fp only preselects the receiver as name · host, and it waits for
        // a Connect tap.
        assertTrue(it.texts().contains("Meeting room · 127.0.0.1"))
        it.run("tap:Connect,wait:3")
        assertTrue(it.texts().contains("Meeting room"))
    }

    @Test
    fun aPinnedIdentityIsReplacedByTheReceiversCodeNotByDiscovery() = app.use {
        val pinned = "ab".repeat(32)
        KnownReceivers.remember(RuntimeEnvironment.getApplication(), "127.0.0.1", pinned)
        it.start()
        it.run("wait:3,tap:Agree,wait:6")
        // The fingerprint that discovery advertises neither replaces the pin nor is connected with.
        assertEquals(pinned, KnownReceivers.fingerprint(it.current(), "127.0.0.1"))
        assertTrue(ControlChannel.state().error is ReceiverIdentityChangedException)
        it.run("tap:Switch,tap:Scan QR code,wait:1,result:luminalink://connect?host=127.0.0.1&tls=48211&fp={fp}&name=Hall,wait:4")
        // Scanning the receiver's own code replaces the pin, and the session then connects.
        assertEquals(ControlChannel.Phase.CONNECTED, ControlChannel.state().phase)
    }
}
