/*
 * Moves project text between a content URI and ProjectTextCodec without blocking the caller. read
 * looks up the display name and then decodes the opened descriptor, while write opens the
 * destination with truncation and encodes into it. Both run inside access, which hands the work to
 * a two-thread pool shared by every instance and bounds the whole call with a 30-second timeout.
 * Each action registers the descriptor and stream it opens, so cancellation can close them from
 * outside the worker thread while the resolver's CancellationSignal is cancelled too.
 */
package com.lorverix.kadeai.ui

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class ProjectDocumentStore(private val resolver: ContentResolver) {
    // Runs the blocking action on a worker thread; cancellation or timeout closes the tracked resource.
    private suspend fun <T> access(action: (CancellationSignal, (Closeable) -> Unit) -> T): T =
        withTimeout(30_000) {
            // The worker resumes only while the continuation is still active, so a result or error
            // that arrives after a timeout or cancellation is dropped.
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                // Holds only the most recently tracked resource. getAndSet(null) hands it to
                // exactly one of the worker's finally block and the cancellation handler, so it is
                // not closed twice.
                val resource = AtomicReference<Closeable?>()
                val future: Future<*> = workers.submit(Runnable {
                    try {
                        // The track callback checks for cancellation that happened before the
                        // resource opened. In that case it closes the resource at once, and
                        // throwIfCanceled aborts the action; the catch below ignores that error
                        // because the continuation is no longer active.
                        val result = action(signal) { closeable ->
                            resource.set(closeable)
                            if (!continuation.isActive) {
                                closeable.close()
                                signal.throwIfCanceled()
                            }
                        }
                        if (continuation.isActive) continuation.resume(result)
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    } finally {
                        // Closes whatever is still tracked, even after success. Close errors are
                        // swallowed so they cannot replace the outcome already delivered.
                        runCatching { resource.getAndSet(null)?.close() }
                    }
                })
                // Runs on timeout or caller cancellation. Cancelling the signal aborts pending
                // resolver calls, and closing the resource unblocks I/O stuck in read or write.
                // cancel(true) interrupts the worker, which ProjectTextCodec.read checks between
                // chunks.
                continuation.invokeOnCancellation {
                    signal.cancel()
                    runCatching { resource.getAndSet(null)?.close() }
                    future.cancel(true)
                }
            }
        }

    /**
     * A missing cursor, an empty cursor or a null name throws IllegalArgumentException before any
     * descriptor is opened.
     */
    suspend fun read(uri: Uri): ProjectTextDocument = access { signal, track ->
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null, signal)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        requireNotNull(name) { "The file provider did not supply a filename." }
        // The descriptor and then the stream are tracked, so cancellation closes the innermost
        // one; on the normal path, use closes both.
        resolver.openAssetFileDescriptor(uri, "r", signal)
            ?.also(track)
            ?.use { descriptor ->
                descriptor.createInputStream().use { input ->
                    track(input)
                    ProjectTextCodec.read(name, input)
                }
            }
            ?: throw IllegalArgumentException("The selected file could not be opened.")
    }

    /**
     * Mode "wt" truncates the destination, so a cancelled or failed write can leave a shorter
     * partial file.
     */
    suspend fun write(uri: Uri, document: ProjectTextDocument) = access<Unit> { signal, track ->
        resolver.openAssetFileDescriptor(uri, "wt", signal)
            ?.also(track)
            ?.use { descriptor ->
                descriptor.createOutputStream().use { output ->
                    track(output)
                    ProjectTextCodec.write(document, output)
                }
            }
            ?: throw IllegalArgumentException("The destination could not be opened.")
    }

    companion object {
        /**
         * Two threads, shared by all stores, cap concurrent transfers at two. Later calls wait in
         * the queue, and that wait counts toward the 30-second timeout.
         */
        private val workers = Executors.newFixedThreadPool(2)
    }
}
