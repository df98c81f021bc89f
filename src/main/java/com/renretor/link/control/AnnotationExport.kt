/*
 * Asks the desktop to build an annotated PDF and stores the returned bytes on the device. request
 * marks the exporter busy, arms a timeout and sends the command on the io executor. onFrame first
 * takes the ExportResult to learn the size and file name, then appends blob chunks until that size
 * is reached. The finished bytes go to save on a new thread. finish is the single exit point: it
 * clears busy, cancels the timeout and posts onResult to the main thread, and only its first call
 * per request has any effect.
 */
package com.renretor.link.control

import android.content.Context
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.renretor.link.R
import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * 批注导出请求方:请求桌面端合成批注 PDF,经 blob 分块回传落到本机。
 *
 *   - 同一时间只处理一个请求、带超时,只认导出专用 contentId 0x7FFFFFF0
 *   - 走 [LinkSession.trySend] 发 `AnnotStroke.command(64)`;发送失败即收口为 Failed
 *   - 落盘 `Download/RenreTor/`,文件名取自 ExportResult payload
 *
 * 协议:ExportResult 结果码 0 成功(附大小与文件名)/ 1 空 / 其他失败。成功后 chunk 按偏移连续追写,
 * size >= expected 收口落盘;连续性不符即失败。
 */
