package com.renretor.link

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
        it.start(mapOf("lc.debug.open" to "annotate", "lc.debug.auto" to true))
        it.run("wait:3,tap:Agree,wait:12")
        assertTrue(it.heard("annotation: begin") && it.heard("-> snapshot #1"))
        assertTrue(it.heard("annotation: stroke 9001 +21 points"))
        val saved = it.texts().first { t -> t.startsWith("Saved to") }
        assertTrue(saved, it.heard("-> export annotations-") && saved.endsWith(".pdf"))
    }

    @Test
    fun screenViewGetsTheReceiversStreamAndSendsKeys() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Screen view,wait:3,tap:Back,wait:1")
        assertTrue(it.heard("-> screen video config 640x360"))
        assertTrue(it.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.sv_waiting)) || it.heard("key BACK down"))
        assertTrue(it.heard("key BACK down"))
    }
}
