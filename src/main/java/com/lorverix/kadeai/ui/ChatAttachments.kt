package com.lorverix.kadeai.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Staging attachments for the native chat composer.
 *
 * Copies a picked `content://` [Uri] into the app cache (streaming with a size guard, never loading
 * it whole into memory), normalizes HEIC/HEIF to JPEG, and reads an image's dimensions so the preview
 * can show its real shape.
 *
 * The staged [Staged.file] is left in the cache; the caller deletes it when done.
 */
internal object ChatAttachments {
    /** The upload cap (30 MB). */
    const val MAX_BYTES = 30L * 1024 * 1024

    /** A staged attachment ready to hand to the chat send path. */
    data class Staged(
        val file: File,
        val mimeType: String,
        val name: String,
        val width: Int?,
        val height: Int?,
    )

    /**
     * The message derives its number from the cap: 31,457,280 / 1024 / 1024 = 30 megabytes.
     */
    class TooBig : Exception("That file is bigger than ${MAX_BYTES / 1024 / 1024} megabytes. Choose a smaller one.")

    /** Copy [uri] into the cache and describe it. Runs off the main thread; throws a user-facing error. */
    suspend fun stage(context: Context, uri: Uri): Staged = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        /**
         * A missing, unreadable or blank display name falls back to "attachment", which also feeds
         * the extension-based mime guess.
         */
        var name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?.takeIf { it.isNotBlank() } ?: "attachment"
        var mime = resolver.getType(uri) ?: guessMime(name)

        val dir = File(context.cacheDir, "attachments").apply { mkdirs() }
        /**
         * Each stage gets a unique file, so concurrent picks in the same directory don't overwrite
         * each other.
         */
        var temp = File.createTempFile("attach", null, dir)
        try {
            resolver.openInputStream(uri)?.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        // Honor cancellation so an abandoned composer doesn't keep streaming a big copy.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is checked before writing, so the file never holds more than
                        // MAX_BYTES. Exactly 31,457,280 bytes passes; one byte more throws.
                        if (total > MAX_BYTES) throw TooBig()
                        output.write(buffer, 0, read)
                    }
                    // A zero-byte source is rejected here, and the catch deletes the empty temp
                    // file.
                    if (total == 0L) throw IllegalStateException("That file is empty. Choose another one.")
                }
            } ?: throw IllegalStateException("That file couldn't be opened. Choose it again.")

            // Normalize HEIC/HEIF to JPEG. If the decoder can't handle it, keep the original file.
            if (mime == "image/heic" || mime == "image/heif") {
                val bitmap = BitmapFactory.decodeFile(temp.absolutePath)
                if (bitmap != null) {
                    val jpg = File.createTempFile("attach", ".jpg", dir)
                    jpg.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    temp.delete()
                    // Reassigning temp keeps the catch block's cleanup pointed at the file still
                    // in use.
                    temp = jpg
                    mime = "image/jpeg"
                    // "photo.heic" becomes "photo.jpg". A name with no dot keeps its whole text,
                    // so "attachment" becomes "attachment.jpg".
                    name = name.substringBeforeLast('.') + ".jpg"
                }
            }

            // Image dimensions for the preview (bounds-only decode — no pixel load).
            var width: Int? = null
            var height: Int? = null
            if (mime.startsWith("image/")) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(temp.absolutePath, bounds)
                // When the bounds decode fails, outWidth and outHeight stay non-positive, so width
                // and height remain null.
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    width = bounds.outWidth
                    height = bounds.outHeight
                }
            }
            Staged(temp, mime, name, width, height)
        } catch (e: Throwable) {
            // Catching Throwable also covers cancellation and TooBig. The current temp file,
            // original or JPEG, is removed and the error rethrown unchanged.
            temp.delete()
            throw e
        }
    }

    /** A mime guess from the extension for providers that don't report one. */
    fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "md" -> "text/markdown"
        "txt" -> "text/plain"
        "csv" -> "text/csv"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }
}
