package com.renretor.link.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.renretor.link.net.LinkSession
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Sideload image casting: compress a chosen photo to JPEG on the phone, offer
 * it to the receiver, and push the bytes over the control channel in chunks.
 */
object ImageCast {
    const val MAX_EDGE = 1920
    const val PREVIEW_EDGE = 1280
    const val THUMB_EDGE = 192

    /** Decode [uri] sampled at ~[maxEdge] (memory-light: bounds first). */
    @Throws(IOException::class)
    fun decode(context: Context, uri: Uri, maxEdge: Int): Bitmap {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val w = info.size.width
                val h = info.size.height
                // The scale is capped at 1, so small images are never upscaled. For example,
                // 4000x3000 with maxEdge 1920 gives 0.48, so 1920x1440.
                val scale = min(1f, maxEdge.toFloat() / maxOf(w, h))
                // Each side is at least 1 px for extreme aspect ratios.
                decoder.setTargetSize(maxOf((w * scale).toInt(), 1), maxOf((h * scale).toInt(), 1))
                // Requests a software-backed bitmap rather than a hardware one.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            @Suppress("DEPRECATION")
            val pre = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds pass allocates no pixels. It consumes the stream, so the file is opened
            // again.
            context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, pre) }
            var sample = 1
            // Halves while the result still reaches maxEdge. A 4000 px edge with maxEdge 1920
            // gives sample 2, so 2000 px. The result can exceed maxEdge by up to twice.
            while (max(pre.outWidth, pre.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            @Suppress("DEPRECATION")
            context.contentResolver.openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })!!
            }
        }
    }

    /** Decode and prepare the JPEG bytes for a picked image. */
    @Throws(IOException::class)
    fun compress(context: Context, uri: Uri): ByteArray {
        val bmp = decode(context, uri, MAX_EDGE)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // Frees the pixel memory as soon as the JPEG bytes exist.
        bmp.recycle()
        return out.toByteArray()
    }

    fun displayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
    }

    const val MAX_FOLDER_IMAGES = 500

    /**
     * Image files directly inside a persisted SAF tree, alphabetical. Reads one
     * flat listing of the tree. Capped at [MAX_FOLDER_IMAGES].
     */
    fun listImages(context: Context, tree: Uri): List<Uri> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree))
        val hits = ArrayList<Pair<String, Uri>>()
        context.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val mime = c.getString(1)
                // Null types and non-image entries, including subfolders, are skipped. Only direct
                // children are listed.
                if (mime?.startsWith("image/") != true) continue
                val name = c.getString(2).orEmpty()
                hits += name to DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
            }
        }
        // Sorted case-insensitively before the cap, so the first 500 alphabetically are kept.
        // Missing names sort as empty, first.
        return hits.sortedBy { it.first.lowercase() }.take(MAX_FOLDER_IMAGES).map { it.second }
    }

    /**
     * Push [jpeg] with the announced [id]: offer -> chunks -> awaited result.
     * [results] carries (id, code) pairs. Returns the result code, or null on
     * timeout. Blocking; run off-main.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun sendImage(
        session: LinkSession,
        results: BlockingQueue<IntArray>,
        id: Int,
        name: String,
        jpeg: ByteArray,
        onProgress: (Int) -> Unit = {},
    ): Int? {
        // Drop results left queued by an earlier send.
        results.clear()
        // The name is cut to 80 characters.
        val offer = ControlPayloads.ContentOffer(
            id, ControlPayloads.KIND_IMAGE, "image/jpeg", name.take(80), jpeg.size.toLong(), 0, "", "jpg",
        )
        session.send(LinkProtocol.TYPE_CONTENT_OFFER, offer.encode(), streamId = id)
        // A declined offer never receives chunks.
        val admit = awaitResult(results, id, timeoutSec = 5) ?: return null
        // A non-zero admit code is returned as-is, and no chunks follow.
        if (admit != ControlPayloads.RESULT_OK) return admit
        // For example, 2.5 MiB goes as three chunks, the last 0.5 MiB.
        var off = 0
        while (off < jpeg.size) {
            val len = min(LinkProtocol.MAX_BLOB_DATA, jpeg.size - off)
            // A zero-length JPEG sends no chunk and reports no progress, but still awaits a
            // result.
            val last = off + len == jpeg.size
            val chunk = ControlPayloads.BlobChunk(id, 0, off.toLong(), jpeg.size.toLong(),
                jpeg.copyOfRange(off, off + len))
            session.send(LinkProtocol.TYPE_BLOB_CHUNK, chunk.encode(), if (last) LinkProtocol.FLAG_END_OF_STREAM else 0, id)
            off += len
            // The Long math stops off * 100 overflowing Int past about 21 MB. A 3 MiB image
            // reports 33, 66, 100.
            onProgress((off * 100L / jpeg.size).toInt())
        }
        return awaitResult(results, id, timeoutSec = 30)
    }

    /** Wait for the result carrying [id], skipping others. */
    @Throws(InterruptedException::class)
    private fun awaitResult(
        results: BlockingQueue<IntArray>,
        id: Int,
        timeoutSec: Long,
    ): Int? {
        val deadline = System.currentTimeMillis() + timeoutSec * 1000
        while (System.currentTimeMillis() < deadline) {
            // Results for other ids are taken off the queue and discarded.
            val r = results.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // Each result is [id, code].
            if (r[0] == id) return r[1]
        }
        return null
    }
}
