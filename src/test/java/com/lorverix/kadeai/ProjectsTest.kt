/*
 * Tests the projects feature two ways: a full walk through the app's screens from the More tab,
 * and unit tests of the projects view model, the filename rule, the text codec and the document
 * store. DocsProvider backs picker results with real files in a temporary folder, so export and
 * import pass through a real ContentResolver. ProjectRulesTest's Server records every list, create
 * and save call, and its lose field makes exactly one answer throw. Tests can therefore check that
 * a lost answer leads to review or adoption rather than a second write. Every test that resolves
 * one of the provider's Uris first registers it under the "kade.test.docs" authority.
 */
package com.lorverix.kadeai

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.Project
import com.lorverix.kadeai.net.ProjectContext
import com.lorverix.kadeai.net.ProjectFile
import com.lorverix.kadeai.net.ProjectGateway
import com.lorverix.kadeai.net.ProjectPage
import com.lorverix.kadeai.ui.ProjectDocumentStore
import com.lorverix.kadeai.ui.ProjectTextCodec
import com.lorverix.kadeai.ui.ProjectTextDocument
import com.lorverix.kadeai.ui.ProjectsViewModel
import com.lorverix.kadeai.ui.validProjectFilename
import com.lorverix.kadeai.stubs.StandIns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's documents, host side: files in a temporary folder, named by the Uri's last segment. */
class DocsProvider : ContentProvider() {
    /**
     * Returning true tells the platform the provider started, so Robolectric can attach it.
     */
    override fun onCreate() = true
    /**
     * Reports only the display-name column, with one row holding the Uri's last segment when the
     * backing file exists and no rows otherwise; projection, selection and sort are ignored. The
     * document store test relies on the empty cursor for a missing file.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (file(uri).exists()) addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The mode string goes through parseMode to the real file, so any create or truncate flag the
     * caller asks for is applied on disk.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * Type lookup, insert, delete and update change nothing and report no result or zero rows.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Made once when the class loads: createTempFile reserves a unique name, and delete plus
         * mkdirs turn it into a folder. Every test in the JVM shares it, so a file written by one
         * test is still there for later ones.
         */
        val dir: File = File.createTempFile("docs", "").apply { delete(); mkdirs() }
        fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
        /**
         * Uses the same authority that the tests pass to setupContentProvider.
         */
        fun uri(name: String): Uri = Uri.parse("content://kade.test.docs/$name")
    }
}

/**
 * Runs under the shared app harness, started with a signed-in session.
 */
class ProjectsTest : AppTest(signedIn = true) {
    /**
     * onNode requires exactly one scrollable node; the call scrolls it until a node with this text
     * has been composed.
     */
    private fun find(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    private fun click(text: String) {
        // Lazy lists compose only nearby items, so when a scrollable container exists the target
        // is first scrolled into composition. performScrollTo then brings it fully on screen
        // before the click.
        if (rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty()) find(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }
    /**
     * Matches on a substring and allows up to 60 seconds, because saves and loads answer
     * asynchronously.
     */
    private fun wait(text: String) = waitFor(hasText(text, substring = true), 60_000)
    /**
     * Runs on the UI thread, where the back dispatcher and the Compose state it changes are meant
     * to be touched.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Stands in for the user choosing a document: it takes the next activity started for a result,
     * checks its action, and answers RESULT_OK with a provider Uri. It fails if the screen started
     * nothing.
     */
    private fun pick(action: String, name: String) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(action, started.action)
        shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(DocsProvider.uri(name)))
    }

