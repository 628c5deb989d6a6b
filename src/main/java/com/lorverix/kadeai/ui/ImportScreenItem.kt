/*
 * Renders the import step: instructions, a switch for also reading old conversations into the
 * logbook, a button that opens the system file picker for a zip, and the current status text.
 * While an upload is busy, it offers Stop. After a failure with a remembered zip, it offers Retry.
 * Every piece of state is a caller-owned MutableState that upload() also writes, so these controls
 * reflect the upload coroutine's progress as it runs.
 */
package com.lorverix.kadeai.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
fun LazyItemScope.ImportScreenItem(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    zipStatus: MutableState<String>,
    selectedZip: MutableState<String?>,
    retryAllowed: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    alsoMine: MutableState<Boolean>,
    zipBusy: MutableState<Boolean>,
    uploadGeneration: MutableState<Int>,
    zipJob: MutableState<Job?>,
    polling: MutableState<Boolean>,
) {
    Text("2. Upload your ChatGPT export", style = MaterialTheme.typography.titleMedium)
    Text(
        "In ChatGPT: Settings, Data controls, Export data. " +
            "ChatGPT emails you a zip — download it to this phone, then pick it here.",
        Modifier.padding(vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The whole row is the toggle target, at least 48dp tall, so a tap anywhere flips the setting
    // and accessibility services see one switch.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(
                value = alsoMine.value,
                onValueChange = { alsoMine.value = it },
                role = Role.Switch,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves click handling to the row, so one tap toggles the setting
        // only once.
        Switch(checked = alsoMine.value, onCheckedChange = null)
        Text(
            "Also read my old conversations into my logbook",
            Modifier.weight(1f).padding(start = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Remembered per picker so the click lambda stays the same object across recompositions; a zip
    // offered under any of these three MIME types can be chosen.
    val onPick = remember(picker) {
        { picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) }
    }
    // Disabled while busy, so a second pick cannot start another upload on top of a running one.
    Button(
        onClick = onPick,
        Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp),
        enabled = !zipBusy.value,
    ) { ImportZipButtonContent(zipBusy)(this) }
    if (zipBusy.value) {
        val stop = remember(zipStatus) {
            {
                // A new generation makes the running upload's late callbacks be ignored.
                uploadGeneration.value += 1
                // The generation is bumped first, so when this cancellation reaches upload()'s
                // finally block, that block skips clearing zipBusy; it is cleared here instead.
                zipJob.value?.cancel()
                zipBusy.value = false
                zipStatus.value = "Stopped waiting and cancelled this upload connection. " +
                    "The server may already have stored conversations. Any logbook work " +
                    "already started can continue."
            }
        }
        TextButton(stop) { Text("Stop waiting and cancel this connection") }
    } else if (retryAllowed.value && selectedZip.value != null) {
        val retry = remember(selectedZip, retryAllowed, zipStatus, scope, context) {
            {
                // The zip is kept as a string and parsed back into a Uri, so Retry sends the same
                // file again; upload() clears retryAllowed, which hides this button.
                selectedZip.value?.let { Uri.parse(it) }?.let { uri ->
                    upload(scope, zipBusy, uploadGeneration, alsoMine, retryAllowed, zipStatus, context, polling, zipJob, uri)
                }
                // Returning Unit gives the lambda the type () -> Unit that onClick expects,
                // instead of the Unit? left by the let chain.
                Unit
            }
        }
        TextButton(retry) { Text("Retry this upload") }
    }
    if (zipStatus.value.isNotBlank()) {
        // A polite live region makes screen readers announce each new status without interrupting
        // current speech.
        Text(
            zipStatus.value,
            Modifier.padding(vertical = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
