package com.lorverix.kadeai.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ExportUpload
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun stageExport(context: Context, uri: Uri, target: File) {
    // A null stream becomes an IOException carrying the message shown to the user.
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IOException("Couldn't open that file. Pick the zip again.")
    ExportUpload.stage(stream, target)
}

/**
 * Stages the picked export, uploads it and, with [alsoMine] on, starts the logbook read and follows
 * it until the run stops. Each upload takes the next generation; Stop takes another one before it
 * cancels [zipJob], so whatever this upload reports after that is dropped.
 */
internal fun upload(
    scope: CoroutineScope,
    zipBusy: MutableState<Boolean>,
    uploadGeneration: MutableState<Int>,
    alsoMine: MutableState<Boolean>,
    retryAllowed: MutableState<Boolean>,
    zipStatus: MutableState<String>,
    context: Context,
    polling: MutableState<Boolean>,
    zipJob: MutableState<Job?>,
    uri: Uri,
) {
    uploadGeneration.value += 1
    val generation = uploadGeneration.value
    var accepted = false
    zipBusy.value = true
    retryAllowed.value = false
    zipStatus.value = "Copying the export…"
    zipJob.value = scope.launch {
        val staged = File.createTempFile("export", ".zip", context.cacheDir)
        try {
            stageExport(context, uri, staged)
            val result = Api.gptImportZip(staged) { percent ->
                // Called on the upload's thread; the status is set on the screen's.
                scope.launch { reportUploadProgress(generation, accepted, percent, uploadGeneration, zipBusy, zipStatus) }
            }
            accepted = true
            if (result.error != null) throw IOException(result.error)
            zipStatus.value = "Imported ${result.stored} conversations (${result.alreadyHad} were already here)."
            if (alsoMine.value) {
                Api.gptImportMine()?.let { throw IOException("${zipStatus.value} $it") }
                polling.value = true
                while (true) {
                    // Null is a failed poll, not a stopped run: ask again.
                    val run = Api.gptImportStatus()
                    if (run != null) {
                        val counts = "${run.processed} of ${run.total} conversations read, " +
                            "${run.entriesLogged} logbook entries written."
                        zipStatus.value = if (run.running) "Reading your old conversations: $counts" else "Logbook read finished: $counts"
                        if (!run.running) break
                    }
                    delay(3_000)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure shows its message and offers Retry with the same zip.
            if (generation == uploadGeneration.value) {
                zipStatus.value = e.message ?: "The upload didn't go through. Try again."
                retryAllowed.value = true
            }
        } finally {
            staged.delete()
            polling.value = false
            if (generation == uploadGeneration.value) zipBusy.value = false
        }
    }
}
