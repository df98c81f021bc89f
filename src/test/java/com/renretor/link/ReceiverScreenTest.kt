/*
 * Drives the annotation and screen-view pages, then checks the receiver's log and the rendered
 * pixels. NATIVE graphics mode makes Robolectric draw real pixels, so the screen can be sampled.
 */
package com.renretor.link

import android.graphics.Color
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Annotating the receiver's slides and viewing its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiverScreenTest {
    private val app = AppDriver(File("target/test-app"), shots = false)

    @Test
    fun annotationShowsTheSnapshotSendsStrokesAndSavesThePdf() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Annotate,wait:4,drag:0.1/0.45/0.4/0.65,wait:1,tap:Save PDF,wait:4")
        // Beginning an annotation sends snapshot #1 first.
        assertTrue(it.heard("annotation: begin") && it.heard("-> snapshot #1"))
        // The stroke is sent with its color and width, followed by snapshot #2.
        assertTrue(it.heard("points color #ffff3b30 width 6, end") && it.heard("-> snapshot #2"))
        // first throws if no text starts with "Saved to", which fails the test.
        val saved = it.texts().first { t -> t.startsWith("Saved to") }
        assertTrue(saved, it.heard("-> export annotations-") && saved.endsWith(".pdf"))
    }

    @Test
    fun screenViewShowsTheReceiversPictureAndSendsKeys() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Screen view,wait:4")
        assertTrue(it.heard("-> screen video config 640x360"))
        assertTrue(it.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.sv_streaming, 640, 360)))
        // The middle of the page is the projector's picture: its slide's blue, not the page's dark ground.
        val middle = it.screen().let { s -> s.getPixel(s.width / 2, s.height / 2) }
        // On failure the message shows the sampled pixel in hex.
        assertTrue("%08x".format(middle), Color.blue(middle) > 0x50 && Color.red(middle) < 0x40)
        it.run("tap:Back,wait:1")
        // The on-screen Back tap reaches the receiver as a BACK key press.
        assertTrue(it.heard("key BACK down"))
    }
}
