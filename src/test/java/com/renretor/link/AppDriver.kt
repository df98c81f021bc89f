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
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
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
 * description), type:TEXT (into the first text box), result:VALUE (the answer of the activity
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
                "type" -> type(arg)
                "result" -> deliver(arg)
                "back" -> current().onBackPressed()
                "allow" -> allow()
                "hold" -> touch(find(arg), MotionEvent.ACTION_DOWN)
                "release" -> touch(find(arg), MotionEvent.ACTION_UP)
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
        val view = find(text)
        touch(view, MotionEvent.ACTION_DOWN)
        idle(0.1)
        touch(view, MotionEvent.ACTION_UP)
    }

    /** The visible view showing [text], scrolled into sight as a user would. */
    private fun find(text: String): View {
        val view = windows().reversed().firstNotNullOfOrNull { find(it, text) } ?: error("nothing shows \"$text\"")
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /** A finger going down on or up from the middle of [view]. */
    private fun touch(view: View, action: Int) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), text)?.let { return it }
        // A label matches whole or by its first line; the icon spans of some buttons are spaces.
        val label = (v as? TextView)?.text?.toString()?.trim()?.substringBefore('\n')?.trim()
        return v.takeIf { label == text || v.contentDescription?.toString() == text }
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
    private fun shot(name: String) {
        if (!shots) { println("screen $name: ${texts()}"); return }
        val decor = current().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val texts = ArrayList<String>()
        for (window in windows()) {
            val left = (decor.width - window.width) / 2f
            val gravityBottom = window !== decor && (window.layoutParams as? android.view.WindowManager.LayoutParams)
                ?.gravity?.and(android.view.Gravity.BOTTOM) == android.view.Gravity.BOTTOM
            val top = if (window === decor) 0f else if (gravityBottom) (decor.height - window.height).toFloat() else (decor.height - window.height) / 2f
            if (window !== decor) canvas.drawColor(0x73000000)
            canvas.save()
            canvas.translate(left, top)
            window.draw(canvas)
            canvas.restore()
            collect(window, texts)
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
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
