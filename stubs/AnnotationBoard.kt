/*
 * STAND-IN for the projector receiver (see StandInReceiver): the slides it shows and the strokes
 * drawn on them; snapshots as JPEG and the export as a PDF of the annotated slides.
 */
package com.renretor.link.stub

import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.LinkProtocol
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class AnnotationBoard(private val pageCount: Int = 4) {
    private class Stroke(val id: Int, val color: Int, val width: Int, val eraser: Boolean, val points: MutableList<Int> = ArrayList())

    private val pages = List(pageCount) { ArrayList<Stroke>() }
    private var page = 0
    private var snapshotSeq = 0

    @Synchronized
    fun onStroke(s: ControlPayloads.AnnotStroke, session: ReceiverSession) {
        val strokes = pages[page]
        when {
            s.flags and ControlPayloads.ANNOT_EXPORT != 0 -> { session.log("annotation: export requested"); export(session) }
            s.flags and ControlPayloads.ANNOT_BEGIN != 0 -> { session.log("annotation: begin on slide ${page + 1}"); snapshot(session) }
            s.flags and ControlPayloads.ANNOT_FINISH != 0 -> session.log("annotation: finish")
            s.flags and ControlPayloads.ANNOT_UNDO != 0 -> {
                if (strokes.isNotEmpty()) strokes.removeAt(strokes.size - 1)
                session.log("annotation: undo, ${strokes.size} strokes left on slide ${page + 1}")
                snapshot(session)
            }
            s.flags and ControlPayloads.ANNOT_CLEAR != 0 -> {
                strokes.clear()
                session.log("annotation: clear slide ${page + 1}")
                snapshot(session)
            }
            else -> {
                val stroke = strokes.lastOrNull()?.takeIf { it.id == s.strokeId }
                    ?: Stroke(s.strokeId, s.color, s.widthPx, s.flags and ControlPayloads.ANNOT_ERASE != 0).also { strokes += it }
                stroke.points += s.points.toList()
                val end = s.flags and ControlPayloads.ANNOT_END != 0
                session.log("annotation: stroke ${s.strokeId} +${s.pointCount()} points${if (stroke.eraser) " (eraser)" else ""}" +
                    " color #%08x width ${s.widthPx}${if (end) ", end" else ""}".format(s.color))
                if (end) snapshot(session)
            }
        }
    }

    /** A page turn by key: -1 back, +1 on, within the slides. */
    @Synchronized
    fun turn(delta: Int, session: ReceiverSession) {
        val next = (page + delta).coerceIn(0, pageCount - 1)
        if (next == page) return
        page = next
        session.log("annotation: slide ${page + 1} of $pageCount")
        snapshot(session)
    }

    /** The slide it shows now, with its strokes. */
    @Synchronized
    fun slide(): BufferedImage = draw(page)

    private fun snapshot(session: ReceiverSession) {
        val jpeg = jpeg(draw(page))
        session.send(LinkProtocol.TYPE_ANNOT_SNAPSHOT, ControlPayloads.encodeSnapshot(++snapshotSeq, jpeg))
        session.log("  -> snapshot #$snapshotSeq of slide ${page + 1}, ${jpeg.size} bytes")
    }

    /** The annotated slides as a PDF, sent as an export result and blob chunks. */
    private fun export(session: ReceiverSession) {
        val annotated = pages.indices.filter { pages[it].isNotEmpty() }
        if (annotated.isEmpty()) {
            session.send(LinkProtocol.TYPE_ANNOT_EXPORT, ControlPayloads.encodeExportResult(ControlPayloads.EXPORT_EMPTY, 0, ""))
            session.log("  -> export: nothing drawn")
            return
        }
        val pdf = pdf(annotated.map { jpeg(draw(it)) })
        val name = "annotations-${System.currentTimeMillis()}.pdf"
        session.send(LinkProtocol.TYPE_ANNOT_EXPORT, ControlPayloads.encodeExportResult(ControlPayloads.EXPORT_OK, pdf.size.toLong(), name))
        var offset = 0
        var part = 0
        while (offset < pdf.size) {
            val end = minOf(offset + LinkProtocol.MAX_BLOB_DATA, pdf.size)
            val chunk = ControlPayloads.BlobChunk(LinkProtocol.EXPORT_CONTENT_ID, part++, offset.toLong(), pdf.size.toLong(), pdf.copyOfRange(offset, end))
            session.send(LinkProtocol.TYPE_BLOB_CHUNK, chunk.encode(), if (end == pdf.size) LinkProtocol.FLAG_END_OF_STREAM else 0)
            offset = end
        }
        session.log("  -> export $name: ${annotated.size} slides, ${pdf.size} bytes")
    }

    private fun draw(index: Int): BufferedImage {
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val background = Color(SLIDE_COLORS[index % SLIDE_COLORS.size])
        g.color = background
        g.fillRect(0, 0, W, H)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 72)
        g.drawString("Slide ${index + 1}", 80, 160)
        for (s in pages[index]) {
            g.color = if (s.eraser) background else Color(s.color, false)
            g.stroke = BasicStroke(s.width * 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val p = s.points
            for (i in 2 until p.size step 2) {
                g.drawLine(x(p[i - 2]), y(p[i - 1]), x(p[i]), y(p[i + 1]))
            }
            if (p.size == 2) g.drawLine(x(p[0]), y(p[1]), x(p[0]), y(p[1]))
        }
        g.dispose()
        return img
    }

    private fun x(v: Int) = v * W / ControlPayloads.ANNOT_COORD_MAX
    private fun y(v: Int) = v * H / ControlPayloads.ANNOT_COORD_MAX

    private fun jpeg(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()

    /** One page per JPEG, each a full-page DCT image: the plainest PDF that viewers open. */
    private fun pdf(images: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
            out.write("endobj\n".toByteArray())
        }
        out.write("%PDF-1.4\n".toByteArray())
        val pageIds = images.indices.map { 3 + it * 3 }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${images.size} >>")
        images.forEachIndexed { i, jpeg ->
            val id = pageIds[i]
            val draw = "q $PW 0 0 $PH 0 0 cm /Im Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PW $PH] /Resources << /XObject << /Im ${id + 1} 0 R >> >> /Contents ${id + 2} 0 R >>")
            obj("<< /Type /XObject /Subtype /Image /Width $W /Height $H /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
            obj("<< /Length ${draw.size} >>", draw)
        }
        val xref = out.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append("%010d 00000 n \n".format(it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(table.toString().toByteArray())
        return out.toByteArray()
    }

    private companion object {
        const val W = 1280
        const val H = 720
        const val PW = 960
        const val PH = 540
        val SLIDE_COLORS = intArrayOf(0x24406E, 0x1C6B4A, 0x6E2440, 0x5A4A12)
    }
}