class AnnotationExport(
    private val context: Context,
    private val io: ExecutorService,
    private val session: () -> LinkSession?,
    private val onResult: (Result) -> Unit,
) {
    /**
     * Passed to onResult on the main thread; Saved carries a display path, not a URI.
     */
    sealed class Result {
        data class Saved(val location: String) : Result()
        object Empty : Result()
        object Failed : Result()
    }

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Only one export runs at a time; request sets this and finish clears it.
     */
    private var busy = false
    /**
     * Non-null only while chunks are accepted, so null means chunks are dropped: before an OK
     * result, after a failure, or after completion.
     */
    private var buf: ByteArrayOutputStream? = null
    private var expected = 0L
    private var name = ""

    /**
     * Fires 90 s after request unless finish removes it first.
     */
    private val timeout = Runnable { finish(Result.Failed, "超时") }

    val inProgress: Boolean get() = synchronized(lock) { busy }

    /** 请求桌面合成批注 PDF。已在忙 / 会话不可用 / 执行器已关闭返 false。 */
    fun request(): Boolean {
        val s = session() ?: return false
        synchronized(lock) {
            if (busy) return false
            busy = true
            buf = null
            expected = 0L
            name = ""
        }
        // Posted before the executor check so every path after this line ends in finish, which
        // removes it.
        main.postDelayed(timeout, TIMEOUT_MS)
        if (io.isShutdown) {
            finish(Result.Failed, "会话已关闭")
            return false
        }
        // The send runs on the io executor, so request itself does not block on the network.
        io.execute {
            val stroke = ControlPayloads.AnnotStroke.command(ControlPayloads.ANNOT_EXPORT)
            if (!s.trySend(LinkProtocol.TYPE_ANNOT_STROKE, stroke.encode())) {  // AnnotStroke 帧
                finish(Result.Failed, "发送失败")
            }
        }
        return true
    }

    /** 收到 blob 相关帧。返回是否由本类消费。 */
    fun onFrame(type: Int, flags: Int, payload: ByteArray): Boolean {
        when (type) {
            LinkProtocol.TYPE_BLOB_CHUNK -> {  // blob 分块
                val ch = ControlPayloads.BlobChunk.decode(payload)
                // Other contentIds return false so the caller can route those chunks elsewhere.
                if (ch.contentId != LinkProtocol.EXPORT_CONTENT_ID) return false  // 导出专用 contentId
                var done: ByteArray? = null
                synchronized(lock) {
                    val b = buf ?: return true  // 已失败/完成，丢
                    if (ch.offset != b.size().toLong()) {  // 连续性：偏移必须等于已收字节数
                        buf = null
                        val n = b.size()
                        // Clearing buf at once makes later chunks of this transfer drop silently,
                        // while the failure is reported through the main thread.
                        main.post { finish(Result.Failed, "分块不连续 ${ch.offset}/$n") }
                        return true
                    }
                    b.write(ch.data)
                    // Example: if expected is 1000, a 600-byte chunk and then a 400-byte chunk at
                    // offset 600 reach 1000 and hand the data to save. busy stays true until save
                    // calls finish.
                    if (b.size() >= expected) {
                        done = b.toByteArray()
                        buf = null
                    }
                }
                done?.let { data ->
                    Thread({ save(data) }, "annot-export-save").start()  // 落盘不堵收包
                }
                return true
            }
            LinkProtocol.TYPE_ANNOT_EXPORT -> {  // ExportResult
                val fields = ControlPayloads.decodeExportResult(payload)
                // fields[0] is the result code and fields[1] the byte count.
                val code = fields[0].toInt()
                when (code) {
                    ControlPayloads.EXPORT_EMPTY -> finish(Result.Empty, null)  // 空结果
                    ControlPayloads.EXPORT_OK -> synchronized(lock) {
                        if (!busy) return true  // 已收口，丢
                        expected = fields[1]
                        name = safeName(ControlPayloads.exportResultName(payload))
                        // Capacity is clamped first; an out-of-range size then discards the buffer
                        // and fails.
                        buf = ByteArrayOutputStream(expected.toInt().coerceIn(0, MAX_BYTES))
                        if (expected <= 0 || expected > MAX_BYTES) {
                            buf = null
                            main.post { finish(Result.Failed, "大小异常 $expected") }
                        }
                    }
                    else -> finish(Result.Failed, "投影合成失败")
                }
                return true
            }
            else -> return false
        }
    }

    /** Q+ 经 MediaStore 落到公共 Download/RenreTor;旧版写应用专属外部目录。在子线程调用。 */
    private fun save(data: ByteArray) {
        // Read under the lock because the frame thread writes name.
        val n = synchronized(lock) { name }
        try {
            val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, n)
                    put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                    put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER
                    )
                    // Pending keeps the entry hidden from other apps until the bytes are written
                    // and the flag is cleared below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("MediaStore insert 返回空")
                resolver.openOutputStream(uri)?.use { it.write(data) }
                    ?: throw IllegalStateException("打不开输出流")
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/" + n
            } else {
                val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FOLDER)
                dir.mkdirs()
                File(dir, n).writeBytes(data)
                File(dir, n).absolutePath
            }
            Log.i(TAG, "批注 PDF 已保存 ${data.size / 1024}KB → $location")
            finish(Result.Saved(location), null)
        } catch (e: Exception) {
            Log.w(TAG, "批注 PDF 保存失败", e)
            // Any insert, stream or write error becomes Failed, and its message goes only to the
            // log.
            finish(Result.Failed, e.message)
        }
    }

    private fun finish(result: Result, why: String?) {
        synchronized(lock) {
            // Timeout, send failure, chunk gaps and save all route here, so late calls after the
            // first return without a second callback.
            if (!busy) return
            busy = false
            buf = null
        }
        if (why != null) Log.w(TAG, "批注导出未完成: $why")
        main.removeCallbacks(timeout)
        main.post { onResult(result) }
    }

    /** 文件名来自对端:取最后一段、剥控制字符与非法字符,空则用兜底名,补 .pdf 后缀。 */
    private fun safeName(n: String): String {
        val last = n.substringAfterLast('/')
        // Characters below space, which covers control characters, are removed along with
        // path-unsafe symbols.
        val clean = last.filter { it >= ' ' && it !in "\\:*?\"<>|" }.trim()
        val base = clean.ifBlank { "RenreTor-annotated.pdf" }
        return if (base.endsWith(".pdf", true)) base else "$base.pdf"
    }

    companion object {
        private const val TAG = "RenreTor-Annot"
        const val FOLDER = "RenreTor"
        /** 200MB 是防巨包内存炸的兜底。 */
        private const val MAX_BYTES = 200 * 1024 * 1024
        private const val TIMEOUT_MS = 90_000L
    }
}

/** 统一导出反馈：状态回调 + Toast。 */
fun onExportResult(
    context: Context,
    r: AnnotationExport.Result,
    status: (String) -> Unit,
) {
    // Each Result maps to one string resource, and Saved fills its location into the text.
    val msg = when (r) {
        is AnnotationExport.Result.Saved -> context.getString(R.string.annot_saved, r.location)
        AnnotationExport.Result.Empty -> context.getString(R.string.annot_save_empty)
        AnnotationExport.Result.Failed -> context.getString(R.string.annot_save_failed)
    }
    Log.i("RenreTor-Annot", "保存结果: $msg")
    status(msg)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
