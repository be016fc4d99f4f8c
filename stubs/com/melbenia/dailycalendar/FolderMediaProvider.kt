/*
 * Imitates the MediaStore images provider over a folder of JPEGs. Unlike MediaStore, which takes
 * SQL selections and sort orders, query here accepts only a single "column != ?" selection and
 * sorts only by a Long column.
 */
package com.melbenia.dailycalendar

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Stand-in for the device's MediaStore provider (authority "media"): the JPEG files under [folder]
 * are the gallery's images. Each row is computed from its file; delete removes the file, and the
 * delete request call answers with a PendingIntent that stands for the system's consent screen.
 */
class FolderMediaProvider : ContentProvider() {
    companion object {
        lateinit var folder: File
        const val CONSENT = "com.melbenia.dailycalendar.stubs.DELETE_CONSENT"
        private var requests = 0
    }

    override fun onCreate() = true

    private fun files() = folder.walkTopDown()
        .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg") }
        .sortedBy { it.path }.toList()

    private fun idOf(file: File) = file.toRelativeString(folder).hashCode().toLong() and 0x7fffffff

    private fun fileOf(uri: Uri) = files().firstOrNull { idOf(it) == uri.lastPathSegment?.toLongOrNull() }

    private fun row(file: File): Map<String, Any?> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val taken = ExifInterface(file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }.getOrNull() }
        val directory = file.parentFile!!.toRelativeString(folder)
        return mapOf(
            Media._ID to idOf(file),
            Media.DATE_TAKEN to (taken ?: file.lastModified()),
            Media.DATE_ADDED to file.lastModified() / 1000,
            Media.WIDTH to bounds.outWidth,
            Media.HEIGHT to bounds.outHeight,
            Media.MIME_TYPE to URLConnection.guessContentTypeFromName(file.name),
            Media.RELATIVE_PATH to if (directory.isEmpty()) "" else "$directory/",
        )
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        var rows = files().map(::row)
        // Takes the one form of selection that the app uses: "column != ?".
        selection?.let { Regex("""(\w+) != \?""").matchEntire(it.trim())!!.groupValues[1] }
            ?.let { column -> rows = rows.filter { it[column]?.toString() != selectionArgs!![0] } }
        sortOrder?.split(" ")?.let { order ->
            rows = rows.sortedBy { it[order[0]] as Long }
            if (order.getOrNull(1).equals("DESC", ignoreCase = true)) rows = rows.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(Media._ID)
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    /**
     * Ignores mode and always opens the file read-only, whereas MediaStore gives a writable
     * descriptor for "w" modes when the caller may write.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = fileOf(uri)?.let { URLConnection.guessContentTypeFromName(it.name) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        if (fileOf(uri)?.delete() == true) 1 else 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val consent = Intent(CONSENT).apply { clipData = extras!!.getParcelable("clip_data", ClipData::class.java) }
        val pending = PendingIntent.getActivity(context, requests++, consent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, pending) }
    }

    /**
     * Inserts nothing and returns null, unlike MediaStore, which creates a row and returns its
     * uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
