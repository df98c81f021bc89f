package com.renretor.link

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * STAND-IN for the phone's document storage behind its file picker: this machine's folders as
 * documents (document id = absolute path) in the documents URI layout, so a picked folder can be
 * listed and its photos read. Robolectric hands providers the query form DocumentsProvider
 * refuses, hence a plain provider.
 */
class FolderProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection ?: COLUMNS)
        val file = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") file.listFiles()?.sorted().orEmpty() else listOf(file)
        files.forEach { add(cursor, it) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String = mime(File(DocumentsContract.getDocumentId(uri)))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    private fun mime(file: File) = when {
        file.isDirectory -> Document.MIME_TYPE_DIR
        file.extension.lowercase() in setOf("jpg", "jpeg") -> "image/jpeg"
        file.extension.lowercase() == "png" -> "image/png"
        else -> "application/octet-stream"
    }

    private fun add(cursor: MatrixCursor, file: File) {
        val row = mapOf(Document.COLUMN_DOCUMENT_ID to file.path, Document.COLUMN_MIME_TYPE to mime(file),
            Document.COLUMN_DISPLAY_NAME to file.name, Document.COLUMN_SIZE to file.length())
        cursor.addRow(cursor.columnNames.map { row[it] })
    }

    companion object {
        const val AUTHORITY = "com.renretor.link.test.folders"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
    }
}
