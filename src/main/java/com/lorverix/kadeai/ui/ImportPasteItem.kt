/*
 * Renders the paste-import step of a lazy list: a heading, instructions, a multi-line field bound
 * to pasted, a save button, an optional status line and a divider. The caller owns the three
 * MutableState holders, so the text, busy flag and status live outside this item. Pressing the
 * button sets busy and status, then launches a coroutine on the given scope that sends the pasted
 * text to Api.gptImportMemories. The coroutine writes the returned error or a success message back
 * to status before clearing busy.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImportPasteItem(
    private val scope: CoroutineScope,
    private val pasted: MutableState<String>,
    private val pasteBusy: MutableState<Boolean>,
    private val pasteStatus: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("1. Paste your saved memories", style = MaterialTheme.typography.titleMedium)
        Text(
            "In ChatGPT: Settings, Personalization, Manage memories — or ask it to list everything it remembers about you. Copy it all, paste it here.",
            modifier = Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = pasted.value,
            onValueChange = { pasted.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Paste here") },
            minLines = 5,
        )
        // The button needs busy to be false and at least 10 characters after trimming, so "  hi
        // there  " trims to 8 and stays disabled.
        Button(
            onClick = {
                pasteBusy.value = true
                pasteStatus.value = "Saving…"
                scope.launch {
                    // Returns an error message, or null on success.
                    val err = Api.gptImportMemories(pasted.value)
                    // A null result shows the success text, and any other string is shown as the
                    // error itself.
                    pasteStatus.value = err ?: "Saved. Your companions know you now — the cards are on the Memories screen."
                    // Busy is cleared only after the call returns, which re-enables the button and
                    // restores its label.
                    pasteBusy.value = false
                }
            },
            enabled = !pasteBusy.value && pasted.value.trim().length >= 10,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .heightIn(min = 48.dp),
        ) { Text(if (pasteBusy.value) "Saving…" else "Save these as my memories") }
        // The status line is drawn only when status is non-blank.
        if (pasteStatus.value.isNotBlank()) {
            Text(
                pasteStatus.value,
                modifier = Modifier
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = false) {
                        // A polite live region lets screen readers announce the change from
                        // "Saving…" to the result without interrupting.
                        liveRegion = LiveRegionMode.Polite
                    },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp))
    }
}
