package com.lorverix.kadeai.net

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A one-shot request body that streams a file and sends the given
 * Content-Type verbatim.
 */
class OneShotFileBody(private val file: File, private val type: MediaType) : RequestBody() {
    override fun contentType() = type
    /**
     * The length is read at call time, so the file must not change before writeTo finishes.
     */
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
            }
        }
    }
    /**
     * OkHttp will not replay this body on retries or redirects, because the file stream can be
     * read only once.
     */
    override fun isOneShot() = true
}
