/*
 * Holds the projects screen as Compose state and mirrors most fields into SavedStateHandle. A
 * recreated process then restores the search, the open project, the draft, a pending create and
 * the file-picker step. Network calls go through task, which runs one at a time and turns failures
 * into status text; 401, 403 and 429 errors set blocked instead. Drafts carry baseRevision, and a
 * revision mismatch or an unconfirmed save sets needsReview, which stops save until reload and
 * acceptLatest. Imports and exports run through transfer, separately from task, after
 * prepareImport or prepareExport records which picker was opened.
 */
package com.lorverix.kadeai.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.Project
import com.lorverix.kadeai.net.ProjectApi
import com.lorverix.kadeai.net.ProjectContext
import com.lorverix.kadeai.net.ProjectFile
import com.lorverix.kadeai.net.ProjectGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * For example, "Notes.MD" passes, while "a/b.txt" and "data.json.bak" fail. The regex must match
 * the whole name, so the extension has to be last.
 */
fun validProjectFilename(name: String): Boolean =
    name.isNotBlank() && name.length <= 120 &&
        name.none { it == '/' || it == '\\' || it < ' ' } &&
        name.matches(Regex(""".*\.(txt|md|csv|json)$""", RegexOption.IGNORE_CASE))

/**
 * Owns the one dirty editor and its immutable save basis. Opening or refreshing a
 * context can never silently replace in-progress text.
 */
