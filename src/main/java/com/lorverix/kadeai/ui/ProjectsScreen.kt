/*
 * Shows a user's projects and lets them list, search, create, open, preview, edit, import and
 * export project files, with every piece of state held in ProjectsViewModel. ProjectsScreen finds
 * or creates the model and passes it to ProjectsContent. That function shows exactly one pane,
 * chosen in priority order: preview, editor, create form, project list or one project's detail.
 * File import and export use the system document pickers, and each picker result goes back into
 * the model, which reads or writes through ProjectDocumentStore. Back navigation closes the panes
 * in that same priority order and asks before it drops an editor draft.
 */
package com.lorverix.kadeai.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.net.Project

@Composable
fun ProjectsScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    openWeb: (String, String) -> Unit,
) {
    // A missing or null stored id becomes an empty string. The id is part of the view model key,
    // so a different stored user gets a separate model instance instead of sharing the earlier
    // one's list and drafts.
    val userId = KadeClient.prefs.getString("userId", "") ?: ""
    // The initializer runs only when the store has no model under this key, and it gives the new
    // model a SavedStateHandle built from the creation extras.
    val model: ProjectsViewModel = viewModel(
        key = "projects:$userId",
        initializer = { ProjectsViewModel(createSavedStateHandle()) },
    )
    ProjectsContent(model, modifier, onBack, openWeb)
}

