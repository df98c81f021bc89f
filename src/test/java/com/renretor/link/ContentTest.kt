package com.renretor.link

import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.RandomAccessFile
import java.lang.ref.WeakReference

/** Photos, documents and slideshows arriving at the receiver. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentTest {
    private val out = File("target/test-app")
    private val app = AppDriver(out, shots = false)
    private val files = File(out, "files").absoluteFile
    /**
     * Only names starting with a digit count as received; they are sorted oldest first, so last()
     * is the newest arrival, and a missing folder gives an empty list.
     */
    private fun received(): List<File> = File(out, "receiver").listFiles()?.filter { it.name[0].isDigit() }?.sortedBy { it.lastModified() }.orEmpty()

    @Test
    fun photoAndDocumentArriveWhole() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Photo,wait:3,tap:Choose a photo,result:file://$files/photo-2.jpg,wait:3")
        assertTrue(it.heard("kind 1 \"image.jpg\" image/jpeg"))
        val photo = received().last()
        // 1600 is the width makeFiles gives every photo.
        assertTrue(android.graphics.BitmapFactory.decodeFile(photo.path).width == 1600)
        it.run("back,wait:1,tap:Document,wait:3,tap:Choose a document,result:file://$files/notes.txt,wait:3")
        assertArrayEquals(File(files, "notes.txt").readBytes(), received().last().readBytes())
        // A document of several gigabytes is refused without being read whole.
        RandomAccessFile(File(files, "film.mov"), "rw").use { f -> f.setLength(3L shl 30) }
        it.run("tap:Choose a document,result:file://$files/film.mov,wait:3")
        assertTrue(it.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.content_file_over_limit)))
    }

    @Test
    fun iconButtonsAreNotKeptOnceTheirScreenDropsThem() = app.use {
        val buttons = iconButtons()
        // Up to 20 rounds of collection, each with a 50 ms pause, stopping early once every
        // reference is cleared.
        repeat(20) { if (buttons.any { b -> b.get() != null }) { System.gc(); Thread.sleep(50) } }
        assertTrue(buttons.all { b -> b.get() == null })
    }

    private fun iconButtons(): List<WeakReference<TextView>> {
        // Only weak references leave this method, so nothing in the test keeps the views alive.
        val views = List(2) { i -> TextView(RuntimeEnvironment.getApplication()).also { v -> BrandUi.setIconText(v, "Button $i", R.drawable.ic_slide_play, -1) } }
        BrandUi.uniformIconTextSize(*views.toTypedArray())
        return views.map { v -> WeakReference(v) }
    }

    @Test
    fun slideshowSendsAFolderInOrderAndPlays() = app.use {
        it.start()
        it.run("wait:3,tap:Agree,wait:4,tap:Slideshow,wait:3,tap:Folder,result:folder:$files,wait:3")
        assertTrue(it.texts().contains("1 / 3"))
        it.run("tap:Play,wait:11")
        // Takes the quoted name from each offer line; take(3) leaves room for further offers after
        // the first round.
        val names = it.heard.filter { l -> "content offer" in l }.map { l -> l.substringAfter("\"").substringBefore("\"") }
        assertTrue(names.toString(), names.take(3) == listOf("photo-1.jpg", "photo-2.jpg", "photo-3.jpg"))
    }
}
