/*
 * UI tests of the Import screen, plus unit tests of its upload rules. openImport builds a zip with
 * two conversations in memory and registers it with Robolectric's content resolver under a fixed
 * content URI. pickZip answers the document picker the screen starts with that URI, so the app
 * reads the zip with no real picker. The UI tests then follow the upload and the logbook run
 * through StandIns.
 */
package com.lorverix.kadeai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorverix.kadeai.net.ExportUpload
import com.lorverix.kadeai.stubs.StandIns
import com.lorverix.kadeai.ui.reportUploadProgress
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "h1600dp")
class ImportTest : AppTest(signedIn = true) {
    private val alsoRead = "Also read my old conversations into my logbook"
    private val zip = Uri.parse("content://downloads/export.zip")

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    private fun openImport() {
        waitFor(hasContentDescription("Back to conversations"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("More")
        click("Import")
        // One conversation in the export's JSON shape: id, title, and a mapping with a single user
        // message whose only part is text.
        val said = { id: String, text: String ->
            """{"conversation_id":"$id","title":"Chat $id","mapping":{"a":{"message":{"author":{"role":"user"},"content":{"parts":["$text"]}}}}}"""
        }
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("conversations.json"))
                // Two conversations, which is the "2 of 2" the logbook run reports later.
                it.write("[${said("c1", "I am a nurse.")},${said("c2", "My dog is Miso.")}]".toByteArray())
            }
        }.toByteArray()
        // Each read gets a fresh stream over the same bytes, so the zip can be read again, as on a
        // retry.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(zip) { bytes.inputStream() }
    }

    private fun pickZip() {
        click("Pick the zip and import")
        val activity = shadowOf(rule.activity)
        // The screen must have started ACTION_OPEN_DOCUMENT for a result; receiveResult then
        // returns RESULT_OK with the zip URI.
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(zip))
    }

    @Test
    fun pasteMemoriesThenUploadTheExportAndReadTheLogbook() {
        openImport()
        // Padded digits alone leave saving disabled; the dash-led lines below enable it.
        rule.onNode(hasSetTextAction()).performTextInput("  123456789  ")
        rule.onNode(hasText("Save these as my memories")).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("- I live in Lisbon.\n- My dog is called Miso.")
        click("Save these as my memories")
        waitForText("Saved. Your companions know you now — the cards are on the Memories screen.")

        click(alsoRead)
        pickZip()
        waitFor(hasContentDescription("Reading your old conversations"))
        waitForText("Logbook read finished: 2 of 2 conversations read, 2 logbook entries written.")
        // single fails unless exactly one upload request arrived.
        val upload = StandIns.received.single { it.path == "/api/kade/gpt-import/zip" }
        assertEquals("application/zip", upload.getHeader("Content-Type"))
    }

    @Test
    fun failedUploadOffersRetryAndStopDropsTheRun() {
        // Armed before the screen opens, so the first upload gets the 500.
        StandIns.failNext(500, "api/kade/gpt-import/zip")
        openImport()
        click(alsoRead)
        pickZip()
        waitForText("The server failed (500).")
        // From here the test clock moves one frame at a time, so the run's next poll, three seconds on, can't come
        // before Stop: left to advance by itself, the clock can pass those seconds before the test looks.
        rule.mainClock.autoAdvance = false
        click("Retry this upload")
        // Each check advances one frame, giving the run time to report progress without reaching
        // its next poll.
        rule.waitUntil(15_000) {
            rule.mainClock.advanceTimeByFrame()
            rule.onAllNodes(hasText("Reading your old conversations: 1 of 2", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        click("Stop waiting and cancel this connection")
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("Stopped waiting", substring = true).assertExists()
        rule.onNodeWithText("Retry this upload").assertDoesNotExist()
        // Stop returns the screen to its idle state, with the pick enabled and no retry offered.
        rule.onNode(hasText("Pick the zip and import")).assertIsEnabled()
        assertEquals(1, StandIns.received.count { it.path == "/api/kade/gpt-import/status" })
    }
}

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    @Test
    fun progressIsShownOnlyForTheLiveUnacceptedUpload() {
        val generation = mutableStateOf(3)
        val busy = mutableStateOf(true)
        val status = mutableStateOf("")
        var accepted = false
        // Passes the current upload's generation, the accepted flag and the screen's state
        // straight to reportUploadProgress.
        fun report(gen: Int, percent: Int) = reportUploadProgress(gen, accepted, percent, generation, busy, status)
        report(3, 42)
        assertEquals("Uploading the export: 42 percent.", status.value)
        // At 100 percent the wording switches from a percentage to waiting for confirmation.
        report(3, 100)
        assertEquals("Upload sent. Waiting for the server to confirm the import.", status.value)
        // A stale generation (2 against 3), an idle screen and an accepted upload each leave
        // status unchanged; the final assertion checks all three.
        report(2, 50)
        busy.value = false
        report(3, 60)
        busy.value = true
        accepted = true
        report(3, 70)
        assertEquals("Upload sent. Waiting for the server to confirm the import.", status.value)
    }

    @Test
    fun exportUploadRefusesAnEmptyFileAndCountsUpToHundred() {
        val file = File.createTempFile("export", ".zip").apply { deleteOnExit() }
        val empty = assertThrows(IOException::class.java) { runBlocking { ExportUpload.stage(ByteArray(0).inputStream(), file) } }
        assertEquals("That file is empty. Pick the zip again.", empty.message)
        // 300,000 bytes cycling through every byte value, so the byte-level comparison catches
        // reordering or loss.
        val data = ByteArray(300_000) { it.toByte() }
        runBlocking { ExportUpload.stage(data.inputStream(), file) }
        val seen = mutableListOf<Int>()
        val body = ExportUpload.body(file) { seen += it }
        val sink = Buffer().also(body::writeTo)
        assertArrayEquals(data, sink.readByteArray())
        assertEquals("application/zip", body.contentType().toString())
        // The list equals its own distinct sorted form, so reported percentages only rise and
        // never repeat; the last must be 100.
        assertEquals(seen.distinct().sorted(), seen)
        assertEquals(100, seen.last())
    }
}