    @Test
    fun projectsFromTheMoreTab() {
        // Registered before any picker result is read, so the returned Uris resolve to files in
        // DocsProvider.dir.
        Robolectric.setupContentProvider(DocsProvider::class.java, "kade.test.docs")
        // With one project per page, "Reading list" appears only after "Load more projects".
        StandIns.pageSize = 1
        // The app opens on the chat screen; going back from it reaches the tabs, where More can be
        // clicked.
        wait("Message")
        back()
        rule.onNodeWithText("More").performClick()
        click("Projects")
        wait("Garden plan")
        click("Load more projects")
        wait("Reading list")

        click("Create a project")
        rule.onNodeWithText("Project name").performTextInput("Alpha")
        click("Create project")
        wait("Created Alpha")

        click("Garden plan")
        wait("Project loaded")
        click("Edit instructions")
        rule.onNodeWithText("Instructions").performTextReplacement("Water on Mondays.")
        click("Save instructions")
        // Each confirmed save raises the project revision by one: instructions 1, plan.md 2,
        // notes.md 3, the imported file 4.
        wait("Saved. Project revision 1.")
        rule.onNodeWithText("Water on Mondays.").assertExists()
        click("Start plan.md")
        rule.onNodeWithText("File text").performTextReplacement("Three beds.")
        click("Save a new version")
        wait("Saved. Project revision 2.")
        click("Draft a new file")
        rule.onNodeWithText("Upload filename").performTextInput("notes.md")
        rule.onNodeWithText("File text").performTextInput("Tomatoes by the wall.")
        click("Save a new version")
        wait("Saved. Project revision 3.")

        // Version 1 of plan.md holds the text saved at revision 2.
        click("Read plan.md, version 1")
        wait("Three beds.")
        click("Export this version")
        // Export asks for ACTION_CREATE_DOCUMENT, and the text lands in the provider's out.md,
        // which the next lines read back.
        pick(Intent.ACTION_CREATE_DOCUMENT, "out.md")
        wait("Exported plan.md")
        assertEquals("Three beds.", DocsProvider.file(DocsProvider.uri("out.md")).readText())
        back()

        // The non-ASCII letter makes the import pass through real UTF-8 decoding.
        DocsProvider.file(DocsProvider.uri("seeds.txt")).writeText("Basil, \u00e9chalote.")
        click("Import a file")
        pick(Intent.ACTION_OPEN_DOCUMENT, "seeds.txt")
        wait("Imported seeds.txt")
        click("Save a new version")
        wait("Saved. Project revision 4.")
        // find only scrolls, so it acts as the check that the imported file is now listed.
        find("Read seeds.txt, version 1")

        click("Draft a new file")
        // Backing out of an unsaved draft asks for confirmation; after Discard the draft's
        // filename field is gone.
        back()
        rule.onNodeWithText("Discard").performClick()
        rule.onNodeWithText("Upload filename").assertDoesNotExist()
        back()
        // Searching "read" leaves one project, so "Garden plan" must be filtered out.
        rule.onNodeWithText("Search projects").performTextInput("read")
        click("Search")
        wait("1 projects shown.")
        rule.onNodeWithText("Garden plan").assertDoesNotExist()
        // Going back from the project list ends on a screen that shows "Work history".
        back()
        wait("Work history")
    }
}

