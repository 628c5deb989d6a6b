/*
 * Converts between stream bytes and a ProjectTextDocument. read checks the filename first, then
 * copies at most MAX_BYTES + 1 bytes in 8 KiB chunks. It rejects content that is too large, is not
 * strict UTF-8, has too many characters or contains control characters. write checks the same
 * character limit and writes UTF-8 without a byte-order mark.
 */
package com.lorverix.kadeai.ui

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object ProjectTextCodec {
    const val MAX_CHARS = 50_000
    /**
     * Allows four bytes per character plus three bytes for a leading BOM: 50,000 × 4 + 3 =
     * 200,003.
     */
    const val MAX_BYTES = MAX_CHARS * 4 + 3

    @Throws(IOException::class)
    fun read(name: String, input: InputStream): ProjectTextDocument {
        require(validProjectFilename(name)) {
            "Choose a .txt, .md, .csv or .json file with a name of at most 120 characters, without folders."
        }

        // Enforce the byte limit while reading. Do not call available() or readBytes().
        val buffer = ByteArray(8192)
        val bytes = ByteArrayOutputStream()
        // Each request is capped so the total stops at MAX_BYTES + 1. That one extra byte proves
        // the file is too large without reading the rest. For example, at 200,000 bytes the next
        // request is min(8192, 4) = 4.
        while (bytes.size() <= MAX_BYTES) {
            // The store's future.cancel(true) sets this flag, so a cancelled import stops between
            // chunks.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Import cancelled")
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_BYTES + 1 - bytes.size()))
            if (read < 0) break
            // The requested length is always at least 1, so a zero-byte result would loop forever
            // and is treated as a provider failure.
            if (read == 0) throw IOException("The file provider stopped returning data.")
            bytes.write(buffer, 0, read)
        }
        val selected = bytes.toByteArray()
        require(selected.size <= MAX_BYTES) { "This file is too large. Choose a text file of at most 50,000 characters." }

        // REPORT makes invalid bytes throw instead of becoming replacement characters. The BOM is
        // removed after decoding, so it does not count toward MAX_CHARS.
        val decoded = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(selected))
                .toString()
                .removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            throw IllegalArgumentException("This file is not UTF-8 text. Export it as UTF-8 and try again.")
        }
        require(decoded.length <= MAX_CHARS) { "This file exceeds 50,000 characters." }
        // Any character below U+0020 other than tab, CR or LF rejects the whole file.
        require(decoded.none { it == '\u0000' || (it < ' ' && it !in "\t\r\n") }) {
            "This file contains binary or unsupported control characters."
        }
        return ProjectTextDocument(name, decoded)
    }

    @Throws(IOException::class)
    fun write(document: ProjectTextDocument, output: OutputStream) {
        // Counts UTF-16 chars, the same measure read applies after removing the BOM.
        require(document.content.length <= MAX_CHARS) { "This file exceeds 50,000 characters." }
        output.write(document.content.toByteArray(Charsets.UTF_8))
        output.flush()
    }
}
