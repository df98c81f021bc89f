/*
 * Drives the remote control's key, touchpad, pointer and text pages and checks what the receiver
 * logs for each input. Each test connects through consent and then opens one page.
 */
package com.renretor.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The remote control's pages: keys, touchpad, text. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = AppDriver(File("target/test-app"), shots = false)
    /**
     * Commas inside a step must be escaped because steps are split on commas. The getter reads the
     * string anew on each use.
     */
    private val touchpadHint get() = RuntimeEnvironment.getApplication().getString(R.string.touchpad_hint).replace(",", "\\,")

    @Test
    fun keysArePressedAndReleased() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Remote,wait:3,tap:Home,tap:Vol +,tap:Next page,wait:1")
        for (key in listOf("HOME", "VOLUME_UP", "PAGE_NEXT")) {
            // Each key must log both down and up, so a single tap sends a press and a release.
            assertTrue(key, it.heard("key $key down") && it.heard("key $key up"))
        }
    }

    @Test
    fun touchpadMovesTapsClickAndTheButtonsPressTheirSide() = app.use {
        it.start()
        // The drag moves the pointer, a tap on the hint text clicks left, and the Right button
        // clicks right.
        it.run("wait:3,tap:Agree,wait:4,tap:Touchpad,wait:3,drag:0.3/0.4/0.7/0.5,tap:$touchpadHint,tap:Right,wait:1")
        assertTrue(it.heard("mouse move"))
        assertTrue(it.heard("mouse click left"))
        assertTrue(it.heard("mouse click right"))
    }

    @Test
    fun pointerFollowsTheGyroscopeAsLaserAndAirMouse() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Pointer,wait:3,hold:Hold to show the laser,turn:-0.4/0/0.6,release:Hold to show the laser,wait:1")
        assertTrue(it.heard("laser center") && it.heard("laser move -") && it.heard("laser hide"))
        it.run("tap:Air mouse,wait:1,hold:Hold to move,turn:0.5/0/-0.8,release:Hold to move,wait:1")
        assertTrue(it.heard("mouse move"))
    }

    @Test
    fun textIsSentWithinItsLimitAndEmptyTextIsNot() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Text,wait:3,tap:Send,type:Hello projector,tap:Send,wait:1")
        assertTrue(it.heard("text \"Hello projector\""))
        // The first Send, made with an empty field, sends nothing, so exactly one text line is
        // logged.
        assertEquals(1, it.heard.count { line -> "] text " in line })
        // "é" takes two bytes in UTF-8, so 3000 of them make 6000 bytes. limit cuts the string to
        // 4096 bytes, an even count that splits no character.
        assertEquals(4096, com.renretor.link.control.RemoteActivity.limit("é".repeat(3000)).toByteArray().size)
    }
}