class ProjectsViewModel(
    private val saved: SavedStateHandle,
    private val api: ProjectGateway = ProjectApi(),
) : ViewModel() {
    var projects by mutableStateOf<List<Project>>(emptyList()); private set
    var cursor by mutableStateOf<String?>(null); private set
    var search by mutableStateOf(saved[KEY_SEARCH] ?: ""); private set
    // Holds the query behind the shown list and is not persisted. load(more = true) pages with it,
    // so edits to the search box do not mix two queries.
    private var listedSearch = ""
    var projectId by mutableStateOf<String?>(saved[KEY_PROJECT_ID]); private set
    var projectName by mutableStateOf(saved[KEY_PROJECT_NAME] ?: ""); private set
    // Not persisted; init refetches it when a project id was restored.
    var context by mutableStateOf<ProjectContext?>(null); private set
    var editor by mutableStateOf<String?>(saved[KEY_EDITOR]); private set
    var filename by mutableStateOf(saved[KEY_FILENAME] ?: ""); private set
    var kind by mutableStateOf(saved[KEY_KIND] ?: DOCUMENT); private set
    var draft by mutableStateOf(saved[KEY_DRAFT] ?: ""); private set
    // The revision the draft started from or was last rebased on. save refuses while the loaded
    // context has a different revision, and otherwise sends this value.
    var baseRevision by mutableIntStateOf(saved[KEY_BASE_REVISION] ?: 0); private set
    var needsReview by mutableStateOf(saved[KEY_NEEDS_REVIEW] ?: false); private set
    // Not restored, so after recreation acceptLatest waits for a reload. It is also false while a
    // save is in flight.
    var comparisonReady by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    // Set only by task, and task refuses to run once it is true. Nothing here clears it, so every
    // later task and import is refused.
    var blocked by mutableStateOf(false); private set
    var status by mutableStateOf(""); private set
    var preview by mutableStateOf<String?>(null); private set
    var previewTitle by mutableStateOf(""); private set
    var previewFilename by mutableStateOf(""); private set
    var picker by mutableStateOf<String?>(saved[KEY_DOCUMENT_PICKER]); private set
    var transferring by mutableStateOf(false); private set
    private var transferJob: Job? = null
    // True only if saved state still had the transfer flag at construction, which means the
    // process ended during a transfer. reload reports this once.
    private var interruptedTransfer = saved.get<Boolean>(KEY_DOCUMENT_TRANSFER) == true
    var creating by mutableStateOf(saved[KEY_CREATING] ?: false); private set
    var createName by mutableStateOf(saved[KEY_CREATE_NAME] ?: ""); private set
    var createDescription by mutableStateOf(saved[KEY_CREATE_DESCRIPTION] ?: ""); private set
    var createUncertain by mutableStateOf(saved[KEY_CREATE_UNCERTAIN] ?: false); private set

    init {
        // A restored project is reopened by fetching its context; otherwise the project list is
        // loaded.
        if (projectId != null) reload() else load()
    }

    // open, begin, backToList and both prepare methods check this, so none of them starts while a
    // request, transfer or picker is pending.
    val occupied get() = busy || transferring || picker != null

    private fun task(write: Boolean = false, action: suspend () -> Unit) {
        // Returns silently rather than queueing the call, so at most one task runs at a time.
        if (busy || blocked || transferring) return
        busy = true
        viewModelScope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Recomputed on every failure, and only a 401, 403 or 429 ApiException sets it.
                blocked = error is ApiException && error.code in setOf(401, 403, 429)
                val message = error.message ?: "Connection lost."
                status = when {
                    blocked -> "Requests stopped. Sign in again or return later. Your draft is kept."
                    write -> "$message Save not confirmed. Reload and compare before saving again. Your draft is kept."
                    else -> "$message Try loading again. Your current work is kept."
                }
            } finally {
                busy = false
            }
        }
    }

    fun editSearch(text: String) { search = text; saved[KEY_SEARCH] = text }

    fun load(more: Boolean = false) {
        // Nothing to page when the last response gave no usable cursor.
        if (more && cursor == null) return
        task {
            val query = if (more) listedSearch else search
            val after = if (more) cursor else null
            val page = api.list(query, after)
            val combined = if (more) projects + page.projects else page.projects
            // distinctBy keeps the first occurrence, so a project that shifted between pages
            // appears once.
            projects = combined.distinctBy { it.id }
            listedSearch = query
            // The cursor is dropped when the server repeats the previous one or returns an empty
            // page, so paging cannot loop. For example, after = "c2" and next = "c2" gives null.
            cursor = page.next?.takeIf { it != after && page.projects.isNotEmpty() }
            status = if (projects.isEmpty()) "No matching projects." else "${projects.size} projects shown."
        }
    }

    fun open(project: Project) {
        if (occupied) return
        projectId = project.id; projectName = project.name
        saved[KEY_PROJECT_ID] = project.id; saved[KEY_PROJECT_NAME] = project.name
        // Clearing context first keeps the old project's files from showing under the new name.
        context = null; reload()
    }

    fun reload() {
        val id = projectId ?: return
        task {
            val loaded = api.context(id); context = loaded; comparisonReady = true
            // A failed save of a new file leaves editor = NEW. Reload adopts a file whose id was
            // not known when editing began and whose name, kind and content equal the draft, but
            // only when exactly one such file exists.
            if (needsReview && editor == NEW) {
                val knownIds = saved.get<List<String>>(KEY_KNOWN_FILE_IDS).orEmpty()
                val matches = loaded.files.filter { it.id !in knownIds && it.name == filename && it.kind == kind && it.content == draft }
                if (matches.size == 1) { editor = matches.single().id; saved[KEY_EDITOR] = editor }
            }
            // Any revision change since editing began forces review. For example, baseRevision 4
            // and loaded revision 5 set needsReview.
            if (editor != null && baseRevision != loaded.revision) { needsReview = true; saved[KEY_NEEDS_REVIEW] = true }
            status = when {
                editor != null && needsReview -> "Saved project loaded. Your draft is unchanged. Compare it with the saved text below."
                editor != null -> "Saved project loaded. Your unsaved edit is kept."
                else -> "Project loaded. Instructions and current files are shared in this project's chats."
            }
            // Checked after the normal status is set, so the interruption notice replaces it.
            if (interruptedTransfer) {
                status = "The file transfer was interrupted. Nothing was retried. Check Downloads for a possible partial export; choose a file again to import."
                interruptedTransfer = false; saved[KEY_DOCUMENT_TRANSFER] = false
            }
        }
    }

    fun begin(target: String) {
        val current = context ?: return
        // Refused while a draft exists, so a draft is never overwritten.
        if (occupied || editor != null) return
        val file = current.files.firstOrNull { it.id == target }
        editor = target; saved[KEY_EDITOR] = target
        // These ids let reload recognise a new file created by a save whose reply was lost.
        saved[KEY_KNOWN_FILE_IDS] = ArrayList(current.files.map { it.id })
        editName(file?.name ?: ""); editKind(file?.kind ?: DOCUMENT)
        // An id not found among the files, such as NEW, starts with an empty draft.
        editText(if (target == INSTRUCTIONS) current.instructions else file?.content ?: "")
        baseRevision = current.revision; saved[KEY_BASE_REVISION] = baseRevision
        needsReview = false; saved[KEY_NEEDS_REVIEW] = false
        status = "Editing. Changes are saved only when you choose Save."
    }

    fun editName(text: String) { filename = text; saved[KEY_FILENAME] = text }
    fun editKind(text: String) { kind = text; saved[KEY_KIND] = text }
    fun editText(text: String) { draft = text; saved[KEY_DRAFT] = text }
    // Returns the saved text to compare with the draft. It is empty for NEW or for an id no longer
    // in the context.
    fun savedText(): String = if (editor == INSTRUCTIONS) context?.instructions.orEmpty() else context?.files?.firstOrNull { it.id == editor }?.content.orEmpty()

    fun acceptLatest() {
        // comparisonReady is set only by a completed reload, so the rebase uses a context that was
        // actually fetched.
        if (busy || !comparisonReady) return
        val current = context ?: return
        // Rebases the draft onto the loaded revision without changing its text.
        baseRevision = current.revision; saved[KEY_BASE_REVISION] = baseRevision
        needsReview = false; saved[KEY_NEEDS_REVIEW] = false
        status = "Latest saved version acknowledged. Review your draft, then Save when ready."
    }

    fun save() {
        val id = projectId ?: return
        val target = editor ?: return
        val current = context ?: return
        // Blocked until the draft is rebased. reload sets needsReview whenever the revisions
        // differ.
        if (needsReview || current.revision != baseRevision) return
        // Instructions allow 12,000 characters, and files allow the codec's 50,000.
        val limit = if (target == INSTRUCTIONS) 12_000 else ProjectTextCodec.MAX_CHARS
        if (draft.length > limit) { status = "The text is too long. Shorten it before saving."; return }
        if (target != INSTRUCTIONS && !validProjectFilename(filename)) {
            status = "Use a .txt, .md, .csv or .json filename, at most 120 characters, without folders."
            return
        }
        // Captured before launch, so edits made during the request do not change what is sent.
        val text = draft; val name = filename; val fileKind = kind; val revision = baseRevision
        task(write = true) {
            // Set before the request, so a lost reply still forces a reload and compare before
            // another save. On success, closeEditor clears it.
            needsReview = true; saved[KEY_NEEDS_REVIEW] = true; comparisonReady = false
            val updated = if (target == INSTRUCTIONS) api.instructions(id, text, revision)
            else api.file(id, target.takeIf { it != NEW }, name, fileKind, text, revision)
            context = updated; closeEditor(); status = "Saved. Project revision ${updated.revision}."
        }
    }

    // Leaves kind and baseRevision as they are; begin resets both for the next draft.
    fun closeEditor() { editor = null; saved.remove<String>(KEY_EDITOR); editText(""); editName(""); needsReview = false; saved[KEY_NEEDS_REVIEW] = false }
    // Drops only the project selection and preview, so an open draft survives. The list is fetched
    // again only when it is empty.
    fun backToList() { if (occupied) return; projectId = null; saved.remove<String>(KEY_PROJECT_ID); context = null; preview = null; status = ""; if (projects.isEmpty()) load() }
    // The fetched text goes to preview and does not change the draft or the context.
    fun readVersion(file: ProjectFile, revision: Int) { val id = projectId ?: return; task { preview = api.version(id, file.id, revision); previewTitle = "${file.name}, version $revision"; previewFilename = file.name; status = "Saved version opened. Read only." } }
    fun closePreview() { preview = null }

    fun startCreate() { creating = true; saved[KEY_CREATING] = true }
    fun editCreateName(value: String) { createName = value; saved[KEY_CREATE_NAME] = value }
    fun editCreateDescription(value: String) { createDescription = value; saved[KEY_CREATE_DESCRIPTION] = value }
    fun closeCreate() { creating = false; saved[KEY_CREATING] = false }
    fun acknowledgeCreateCheck() { createUncertain = false; saved[KEY_CREATE_UNCERTAIN] = false }

    /** If the request fails, createUncertain stays set and blocks another create until acknowledgeCreateCheck. */
    fun create() {
        if (createName.isBlank() || createUncertain) return
        val name = createName; val description = createDescription
        task(write = true) {
            // Also persisted, so a restored process still blocks a second create.
            createUncertain = true; saved[KEY_CREATE_UNCERTAIN] = true
            val created = api.create(name, description)
            projects = (listOf(created) + projects).distinctBy { it.id }
            closeCreate(); editCreateName(""); editCreateDescription(""); acknowledgeCreateCheck()
            status = "Created ${created.name}. Open it to add instructions and files."
        }
    }

    fun prepareImport(): Boolean {
        if (occupied || blocked || context == null || editor != null) return false
        // Pins the project id, so importSelected can detect a project change while the picker was
        // open.
        picker = "import"; saved[KEY_DOCUMENT_PICKER] = picker; saved[KEY_DOCUMENT_PROJECT] = projectId
        return true
    }

    fun prepareExport(name: String, text: String): Boolean {
        if (occupied || !validProjectFilename(name) || text.length > ProjectTextCodec.MAX_CHARS) return false
        picker = "export"; saved[KEY_DOCUMENT_PICKER] = picker; saved[KEY_DOCUMENT_PROJECT] = projectId
        // The name and text sit in saved state, so exportSelected can still write them after
        // recreation.
        saved[KEY_EXPORT_NAME] = name; saved[KEY_EXPORT_TEXT] = text
        return true
    }

    private fun clearPicker() {
        picker = null; saved.remove<String>(KEY_DOCUMENT_PICKER); saved.remove<String>(KEY_DOCUMENT_PROJECT)
        saved.remove<String>(KEY_EXPORT_NAME); saved.remove<String>(KEY_EXPORT_TEXT)
    }
    fun cancelPicker() { if (picker != null) { clearPicker(); status = "File selection cancelled. Your project and draft are unchanged." } }
    fun pickerFailed() { clearPicker(); status = "The file picker could not open. Your project and draft are unchanged." }

    fun importSelected(read: suspend () -> ProjectTextDocument) {
        if (picker != "import") return
        // Read before clearPicker removes the pinned id. A mismatch, an open draft, a missing
        // context, a block or a running task discards the selection.
        val pinned = saved.get<String>(KEY_DOCUMENT_PROJECT) == projectId
        clearPicker()
        if (!pinned || editor != null || context == null || blocked || busy) {
            status = "The project changed while selecting a file. Select the file again."
            return
        }
        transfer(export = false) {
            val document = read()
            // Cleared before begin, because begin refuses while a transfer is running; the finally
            // block clears it again.
            transferring = false
            begin(NEW); editName(document.name); editText(document.content)
            status = "Imported ${document.name} into an unsaved draft. Review the text and file type, then Save a new version to upload it."
        }
    }

    fun exportSelected(write: suspend (ProjectTextDocument) -> Unit) {
        if (picker != "export") return
        // Missing keys give an empty name, which validProjectFilename rejects below.
        val document = ProjectTextDocument(saved.get<String>(KEY_EXPORT_NAME).orEmpty(), saved.get<String>(KEY_EXPORT_TEXT).orEmpty())
        val pinned = saved.get<String>(KEY_DOCUMENT_PROJECT) == projectId
        clearPicker()
        if (!pinned || !validProjectFilename(document.name)) { status = "The export selection expired. Choose Export again."; return }
        transfer(export = true) {
            write(document)
            status = "Exported ${document.name} to your selected destination. The saved project is unchanged."
        }
    }

    private fun transfer(export: Boolean, action: suspend () -> Unit) {
        if (transferring) return
        transferring = true; saved[KEY_DOCUMENT_TRANSFER] = true
        status = if (export) "Exporting text file..." else "Reading text file..."
        transferJob = viewModelScope.launch {
            // The store's timeout is caught before the general cancellation case and not rethrown,
            // so a timed-out transfer ends as a normal failure.
            try { action() } catch (_: TimeoutCancellationException) {
                status = if (export) "Export timed out. The destination may contain a partial file. Check it before trying again." else "Reading the file timed out. Your project is unchanged. Choose the file again to retry."
            } catch (error: CancellationException) {
                status = if (export) "Export cancelled. The destination may contain a partial file. Check it before trying again." else "Import cancelled. Your project is unchanged."
                // Rethrown so the job still finishes as cancelled.
                throw error
            } catch (error: Exception) {
                status = if (export) "Export not confirmed. The destination may contain a partial file. Check it before trying again." else "${error.message ?: "The file could not be read."} Your project is unchanged."
            } finally {
                // Runs on every outcome, so a persisted true flag means the process ended during
                // the transfer.
                transferring = false; saved[KEY_DOCUMENT_TRANSFER] = false; transferJob = null
            }
        }
    }

    // The cancellation reaches ProjectDocumentStore.access, which closes the open stream and
    // interrupts the worker.
    fun cancelTransfer() { transferJob?.cancel() }

    private companion object {
        /**
         * NEW and INSTRUCTIONS are editor targets that are not file ids; DOCUMENT is the default
         * file kind.
         */
        const val DOCUMENT = "document"; const val NEW = "new"; const val INSTRUCTIONS = "instructions"
        const val KEY_SEARCH = "search"; const val KEY_PROJECT_ID = "projectId"; const val KEY_PROJECT_NAME = "projectName"
        const val KEY_EDITOR = "editor"; const val KEY_KNOWN_FILE_IDS = "knownFileIds"
        const val KEY_FILENAME = "filename"; const val KEY_KIND = "kind"
        const val KEY_DRAFT = "draft"; const val KEY_BASE_REVISION = "baseRevision"; const val KEY_NEEDS_REVIEW = "needsReview"
        const val KEY_CREATING = "creating"; const val KEY_CREATE_NAME = "createName"
        const val KEY_CREATE_DESCRIPTION = "createDescription"
        const val KEY_CREATE_UNCERTAIN = "createUncertain"
        const val KEY_DOCUMENT_PICKER = "documentPicker"; const val KEY_DOCUMENT_PROJECT = "documentProject"
        const val KEY_DOCUMENT_TRANSFER = "documentTransfer"
        const val KEY_EXPORT_NAME = "exportName"; const val KEY_EXPORT_TEXT = "exportText"
    }
}