@Composable
fun ProjectsContent(
    model: ProjectsViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    openWeb: (String, String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    // Keyed on the context, so the store is rebuilt only when the context changes, not on every
    // recomposition.
    val documents = remember(context) { ProjectDocumentStore(context.contentResolver) }
    // A null uri means the user closed the picker without choosing, so the model leaves its
    // waiting state. Otherwise the model gets a reader lambda and decides when to call it.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) model.cancelPicker() else model.importSelected { documents.read(uri) }
    }
    // For CreateDocument, the launch input is the suggested file name (see startExport). The model
    // supplies the document to write, so this screen never holds the exported bytes itself.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) model.cancelPicker() else model.exportSelected { document -> documents.write(uri, document) }
    }
    // This flag lives only in the composition and drives the discard confirmation below. The model
    // does not track it.
    var discardDraft by remember { mutableStateOf(false) }
    // The checks run in the same order as the pane selection below, so back always closes the pane
    // that is showing. While the model is occupied, back does nothing. The editor is never closed
    // directly; back only raises the confirmation dialog.
    fun back() {
        if (model.occupied) return
        if (model.preview != null) model.closePreview()
        else if (model.editor != null) discardDraft = true
        else if (model.creating) model.closeCreate()
        else if (model.projectId != null) model.backToList()
        else onBack()
    }
    // Shared by preview export and draft export. prepareExport decides whether a picker may open.
    // If launch throws, for example because no app can handle the request, pickerFailed clears the
    // waiting state so the screen does not stay stuck.
    fun startExport(fileName: String, stagedContent: String) {
        if (model.prepareExport(fileName, stagedContent)) {
            try {
                exportLauncher.launch(fileName)
            } catch (_: Exception) {
                model.pickerFailed()
            }
        }
    }
    // Always enabled, so even on the top-level list the system back gesture goes through back(),
    // which then calls onBack.
    BackHandler { back() }
    // Only Discard closes the editor. Dismissing the dialog or choosing Keep editing just clears
    // the flag and leaves the draft as it is.
    if (discardDraft) {
        AlertDialog(
            onDismissRequest = { discardDraft = false },
            title = { Text("Discard this edit?") },
            text = { Text("Your draft exists only on this screen.") },
            confirmButton = {
                TextButton(onClick = { model.closeEditor(); discardDraft = false }) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = { discardDraft = false }) { Text("Keep editing") } },
        )
    }
    // imePadding keeps the focused text fields above the on-screen keyboard.
    Column(
        modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        KadeTopBar(
            { Text(if (model.projectId == null) "Projects" else model.projectName) },
            { TextButton(onClick = ::back, enabled = !model.occupied) { Text("Back") } },
        )
        // During a transfer the status appears once, here above every pane. Each pane's own
        // ProjectStatus is wrapped in a not-transferring check so the text is not shown twice.
        if (model.transferring) {
            ProjectStatus(model.status)
            TextButton(onClick = model::cancelTransfer) { Text("Cancel transfer") }
        }
        // A non-null picker means a system picker was launched and its result has not come back
        // yet.
        model.picker?.let {
            Text("Waiting for your file selection.")
            TextButton(onClick = model::cancelPicker) { Text("Cancel file selection") }
        }
        when {
            // The first matching branch wins. If a preview and an editor are both set, the preview
            // is shown, and back closes it to reveal the editor.
            model.preview != null -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
            ) {
                ProjectHeading(model.previewTitle)
                if (!model.transferring) ProjectStatus(model.status)
                Text("Read-only saved version. Selecting text lets you copy it.")
                // The preview's own filename is used as the suggested export name, and its text is
                // the exported content.
                OutlinedButton(
                    onClick = { startExport(model.previewFilename, model.preview.orEmpty()) },
                    enabled = !model.occupied,
                ) { Text("Export this version") }
                SelectionContainer { Text(model.preview.orEmpty()) }
            }
            model.editor != null -> ProjectEditor(model, Modifier.weight(1f), ::startExport)
            model.creating -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
            ) {
                ProjectHeading("Create a project")
                if (!model.transferring) ProjectStatus(model.status)
                OutlinedTextField(
                    value = model.createName,
                    onValueChange = model::editCreateName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.occupied,
                    label = { Text("Project name") },
                )
                OutlinedTextField(
                    value = model.createDescription,
                    onValueChange = model::editCreateDescription,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.occupied,
                    label = { Text("Description (optional)") },
                )
                // Disabled while createUncertain, which marks that an earlier attempt may have
                // created the project already. This stops an accidental duplicate until the user
                // acknowledges the check below.
                Button(
                    onClick = model::create,
                    enabled = !model.occupied && !model.blocked && !model.createUncertain &&
                        model.createName.isNotBlank(),
                ) { Text("Create project") }
                if (model.createUncertain) {
                    Text("The project may already exist. Go back and refresh the list before trying again.")
                    TextButton(onClick = model::closeCreate, enabled = !model.occupied) { Text("Go back and refresh") }
                    TextButton(
                        onClick = model::acknowledgeCreateCheck,
                        enabled = !model.occupied && !model.blocked,
                    ) { Text("I checked the list; allow creation again") }
                }
            }
            // A null projectId means no project is open, so the searchable list is shown.
            model.projectId == null -> LazyColumn(
                Modifier.weight(1f), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    ProjectHeading("Projects")
                    if (!model.transferring) ProjectStatus(model.status)
                    OutlinedTextField(
                        value = model.search,
                        onValueChange = model::editSearch,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.occupied,
                        label = { Text("Search projects") },
                        singleLine = true,
                    )
                    // Calling load() with no argument starts a fresh search, unlike the load-more
                    // button, which passes more = true to add the next page.
                    Button(onClick = { model.load() }, enabled = !model.occupied && !model.blocked) { Text("Search") }
                    OutlinedButton(onClick = model::startCreate, enabled = !model.occupied) { Text("Create a project") }
                }
                // Items are keyed by project id, so each row keeps its identity when the list is
                // reloaded or extended.
                items(model.projects, key = { it.id }) { project ->
                    ProjectItem(project, model)
                }
                // A non-null cursor means the server has more pages. The button passes more = true
                // to fetch the next one.
                if (model.cursor != null) item {
                    TextButton(onClick = { model.load(more = true) }, enabled = !model.occupied) { Text("Load more projects") }
                }
            }
            else -> LazyColumn(
                Modifier.weight(1f), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    if (!model.transferring) ProjectStatus(model.status)
                    ProjectHeading("Instructions")
                    // A null context shows "This project is not loaded." Loaded but blank
                    // instructions show "No instructions." instead.
                    Text(
                        model.context?.instructions?.ifBlank { "No instructions." }
                            ?: "This project is not loaded.",
                    )
                    // The editor value holds the mode: "instructions", "new", or an existing
                    // file's id, as the lookup in ProjectEditor shows.
                    Button(
                        onClick = { model.begin("instructions") },
                        enabled = !model.occupied && model.context != null,
                    ) { Text("Edit instructions") }
                    OutlinedButton(
                        onClick = {
                            if (model.prepareImport()) {
                                try {
                                    importLauncher.launch(arrayOf("*/*"))
                                } catch (_: Exception) {
                                    model.pickerFailed()
                                }
                            }
                        },
                        enabled = !model.occupied && model.context != null,
                    ) { Text("Import a file") }
                }
                val files = model.context?.files.orEmpty()
                // Rows are addressed by index, while the key stays the file id so rows keep their
                // identity. ProjectFileCardItem builds the row content and receives the export
                // launcher for per-file downloads.
                items(files.size, key = { files[it].id }, itemContent = ProjectFileCardItem(files, model, exportLauncher))
                item {
                    OutlinedButton(
                        onClick = { model.begin("new") },
                        enabled = !model.occupied && model.context != null,
                    ) { Text("Draft a new file") }
                    TextButton(
                        onClick = { openWeb("/projects/${model.projectId.orEmpty()}", model.projectName) },
                        enabled = model.context != null,
                    ) { Text("Open this project on the web") }
                }
            }
        }
    }
}

