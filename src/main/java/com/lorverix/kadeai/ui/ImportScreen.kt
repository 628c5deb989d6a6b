/*
 * Lays out the import screen and owns its state. Each value is a remembered MutableState handed to
 * upload, ImportPasteItem and ImportScreenItem, which read and change it. The picker starts an
 * upload as soon as a zip is chosen. The list shows the paste and zip sections, with a progress
 * bar while polling is true.
 */
package com.lorverix.kadeai.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * Bring old ChatGPT chats over: paste the saved memories, upload the export zip and follow the
 * logbook read. Leaving the screen cancels a running upload with its scope.
 */
@Composable
fun ImportScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val pasted = remember { mutableStateOf("") }
    val pasteBusy = remember { mutableStateOf(false) }
    val pasteStatus = remember { mutableStateOf("") }
    val zipStatus = remember { mutableStateOf("") }
    // The picked zip as a string, so Retry can read it again.
    val selectedZip = remember { mutableStateOf<String?>(null) }
    // These states last only as long as this composition; remember does not keep them across a
    // configuration change.
    val retryAllowed = remember { mutableStateOf(false) }
    val alsoMine = remember { mutableStateOf(false) }
    val zipBusy = remember { mutableStateOf(false) }
    // In the code here, uploadGeneration and zipJob are only handed on to upload and
    // ImportScreenItem; this screen never reads them itself.
    val uploadGeneration = remember { mutableStateOf(0) }
    val zipJob = remember { mutableStateOf<Job?>(null) }
    val polling = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled pick gives null and changes nothing.
        if (uri != null) {
            selectedZip.value = uri.toString()
            // The live Uri is used for this first upload, and only its string form is kept.
            upload(scope, zipBusy, uploadGeneration, alsoMine, retryAllowed, zipStatus, context, polling, zipJob, uri)
        }
    }
    // Created once with no keys, so the same item object, holding these same state objects, serves
    // every recomposition.
    val pasteItem = remember { ImportPasteItem(scope, pasted, pasteBusy, pasteStatus) }

    Column(modifier.fillMaxSize()) {
        KadeTopBar(
            title = { Text("Import old chats") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to More")
                }
            },
        )
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Called with the LazyItemScope as its argument.
            item { pasteItem(this) }
            item {
                ImportScreenItem(
                    picker, zipStatus, selectedZip, retryAllowed, scope, context, alsoMine, zipBusy,
                    uploadGeneration, zipJob, polling,
                )
            }
            // The logbook read's counts are in the status above; this shows that it is still going.
            if (polling.value) {
                // Reading polling.value here recomposes the list when polling starts or stops,
                // which adds or removes this row.
                item {
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp)
                            .semantics { contentDescription = "Reading your old conversations" },
                    )
                }
            }
        }
    }
}
