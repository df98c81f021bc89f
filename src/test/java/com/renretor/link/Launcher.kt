package com.renretor.link

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher icon does, with the stand-in receiver from stubs/ running, runs
 * the steps in -Dlaunch.steps (see [AppDriver]) and writes what the screen shows per `shot`: a
 * PNG and the visible texts, in target/launch/. -Dlaunch.open / -Dlaunch.auto pass MainActivity's
 * debug extras (lc.debug.open / lc.debug.auto), as a debug build takes them; -Dlaunch.tone=true
 * casts a test tone (MainActivity's testTone) for the phone's sound. The README gives
 * the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [Cable::class])
class Launcher {
    @Test
    fun start() {
        AppDriver(File(System.getProperty("launch.out", "target/launch"))).use { app ->
            val extras = LinkedHashMap<String, Any>()
            System.getProperty("launch.open")?.let { extras["lc.debug.open"] = it }
            System.getProperty("launch.auto")?.let { extras["lc.debug.auto"] = it.toBoolean() }
            System.getProperty("launch.tone")?.let { extras["testTone"] = it.toBoolean() }
            app.start(extras)
            app.run(System.getProperty("launch.steps", "wait:3,shot:start"))
        }
    }
}