@Composable
private fun ProjectEditor(model: ProjectsViewModel, modifier: Modifier, onExport: (String, String) -> Unit) {
    // The string mode decides the heading, the labels, whether the name and kind fields appear,
    // and the export filename.
    val instructions = model.editor == "instructions"
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        ProjectHeading(if (instructions) "Edit instructions" else if (model.editor == "new") "Add a file" else "Edit file")
        if (!model.transferring) ProjectStatus(model.status)
        if (!instructions) {
            OutlinedTextField(
                value = model.filename,
                onValueChange = model::editName,
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.occupied,
                label = { Text("Upload filename") },
            )
            // selectableGroup and the selectable rows with Role.RadioButton make each full row a
            // single accessible radio option. The RadioButton's null onClick leaves click handling
            // to its row.
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                listOf(
                    "document" to "Working document: agents may revise",
                    "reference" to "Reference: maintained by you",
                ).forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(
                            selected = model.kind == value,
                            enabled = !model.occupied,
                            role = Role.RadioButton,
                            onClick = { model.editKind(value) },
                        ).padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = model.kind == value, onClick = null, enabled = !model.occupied)
                        Text(label, Modifier.weight(1f).padding(start = 8.dp))
                    }
                }
            }
        }
        OutlinedTextField(
            value = model.draft,
            onValueChange = model::editText,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.occupied,
            label = { Text(if (instructions) "Instructions" else "File text") },
            supportingText = {
                val limit = if (instructions) 12_000 else ProjectTextCodec.MAX_CHARS
                Text("${model.draft.length} of $limit characters")
            },
            minLines = 6,
        )
        // Saving is blocked while needsReview is set, so a kept draft cannot overwrite changes
        // until the user has compared versions.
        Button(
            onClick = model::save,
            enabled = !model.occupied && !model.blocked && !model.needsReview && model.context != null,
        ) { Text(if (instructions) "Save instructions" else "Save a new version") }
        // Instructions always export as project-instructions.txt. A file draft needs a name that
        // passes validProjectFilename. In both modes the length check uses
        // ProjectTextCodec.MAX_CHARS, not the 12,000 figure shown for instructions.
        OutlinedButton(
            onClick = { onExport(if (instructions) "project-instructions.txt" else model.filename, model.draft) },
            enabled = !model.occupied && (instructions || validProjectFilename(model.filename)) && model.draft.length <= ProjectTextCodec.MAX_CHARS,
        ) { Text("Download this draft") }
        if (model.needsReview) {
            Text("Your draft has been kept. Reload the saved project, compare both versions, and resolve any differences before saving.")
            Button(onClick = model::reload, enabled = !model.occupied && !model.blocked) { Text("Reload saved project") }
            ProjectHeading("Currently loaded saved text")
            // Only a file whose id equals the editor value matches, so for "instructions" or "new"
            // this summary line is usually left out.
            model.context?.files?.firstOrNull { it.id == model.editor }?.let {
                Text("${it.name}. ${it.kind}. Version ${it.revision}.")
            }
            if (model.editor == "new") {
                Text("This is a new file. Check the project's file list before creating another copy after a lost connection.")
            }
            SelectionContainer { Text(model.savedText().ifBlank { "No saved text." }) }
            // Enabled only once comparisonReady is set, so the draft cannot be thrown away before
            // the saved text it would be replaced by is available.
            TextButton(
                onClick = model::acceptLatest,
                enabled = !model.occupied && !model.blocked && model.comparisonReady,
            ) {
                Text("Use the saved project and discard my draft")
            }
        }
        Text(
            "Back asks before discarding this edit. A saved version is never replaced; saving a file adds a version.",
        )
    }
}

@Composable
private fun ProjectItem(project: Project, model: ProjectsViewModel) {
    // The whole card opens the project, except while the model is occupied.
    Card(onClick = { model.open(project) }, modifier = Modifier.fillMaxWidth(), enabled = !model.occupied) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ProjectHeading(project.name)
            if (project.description.isNotBlank()) Text(project.description)
        }
    }
}

@Composable
fun ProjectHeading(text: String) {
    // The heading semantics let screen reader users jump between section titles.
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
}

@Composable
private fun ProjectStatus(status: String) {
    // A blank status renders nothing. A polite live region announces each new status without
    // interrupting current speech.
    if (status.isNotBlank()) Text(status, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
}
