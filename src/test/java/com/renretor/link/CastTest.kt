package com.renretor.link

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Mirror casting through CaptureService: start, live settings, fullscreen me, stop and errors. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CastTest {
    private val app = AppDriver(File("target/test-app"), shots = false)
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    /**
     * The two allow steps answer two permission requests in turn, each the last one asked for;
     * result:projection then hands back the screen-sharing grant.
     */
    private val startCast = "tap:Start casting,wait:1,tap:Continue,wait:1,allow,wait:1,allow,wait:1,result:projection,wait:4"

    @Test
    fun castStreamsPictureAndSoundFollowsSettingsAndStops() = app.use {
        // A non-empty extras map also makes the build debuggable.
        it.start(mapOf("testTone" to true))
        it.run("wait:3,tap:Agree,wait:4,$startCast")
        assertTrue(it.texts().contains(text(R.string.home_detail_casting)))
        assertTrue(it.heard("KEY") && it.heard("audio config 44100 Hz, 2 ch"))
        // A line "video config 720x1280, …" gives size "720x1280", so the check below looks for
        // "1280x720".
        val size = it.heard.first { l -> "video config" in l }.substringAfter("video config ").substringBefore(",")
        it.run("tap:Fullscreen me,wait:1,tap:Settings,wait:1,tap:left,tap:Close,wait:6")
        assertTrue(it.heard("remote action FULLSCREEN_ME"))
        // Turned a quarter, the picture swaps its sides.
        assertTrue(it.heard("video config ${size.substringAfter('x')}x${size.substringBefore('x')}"))
        it.run("tap:Stop casting,wait:3")
        assertTrue(it.heard("STOP"))
        assertTrue(it.texts().any { t -> t.trim() == text(R.string.home_primary_start) })
    }

    @Test
    fun aReceiverErrorShowsItsReason() = app.use {
        System.setProperty("luminalink.receiver.mirrorLimit", "0")
        try {
            it.start(mapOf("testTone" to true))
            it.run("wait:3,tap:Agree,wait:4,$startCast")
            assertTrue(it.heard("ERROR 1: split screen full"))
            assertTrue(it.texts().toString(), it.texts().contains(text(R.string.stop_reason_split_full)))
        } finally {
            // Cleared even on failure, so the limit cannot reach later tests in the same JVM.
            System.clearProperty("luminalink.receiver.mirrorLimit")
        }
    }
}