/**
 * Drives the view model and helpers directly against the in-memory Server, with no UI.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectRulesTest {
    /** The server side of the rules: a save is kept even when [lose] drops its answer. */
    private class Server : ProjectGateway {
        /**
         * The revision that every context answer reports; file saves advance it and tests may also
         * set it.
         */
        var revision = 0
        val files = mutableListOf<ProjectFile>()
        /**
         * In call order: "instructions" for an instructions save, or the fileId for a file save,
         * null meaning a new file.
         */
        val saves = mutableListOf<String?>()
        /**
         * Each list call as a search-and-cursor pair, used to prove which loads reached the
         * server.
         */
        val lists = mutableListOf<Pair<String, String?>>()
        val pages = ArrayDeque<ProjectPage>()
        var lose: Exception? = null
        /**
         * Counts create attempts, including those whose answer is lost; the count also forms the
         * new id.
         */
        var creates = 0
        /**
         * files is copied, so a returned context does not change when the server list changes
         * later.
         */
        private fun context() = ProjectContext("p1", revision, "Be brief.", files.toList())
        /**
         * Throws the pending lose exception once and clears it, so only the next answer is lost.
         */
        private fun answer() = lose?.let { lose = null; throw it } ?: context()
        /**
         * also runs on the nullable result, so every call is logged, even once the queue is empty
         * and an empty last page comes back.
         */
        override suspend fun list(search: String, cursor: String?) = pages.removeFirstOrNull().also { lists += search to cursor } ?: ProjectPage(emptyList(), null)
        /**
         * The count rises before the possible throw, so a lost create still counts as reaching the
         * server; a retry after one attempt returns "p2".
         */
        override suspend fun create(name: String, description: String): Project { creates++; lose?.let { lose = null; throw it }; return Project("p$creates", name, description) }
        override suspend fun context(id: String) = context()
        /**
         * answer() runs before the save is recorded, so a thrown answer leaves saves unchanged;
         * this call never moves the revision.
         */
        override suspend fun instructions(id: String, text: String, revision: Int) = answer().also { saves += "instructions" }
        /**
         * Records the save and applies it before answer() can throw, so the file and revision
         * persist even when the reply is lost.
         */
        override suspend fun file(id: String, fileId: String?, name: String, kind: String, content: String, revision: Int): ProjectContext {
            saves += fileId
            files.removeAll { it.id == fileId }
            // A new file gets "f" plus the list size after removal: the first file in an empty
            // list becomes "f1".
            files += ProjectFile(fileId ?: "f${files.size + 1}", name, kind, content, 1, emptyList())
            this.revision++
            return answer()
        }
        override suspend fun version(id: String, fileId: String, revision: Int) = ""
    }

    private val server = Server()
    /**
     * Shared by every model() call, so a second model restores the first one's draft from the same
     * handle.
     */
    private val saved = SavedStateHandle()
    private fun model() = ProjectsViewModel(saved, server)
    private fun opened() = model().apply { open(Project("p1", "Garden", "")) }

    @Test
    fun aSaveWaitsForReviewWhenTheRevisionMoved() {
        val model = opened()
        model.begin("instructions"); model.editText("Water daily.")
        server.revision = 4
        // The server's revision moved from 0 to 4 under the open draft, so the reload keeps the
        // text but flags it for review.
        model.reload()
        assertEquals("Water daily.", model.draft)
        assertTrue(model.needsReview)
        model.save()
        // A save while review is pending sends nothing.
        assertEquals(emptyList<String?>(), server.saves)
        model.acceptLatest()
        // 12,001 characters is refused for instructions before any request is made.
        model.editText("x".repeat(12_001)); model.save()
        assertTrue(model.status.startsWith("The text is too long"))
        // Export refuses 50,001 characters, matching the codec limit below.
        assertFalse(model.prepareExport("a.md", "x".repeat(50_001)))
        model.editText("Water daily.")
        // The draft and its base revision 4 come back from the saved state, so the restored
        // model's save reaches the server.
        val restored = model()
        assertEquals("Water daily." to 4, restored.draft to restored.baseRevision)
        restored.save()
        assertEquals(listOf("instructions"), server.saves)
        assertNull(restored.editor)
    }

    @Test
    fun anUnconfirmedNewFileIsAdoptedNotDuplicated() {
        val model = opened()
        model.begin("new"); model.editName("notes.pdf"); model.editText("Tomatoes.")
        model.save()
        // Only allowed text extensions pass; a .pdf name is refused before sending.
        assertTrue(model.status.startsWith("Use a .txt"))
        model.editName("notes.md")
        // The file is stored server-side as f1, but its answer throws, so the model cannot tell
        // whether the save happened.
        server.lose = ApiException("Connection lost.", 502)
        model.save()
        assertTrue(model.status.contains("Save not confirmed") && model.needsReview)
        model.acceptLatest()
        // acceptLatest before a reload still leaves review on, since the unconfirmed file is not
        // yet known.
        assertTrue(model.needsReview)
        model.reload()
        // After reload the editor adopts the file the lost save created, so the next save replaces
        // f1 instead of adding a copy.
        assertEquals("f1", model.editor)
        model.acceptLatest(); model.save()
        assertEquals(listOf(null, "f1"), server.saves)
        assertEquals(1, server.files.size)
    }

    @Test
    fun createGuardPagingAndStoppedRequests() {
        server.pages += ProjectPage(listOf(Project("a", "A", "")), "c1")
        server.pages += ProjectPage(listOf(Project("a", "A", ""), Project("b", "B", "")), "c1")
        val model = model()
        model.editSearch("zzz"); model.load(more = true)
        // Two list calls so far, both with an empty search: the edited text "zzz" is not sent by
        // load.
        assertEquals(listOf("" to null, "" to "c1"), server.lists)
        // The second page repeats project a and cursor c1; a is kept once, and the repeated cursor
        // ends paging with cursor null.
        assertEquals(listOf("a", "b"), model.projects.map { it.id })
        assertNull(model.cursor)

        model.startCreate(); model.editCreateName("Alpha")
        server.lose = ApiException("Timed out.", 504)
        // The first create loses its answer; the second is held back until the check is
        // acknowledged, so only one attempt reaches the server.
        model.create(); model.create()
        assertEquals(1, server.creates)
        model.acknowledgeCreateCheck(); model.create()
        // The retry creates p2 and puts it ahead of the loaded projects.
        assertEquals(listOf("p2", "a", "b"), model.projects.map { it.id })

        model.editCreateName("Beta")
        server.lose = ApiException("Sign in.", 401)
        // A 401 stops all further requests, so load sends nothing and the list log stays at two.
        model.create(); model.load()
        assertTrue(model.status.startsWith("Requests stopped"))
        assertEquals(2, server.lists.size)
    }

    @Test
    fun filenames() {
        // Extension case does not matter, spaces are allowed, and 116 characters plus ".txt" (120
        // in all) is the longest name accepted.
        assertTrue(listOf("notes.md", "Plan.TXT", "a b.csv", "x.json", "n".repeat(116) + ".txt").all(::validProjectFilename))
        // Refused: empty names, other extensions, either slash, control characters, a trailing
        // .exe after .md, and 121 characters.
        assertFalse(listOf("", "notes.pdf", "a/b.md", "a\\b.md", "a\tb.txt", "notes.md.exe", "n".repeat(117) + ".txt").any(::validProjectFilename))
    }

    /**
     * Turns codec failures into a Result; refused gives the message, or an empty string on
     * success.
     */
    private fun read(name: String, bytes: ByteArray) = runCatching { ProjectTextCodec.read(name, bytes.inputStream()) }
    private fun refused(result: Result<ProjectTextDocument>) = result.exceptionOrNull()?.message.orEmpty()

    @Test
    fun codecLimitsAndChecks() {
        // The UTF-8 byte order mark.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // The mark is dropped, while tabs and CRLF line ends are kept.
        assertEquals("\u00e9t\u00e9\tok\r\n", read("a.txt", bom + "\u00e9t\u00e9\tok\r\n".toByteArray()).getOrThrow().content)
        // 50,000 characters after the mark are accepted, so the three mark bytes do not count
        // toward the limit.
        assertEquals(50_000, read("a.txt", bom + ByteArray(50_000) { 'x'.code.toByte() }).getOrThrow().content.length)
        assertTrue(refused(read("a.txt", ByteArray(50_001) { 'x'.code.toByte() })).contains("exceeds 50,000"))
        // A stream that never ends must be cut off with "too large" rather than read forever.
        val endless = object : InputStream() { override fun read() = 'x'.code }
        assertTrue(refused(runCatching { ProjectTextCodec.read("a.txt", endless) }).contains("too large"))
        // Reports no data without ever ending; the codec must fail with an IOException instead of
        // looping.
        val stalled = object : InputStream() {
            override fun read() = -1
            override fun read(b: ByteArray, off: Int, len: Int) = 0
        }
        assertTrue(runCatching { ProjectTextCodec.read("a.txt", stalled) }.exceptionOrNull() is IOException)
        // With the endless stream the message is about the name, so the extension is checked
        // before any reading.
        assertTrue(refused(runCatching { ProjectTextCodec.read("a.exe", endless) }).startsWith("Choose a .txt"))
        // Malformed UTF-8 is refused rather than replaced.
        assertTrue(refused(read("a.txt", byteArrayOf(0xC3.toByte(), 0x28))).contains("not UTF-8"))
        // Control characters other than tab, CR and LF are refused.
        assertTrue(refused(read("a.txt", "a\u0001b".toByteArray())).contains("control characters"))
        val out = ByteArrayOutputStream()
        ProjectTextCodec.write(ProjectTextDocument("a.txt", "\u00e9"), out)
        // write emits UTF-8 with no byte order mark: the two expected bytes are the whole output.
        assertArrayEquals(byteArrayOf(0xC3.toByte(), 0xA9.toByte()), out.toByteArray())
        // write enforces the same 50,000-character limit as read.
        assertTrue(runCatching { ProjectTextCodec.write(ProjectTextDocument("a.txt", "x".repeat(50_001)), out) }.isFailure)
    }

    @Test
    fun documentStoreTruncatesAndNeedsAName() = runBlocking {
        Robolectric.setupContentProvider(DocsProvider::class.java, "kade.test.docs")
        val store = ProjectDocumentStore(RuntimeEnvironment.getApplication().contentResolver)
        val uri = DocsProvider.uri("store.txt")
        // The old text is longer, so reading back exactly "new" proves write truncated the file.
        DocsProvider.file(uri).writeText("a much longer old text")
        store.write(uri, ProjectTextDocument("store.txt", "new"))
        assertEquals(ProjectTextDocument("store.txt", "new"), store.read(uri))
        // The provider returns no row for a missing file, and the store refuses to read without a
        // filename.
        val missing = runCatching { store.read(DocsProvider.uri("missing.txt")) }.exceptionOrNull()
        assertEquals("The file provider did not supply a filename.", missing?.message)
    }
}
