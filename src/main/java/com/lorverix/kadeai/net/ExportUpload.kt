/*
 * Moves a picked export zip to the server in three steps. stage copies the picked stream into a
 * local file and refuses an empty one. body wraps that file as a one-shot request body that
 * reports whole-number percentages as it is written. execute runs the built call on OkHttp's
 * dispatcher and resumes the coroutine with the status and text, or with the failure. The staged
 * file must keep its length while body writes it, since that length gives both the content length
 * and the percentages.
 */
package com.lorverix.kadeai.net

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * The ChatGPT export upload: a copy of the picked zip, a body that reports how much of it is sent,
 * and a call that stops when its coroutine is cancelled.
 */
object ExportUpload {

    /** Copies [input] into [target] and closes it. An empty file is refused. */
    suspend fun stage(input: InputStream, target: File) = withContext(Dispatchers.IO) {
        var total = 0L
        input.use { source ->
            target.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // Stop is honoured during the copy too.
                    ensureActive()
                    val n = source.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                }
            }
        }
        // Checked after both streams are closed; the target file is left in place when this
        // throws.
        if (total == 0L) throw IOException("That file is empty. Pick the zip again.")
    }

    /**
     * The zip as an application/zip body. [progress] gets the percent sent each time it grows to a
     * new whole number, ending at 100. Like OneShotFileBody it is never replayed.
     */
    fun body(file: File, progress: (Int) -> Unit): RequestBody = object : RequestBody() {
        override fun contentType() = "application/zip".toMediaType()
        override fun contentLength() = file.length()
        override fun isOneShot() = true
        override fun writeTo(sink: BufferedSink) {
            val length = contentLength()
            var sent = 0L
            // Starting at -1 means the first chunk always reports, even when it rounds down to 0%.
            var reported = -1
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    sent += n
                    // Integer division rounds down: 32,768 of 100,000 bytes gives 3,276,800 /
                    // 100,000 = 32, so 100 is reported only once the last byte is written.
                    val percent = (sent * 100 / length).toInt()
                    if (percent != reported) {
                        reported = percent
                        progress(percent)
                    }
                }
            }
        }
    }

    /**
     * Runs [call] and returns its status code and body text. Cancelling the coroutine cancels the
     * call, so a stopped upload closes its connection at once.
     */
    suspend fun execute(call: Call): Pair<Int, String> = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response once its body is read into a string; an absent body
                    // becomes an empty string.
                    response.use { it.code to (it.body?.string() ?: "") }
                } catch (e: IOException) {
                    // A failure while reading the body fails the coroutine instead of resuming
                    // with a partial result.
                    return cont.resumeWithException(e)
                }
                cont.resume(result)
            }
        })
    }
}
