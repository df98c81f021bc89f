package com.renretor.link

import android.app.ActivityOptions
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/**
 * STAND-INS for what only a phone has, played by the host in a run: the screen-sharing grant
 * (MediaProjection), the media codecs, the compositor that draws the phone's screen into a
 * virtual display, and the surfaces of TextureViews with what a decoder renders to them.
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
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 21, AvcDecoder))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            output.put(input)
        })
    }

    /**
     * The phone's H.264 decoder, one at a time: JCodec's decoder, seeded with the configured
     * csd-0/csd-1, writes each picture as I420 into its output buffer; a buffer released with
     * render = true goes to the surface it was configured with ([RenderingCodec]).
     */
    object AvcDecoder : ShadowMediaCodec.CodecConfig.Codec {
        private var decoder = H264Decoder()
        private var csd = ByteArray(0)
        private var surface: Surface? = null
        @Volatile private var size = 0 to 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            decoder = H264Decoder()
            csd = listOf("csd-0", "csd-1").mapNotNull { format.getByteBuffer(it) }.fold(ByteArray(0)) { a, b -> a + bytes(b) }
            this.surface = surface
            size = format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val data = csd + bytes(input)
            csd = ByteArray(0)
            val (w, h) = size
            // A picture that can't be decoded (a frame whose reference never came) gives no output.
            val pic = runCatching { decoder.decodeFrame(ByteBuffer.wrap(data), Picture.create((w + 15) and 15.inv(), (h + 15) and 15.inv(), ColorSpace.YUV420J).data) }.getOrNull() ?: return
            size = (pic.crop?.width ?: pic.width) to (pic.crop?.height ?: pic.height)
            for (plane in 0..2) {
                val shift = if (plane == 0) 0 else 1
                for (y in 0 until (size.second shr shift)) output.put(pic.getPlaneData(plane), y * pic.getPlaneWidth(plane), size.first shr shift)
            }
        }

        /** Draws the I420 picture in [output] on the surface; it is full range, as JCodec encodes. */
        fun render(output: ByteBuffer) {
            val (w, h) = size
            val data = bytes(output)
            if (data.size < w * h * 3 / 2) return
            val planes = arrayOf(data.copyOfRange(0, w * h), data.copyOfRange(w * h, w * h * 5 / 4), data.copyOfRange(w * h * 5 / 4, w * h * 3 / 2))
            val rgb = Picture.create(w, h, ColorSpace.RGB)
            ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(Picture.createPicture(w, h, planes, ColorSpace.YUV420J), rgb)
            val bytes = rgb.getPlaneData(0)
            val argb = IntArray(w * h) { i -> (0xFF shl 24) or ((bytes[i * 3] + 128) shl 16) or ((bytes[i * 3 + 1] + 128) shl 8) or (bytes[i * 3 + 2] + 128) }
            show(surface ?: return, Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888))
        }

        private fun bytes(b: ByteBuffer) = ByteArray(b.remaining()).also { b.duplicate().get(it) }
    }

    /** MediaCodec as the phone runs it: an output buffer released with render = true is drawn on the decoder's surface. */
    @Implements(MediaCodec::class)
    class RenderingCodec : ShadowMediaCodec() {
        @Implementation
        override fun releaseOutputBuffer(index: Int, render: Boolean) {
            if (render && fakeCodec.get(this) === AvcDecoder) getBuffer(false, index)?.let { AvcDecoder.render(it) }
            super.releaseOutputBuffer(index, render)
        }
    }

    /** The codec a MediaCodec's shadow runs, read on each release. */
    private val fakeCodec = ShadowMediaCodec::class.java.getDeclaredField("fakeCodec").apply { isAccessible = true }

    /** TextureViews by their SurfaceTexture's name, which a Surface made from it carries. */
    private val textures = Collections.synchronizedMap(HashMap<String, WeakReference<TextureView>>())
    /** The picture last drawn on each TextureView's surface. */
    private val pictures = Collections.synchronizedMap(WeakHashMap<TextureView, Bitmap>())

    /** The system's part for the TextureViews under [view]: one laid out gets its SurfaceTexture through its listener. */
    fun attachTextures(view: View) {
        if (view is TextureView && view.isAttachedToWindow && view.width > 0 && view.height > 0 && view.surfaceTexture == null) {
            val texture = SurfaceTexture(false).apply { setDefaultBufferSize(view.width, view.height) }
            view.setSurfaceTexture(texture)
            textures[texture.toString()] = WeakReference(view)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) attachTextures(view.getChildAt(i))
    }

    /** A frame arrives on [surface]: the TextureView it came from shows [picture] and its listener hears of it. */
    private fun show(surface: Surface, picture: Bitmap) {
        val name = surface.toString().substringAfter("Surface(name=").takeWhile { it != ' ' && it != ')' }
        val view = textures[name]?.get()?.takeIf { it.surfaceTexture?.toString() == name } ?: return
        pictures[view] = picture
        view.post { view.surfaceTexture?.let { view.surfaceTextureListener?.onSurfaceTextureUpdated(it) } }
    }

    /** Draws what the TextureViews under [view] show onto [canvas], which holds [view]'s window. */
    fun drawTextures(view: View, canvas: Canvas) {
        if (!view.isShown) return
        val picture = (view as? TextureView)?.let { pictures[it] }
        if (picture != null) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            canvas.drawBitmap(picture, null, Rect(at[0], at[1], at[0] + view.width, at[1] + view.height), null)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) drawTextures(view.getChildAt(i), canvas)
    }

    /** The compositor: draws [screen] into the virtual display that [service] casts, if any. */
    fun compose(service: Service, screen: View) {
        val display = virtualDisplay(service) ?: return
        val surface = display.surface ?: return
        if (!surface.isValid || screen.width == 0) return
        val frame = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        Canvas(frame).also { screen.draw(it); drawTextures(screen, it) }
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
