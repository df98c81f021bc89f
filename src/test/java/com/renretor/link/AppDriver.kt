package com.renretor.link

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renretor.link.stub.StandInReceiver
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * Drives the app as its user and the phone would, from the launcher icon on, with the stand-in
 * receiver from stubs/ on this machine (the launcher and the tests share it).
 *
 * Steps, comma-separated (\\, is a comma inside a step): wait:SECONDS, tap:TEXT (a visible view showing TEXT, or its content
 * description, or a link TEXT inside a text), drag:X1/Y1/X2/Y2 (a finger moving across the
 * window, in fractions of its size), type:TEXT (into the first text box), result:VALUE (the answer of the activity
 * the app opened for a result: a URI, several as a|b, folder:PATH, or a scanned code),
 * link:URI (a link opened with the app), allow (the permissions asked for last), hold:TEXT /
 * release:TEXT (a finger staying down), turn:X/Y/Z (the phone turning, rad/s), plug /
 * plug:nomux / unplug (the USB cable to the projector, multiplexed or not), back,
 * shot:NAME, receiver:stop / receiver:start. result:projection is the screen-sharing grant.
 * {fp} in a step stands for the stand-in's fingerprint.
 */
class AppDriver(val out: File, private val shots: Boolean = true) : AutoCloseable {
    private val address = System.getProperty("luminalink.receiver.address", "127.0.0.1")
    /** Every line the stand-in printed. */
    val heard: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    var receiver = newReceiver()
        private set
    /** The back stack, top last, as the system keeps it. */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** Running services of the app, by class. */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var lastCompose = 0L

    private fun newReceiver() = StandInReceiver(address, File(out, "receiver")) { println("receiver> $it"); heard += it }.also { it.start() }

    /** Starts MainActivity from the launcher intent with [extras] (debug extras make the build debuggable). */
    fun start(extras: Map<String, Any> = emptyMap()) {
        System.setProperty("luminalink.discovery.address", address)
        makeFiles()
        val app = RuntimeEnvironment.getApplication()
        // The phone's user has let the app use the camera, for the scanner.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The phone has a gyroscope, for the pointer.
        shadowOf(app.getSystemService(SensorManager::class.java)!!).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        if (extras.isNotEmpty()) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        stack += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        PhoneHost.installCodecs { services.values.firstNotNullOfOrNull { PhoneHost.castSize(it.get()) } ?: (2 to 2) }
    }

    fun run(steps: String) {
        for (step in steps.split(Regex("(?<!\\\\),")).map { it.replace("\\,", ",").trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "").replace("{fp}", receiver.fingerprint)
            println("launch> $step")
            when (verb) {
                "wait" -> idle((arg.toDoubleOrNull() ?: 1.0))
                "tap" -> tap(arg)
                "drag" -> drag(arg.split('/').map { v -> v.toFloat() })
                "type" -> type(arg)
                "result" -> deliver(arg)
                "back" -> current().onBackPressed()
                "allow" -> allow()
                "hold" -> find(arg).let { (view, area) -> touch(view, area, MotionEvent.ACTION_DOWN) }
                "release" -> find(arg).let { (view, area) -> touch(view, area, MotionEvent.ACTION_UP) }
                "turn" -> turn(arg.split('/').map { v -> v.toFloat() })
                "plug" -> plug(arg != "nomux")
                "unplug" -> unplug()
                "link" -> stack.last().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "shot" -> shot(arg.ifEmpty { "screen" })
                "receiver" -> if (arg == "stop") receiver.stop() else receiver = newReceiver()
                else -> error("unknown step $step")
            }
            follow()
        }
    }

    /** True once the stand-in printed a line holding [fragment]. */
    fun heard(fragment: String) = synchronized(heard) { heard.any { fragment in it } }

    override fun close() = receiver.stop()

    /** What the phone's gallery and files hold for a run: target/launch/files/photo-N.jpg, notes.txt. */
    private fun makeFiles() {
        val dir = File(out, "files").apply { mkdirs() }
        listOf(0xFF2455DA.toInt(), 0xFF1C975E.toInt(), 0xFFC2570C.toInt()).forEachIndexed { i, color ->
            val bmp = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)
            Canvas(bmp).apply {
                drawColor(color)
                drawText("Photo ${i + 1}", 80f, 200f, android.graphics.Paint().apply { textSize = 120f; this.color = -1 })
            }
            File(dir, "photo-${i + 1}.jpg").outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        File(dir, "notes.txt").writeText("Notes for the projector\n".repeat(200))
    }

