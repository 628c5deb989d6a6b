/*
 * Renders the body of a card for one project file: a heading, a line giving its kind and version,
 * a read-or-start button, an export button and a list of saved versions that can be shown or
 * hidden. Each button hands its action to the ProjectsViewModel, whose occupied and blocked flags
 * decide which buttons are enabled. Export takes two steps. The model first prepares the name and
 * text, and the caller's launcher opens the picker only when that returns true.
 */
package com.lorverix.kadeai.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.ProjectFile

// One selected file and the actions its saved details directly allow.
@Composable
fun ColumnScope.ProjectFileCardContent(
    file: ProjectFile,
    model: ProjectsViewModel,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProjectHeading(file.name)
        // Only the exact string "reference" counts as a reference; any other kind value is shown
        // as a working document.
        Text("${if (file.kind == "reference") "Reference" else "Working document"}. Version ${file.revision}.")
        // A positive revision reopens that revision. At revision zero or below nothing is saved
        // yet, so begin is called with the file id instead.
        Button(
            onClick = {
                if (file.revision > 0) model.readVersion(file, file.revision)
                else model.begin(file.id)
            },
            enabled = !model.occupied && !model.blocked
        ) {
            // Branches are checked in order, so the reference label wins at any revision. A
            // working document named notes reads "Read notes, version 3" at revision 3 and "Start
            // notes" at revision 0.
            Text(
                when {
                    file.kind == "reference" ->
                        "Read ${file.name} with Gemini"
                    file.revision > 0 ->
                        "Read ${file.name}, version ${file.revision}"
                    else ->
                        "Start ${file.name}"
                }
            )
        }
        // Only occupied disables this button, so unlike the read buttons it stays usable while
        // blocked.
        // Either label writes the file's saved text out: the picker opens with the file name once
        // the model accepts the export.
        OutlinedButton(onClick = {
            if (model.prepareExport(file.name, file.content)) exportPicker.launch(file.name)
        }, enabled = !model.occupied) {
            // Only the label depends on revision; the click action is the same either way.
            Text(
                if (file.revision > 0) "Export ${file.name} as Plain Text"
                else "Write ${file.name} aloud"
            )
        }
        // The version list starts hidden again whenever the file changes.
        var showVersions by remember(file.id) { mutableStateOf(false) }
        // Toggling changes local state only and calls nothing on the model.
        TextButton(onClick = { showVersions = !showVersions }) {
            Text(
                if (showVersions) "Hide versions of ${file.name}"
                else "Show versions of ${file.name}"
            )
        }
        if (showVersions) {
            // asReversed walks the list in reverse without copying it, so the last stored version
            // is listed first. An empty list shows no buttons.
            file.versions.asReversed().forEach { version ->
                TextButton(
                    onClick = { model.readVersion(file, version.revision) },
                    enabled = !model.occupied && !model.blocked
                ) {
                    // savedAt is printed in its string form as-is.
                    Text(
                        "Read ${file.name}, version ${version.revision}, " +
                            "saved ${version.savedAt}"
                    )
                }
            }
        }
    }
}
