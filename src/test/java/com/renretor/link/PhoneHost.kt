package com.renretor.link

import android.app.ActivityOptions
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.display.VirtualDisplay
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.view.View
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer

/**
 * STAND-INS for what only a phone has, played by the host in a run: the screen-sharing grant
 * (MediaProjection), the media codecs, and the compositor that draws the phone's screen into a
 * virtual display.
 */
object PhoneHost {

    /** The system's screen-sharing grant, handed back as the consent dialog's result. */
    class ProjectionGrant : IMediaProjection.Stub() {
        private val callbacks = ArrayList<IMediaProjectionCallback>()
        private var started = false
        override fun start(callback: IMediaProjectionCallback) { started = true; callbacks += callback }
        override fun stop() { started = false; callbacks.toList().forEach { it.onStop() } }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    /**
     * The phone's encoders: H.264 by JCodec's encoder over the I420 frames the app queues (sized
     * as [size] says the app configured), and AAC played by a pass-through of the PCM.
     */
    fun installCodecs(size: () -> Pair<Int, Int>) {
        val h264 = H264Encoder.createH264Encoder().apply { keyInterval = 30 }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4 shl 20, 4 shl 20) { input, output ->
            val (w, h) = size()
            val planes = arrayOf(ByteArray(w * h), ByteArray(w * h / 4), ByteArray(w * h / 4))
            for (plane in planes) for (i in plane.indices) plane[i] = ((input.get().toInt() and 0xFF) - 128).toByte()
            output.put(h264.encodeFrame(Picture.createPicture(w, h, planes, ColorSpace.YUV420J), ByteBuffer.allocate(w * h * 3)).data)
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            output.put(input)
        })
    }

    /** The compositor: draws [screen] into the virtual display that [service] casts, if any. */
    fun compose(service: Service, screen: View) {
        val display = virtualDisplay(service) ?: return
        val surface = display.surface ?: return
        if (!surface.isValid || screen.width == 0) return
        val frame = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(frame))
        // The cast may end meanwhile, releasing the surface: that frame is not drawn.
        val canvas = try { surface.lockCanvas(null) } catch (e: IllegalStateException) { return }
        try {
            canvas.drawBitmap(frame, null, Rect(0, 0, canvas.width, canvas.height), null)
        } finally {
            runCatching { surface.unlockCanvasAndPost(canvas) }
        }
    }

    /** The cast's picture size, as the app configured its encoder. */
    fun castSize(service: Service): Pair<Int, Int>? {
        val video = field(service, "video") ?: return null
        return (field(video, "outW") as Int) to (field(video, "outH") as Int)
    }

    private fun virtualDisplay(service: Service): VirtualDisplay? = field(service, "video")?.let { field(it, "display") as VirtualDisplay? }

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
}