    /** Runs the main looper for [seconds] of app time, in real time too, so sockets answer. */
    private fun idle(seconds: Double) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            PhoneHost.attachTextures(current().window.decorView)
            if (SystemClock.uptimeMillis() - lastCompose >= 100) {
                lastCompose = SystemClock.uptimeMillis()
                services.values.forEach { PhoneHost.compose(it.get(), current().window.decorView) }
            }
        }
    }

    /** The phone turns at [rates] rad/s (x/y/z) for half a second, as its gyroscope reports. */
    private fun turn(rates: List<Float>) {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
        val gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
        repeat(10) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(rates.toFloatArray()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            idle(0.05)
        }
    }

    /** The USB cable to the projector goes in: the system tells the app the accessory is attached. */
    private fun plug(mux: Boolean) {
        Cable.plugged = receiver.cable(mux)
        val accessory = Cable.accessory(receiver.fingerprint, mux)
        val usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!)
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
        stack.last().newIntent(Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory))
    }

    /** The cable comes out: the link breaks and the system says the accessory is detached. */
    private fun unplug() {
        val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        val accessory = usb.accessoryList?.firstOrNull()
        Cable.plugged?.close()
        Cable.plugged = null
        shadowOf(usb).setAttachedUsbAccessory(null)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory))
    }

    /** The user allows what the app asked for last. */
    private fun allow() {
        val request = shadowOf(current()).lastRequestedPermission ?: error("no permission was asked for")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Starts the services the app asked for (or hands them the new command) and ends those that stopped. */
    private fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) { running.withIntent(intent).startCommand(0, 2); continue }
            @Suppress("UNCHECKED_CAST")
            services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { stopped -> if (stopped) c.destroy() } }
    }

    /** Starts the activity the current one asked for, and returns from finished ones, as the system would. */
    private fun follow() {
        runServices()
        while (stack.size > 1 && current().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().restart().start().resume()
        }
        val started = shadowOf(current()).nextStartedActivity ?: return
        // Only the app's own activities open here; the system's (pickers, consent) answer with result:.
        val component = started.component?.takeIf { it.packageName == current().packageName } ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        stack.last().pause().stop()
        // The screen turns for an activity the manifest holds in landscape.
        val orientation = current().packageManager.getActivityInfo(component, 0).screenOrientation
        val landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        stack += Robolectric.buildActivity(type, started).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun current(): Activity = stack.last().get()

    /** Answers the activity that waits for a result (a picker, the scanner) with [value], closing it if it is open. */
    private fun deliver(value: String) {
        // Several URIs (a|b|c) come as clip data, as a multiple pick does; folder:PATH is a picked folder.
        val uris = value.split('|').map {
            if (it.startsWith("folder:")) DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, File(it.removePrefix("folder:")).absolutePath)
            else Uri.parse(it)
        }
        val data = Intent().putExtra("SCAN_RESULT", value).setData(uris[0])
        // The screen-sharing consent hands back the system's grant.
        if (value == "projection") data.putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", PhoneHost.ProjectionGrant().asBinder()) })
        if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        if (stack.size > 1) {
            val waiting = shadowOf(stack[stack.size - 2].get()).peekNextStartedActivityForResult()
            if (waiting?.intent?.component == current().componentName) { current().finish(); follow() }
        }
        val request = shadowOf(current()).nextStartedActivityForResult ?: error("nothing waits for a result")
        shadowOf(current()).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun windows(): List<View> {
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing && activityOf(it.context) === current() }.map { (it as Dialog).window!!.decorView }
        return listOf(current().window.decorView) + dialogs
    }

    private fun activityOf(context: android.content.Context): Activity? =
        context as? Activity ?: (context as? android.content.ContextWrapper)?.baseContext?.let { activityOf(it) }

    private fun tap(text: String) {
        val (view, area) = find(text)
        touch(view, area, MotionEvent.ACTION_DOWN)
        idle(0.1)
        touch(view, area, MotionEvent.ACTION_UP)
    }

    /** One finger goes down at [at] X1/Y1, moves to X2/Y2 in ten steps over half a second and comes up. */
    private fun drag(at: List<Float>) {
        val window = windows().last()
        val (x1, y1, x2, y2) = at.mapIndexed { i, f -> f * if (i % 2 == 0) window.width else window.height }
        val down = SystemClock.uptimeMillis()
        fun event(action: Int, x: Float, y: Float) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        event(MotionEvent.ACTION_DOWN, x1, y1)
        for (i in 1..10) {
            idle(0.05)
            event(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10)
        }
        event(MotionEvent.ACTION_UP, x2, y2)
    }

    /** Where [text] shows: the view, and the area in it (all of it, or a link's line), scrolled into sight as a user would. */
    private fun find(text: String): Pair<View, Rect> {
        val found = windows().reversed().firstNotNullOfOrNull { find(it, text) } ?: error("nothing shows \"$text\"")
        found.first.requestRectangleOnScreen(Rect(found.second), true)
        shadowOf(Looper.getMainLooper()).idle()
        return found
    }

    /** A finger going down on or up from the middle of [area] in [view]. */
    private fun touch(view: View, area: Rect, action: Int) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + area.exactCenterX(), at[1] + area.exactCenterY(), 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(v: View, text: String): Pair<View, Rect>? {
        if (!v.isShown) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), text)?.let { return it }
        // A label matches whole or by its first line; the icon spans of some buttons are spaces.
        val label = (v as? TextView)?.text?.toString()?.trim()?.substringBefore('\n')?.trim()
        if (label == text || v.contentDescription?.toString() == text) return v to Rect(0, 0, v.width, v.height)
        return (v as? TextView)?.let { link(it, text) }?.let { v to it }
    }

    /** The line box of the link span showing [text] in [v], in [v]'s coordinates. */
    private fun link(v: TextView, text: String): Rect? {
        val spanned = v.text as? Spanned ?: return null
        val layout = v.layout ?: return null
        val span = spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .firstOrNull { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) == text } ?: return null
        val start = spanned.getSpanStart(span)
        val line = layout.getLineForOffset(start)
        // A link that runs on past its first line is tapped on that line.
        val right = if (spanned.getSpanEnd(span) < layout.getLineEnd(line)) layout.getPrimaryHorizontal(spanned.getSpanEnd(span)) else layout.getLineRight(line)
        val dx = v.totalPaddingLeft - v.scrollX
        val dy = v.totalPaddingTop - v.scrollY
        return Rect(layout.getPrimaryHorizontal(start).toInt() + dx, layout.getLineTop(line) + dy,
            right.toInt() + dx, layout.getLineBottom(line) + dy)
    }

    private fun type(text: String) {
        val box = windows().reversed().firstNotNullOfOrNull { firstEdit(it) } ?: error("no text box")
        box.setText(text)
    }

    private fun firstEdit(v: View): EditText? {
        if (!v.isShown) return null
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) firstEdit(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The visible texts of the current activity and its dialogs. */
    fun texts(): List<String> = ArrayList<String>().also { t -> windows().forEach { collect(it, t) } }

    /** The activity window with its dialogs over it, as the screen shows them. */
    fun screen(): Bitmap {
        val decor = current().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows()) {
            val left = (decor.width - window.width) / 2f
            val gravityBottom = window !== decor && (window.layoutParams as? android.view.WindowManager.LayoutParams)
                ?.gravity?.and(android.view.Gravity.BOTTOM) == android.view.Gravity.BOTTOM
            val top = if (window === decor) 0f else if (gravityBottom) (decor.height - window.height).toFloat() else (decor.height - window.height) / 2f
            if (window !== decor) canvas.drawColor(0x73000000)
            canvas.save()
            canvas.translate(left, top)
            window.draw(canvas)
            PhoneHost.drawTextures(window, canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun shot(name: String) {
        val texts = texts()
        if (!shots) { println("screen $name: $texts"); return }
        File(out, "$name.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
        println("screen $name (${current().javaClass.simpleName}): ${File(out, "$name.png")}")
        texts.forEach { println("  | $it") }
    }

    private fun collect(v: View, texts: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().replace('\n', ' ')
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), texts)
    }
}
