/*
 * Signed-in UI tests of the Memories screen's cards, Logbook and Sharing tabs, plus unit tests of
 * its wording helpers. search matches the screen's text field outside any dialog. field matches
 * the fields inside the add or edit dialog, where the first is the label and the second the value.
 * save() waits for the dialog to close. sent() reads the bodies of requests StandIns received.
 */
package com.lorverix.kadeai

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorverix.kadeai.net.LedgerChange
import com.lorverix.kadeai.stubs.StandIns
import com.lorverix.kadeai.ui.spokenKey
import com.lorverix.kadeai.ui.weekChangeText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h1600dp")
class MemoriesTest : AppTest(signedIn = true) {
    private val search = hasSetTextAction() and !hasAnyAncestor(isDialog())
    private val field = hasSetTextAction() and hasAnyAncestor(isDialog())

    private fun openMemories() {
        waitFor(hasContentDescription("Back to conversations"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNode(hasText("Memories") and hasClickAction()).performClick()
    }

    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    private fun save() {
        click("Save")
        // The dialog closes even when the save fails; the error then shows on the screen.
        rule.waitUntil(15_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The body is cloned, so the same recorded request can be read again.
     */
    private fun sent(method: String, path: String) =
        StandIns.received.filter { it.method == method && it.path.orEmpty().startsWith(path) }.map { it.body.clone().readUtf8() }

    @Test
    fun memoriesListSearchAddEditDelete() {
        openMemories()
        waitForText("Favorite color")
        waitForText("Changed this week")
        rule.onNodeWithText("Morning routine added").assertExists()
        rule.onNodeWithText("From Della").assertExists()
        // Lowercase text finds a card by its value.
        rule.onNode(search).performTextInput("lisbon")
        rule.onNodeWithText("Home city").assertExists()
        rule.onNodeWithText("Favorite color").assertDoesNotExist()
        rule.onNode(search).performTextClearance()

        // The failed add shows an error, and Retry reloads the list.
        StandIns.failNext(500, "api/memories")
        click("Add")
        rule.onAllNodes(field)[0].performTextInput("Pet")
        rule.onAllNodes(field)[1].performTextInput("A cat")
        save()
        waitForText("Couldn't save that memory (500).")
        click("Retry")
        waitForText("Favorite color")

        click("Add")
        // The label is sent as the key favorite_food, trimmed, lowercased and without the "!", and
        // is shown back as "Favorite food".
        rule.onAllNodes(field)[0].performTextInput("  Favorite Food! ")
        rule.onAllNodes(field)[1].performTextInput("Pasta with lemon")
        save()
        waitForText("Favorite food added")
        assertTrue(sent("POST", "/api/memories").last().contains("\"key\":\"favorite_food\""))

        click("Home city")
        // An existing card's dialog has a single field, its value.
        rule.onNode(field).performTextReplacement("Porto")
        save()
        rule.onNodeWithText("Porto").assertExists()
        waitForText("Home city updated")

        click("Favorite color")
        click("Delete")
        waitForText("Favorite color removed")
        rule.onNodeWithText("Green").assertDoesNotExist()
    }

    @Test
    fun logbookSearchYoursEditDelete() {
        openMemories()
        StandIns.failNext(500, "api/diary")
        click("Logbook")
        waitForText("Couldn't load the logbook (500).")
        click("Retry")
        waitForText("(yours)", substring = true)
        rule.onNodeWithText("Ran two laps of the park before work.").assertExists()
        rule.onNode(search).performTextInput("cats")
        waitForText("Laughed about cats knocking cups off tables.")
        rule.onNodeWithText("Planned the week together.").assertDoesNotExist()

        // Only the edit of this entry fails; Retry reloads, and the edit is made again.
        StandIns.failNext(500, "api/diary/d2")
        click("Laughed about cats knocking cups off tables.")
        rule.onNode(field).performTextReplacement("Laughed about cats and cups.")
        save()
        waitForText("Couldn't save that entry (500).")
        click("Retry")
        waitForText("Laughed about cats knocking cups off tables.")
        click("Laughed about cats knocking cups off tables.")
        rule.onNode(field).performTextReplacement("Laughed about cats and cups.")
        save()

        click("Laughed about cats and cups.")
        click("Delete")
        // The cats search still applies, so deleting its only match leaves the empty message.
        waitForText("No entries match that.")
        // Three requests reached this entry: the failed save, the second save, and the delete.
        assertEquals(3, StandIns.received.count { it.path.orEmpty().startsWith("/api/diary/d2") })
    }

    @Test
    fun sharingOnlyTheseIsSavedAndReadBack() {
        openMemories()
        StandIns.failNext(500, "api/kade/memory-share")
        click("Sharing")
        waitForText("Couldn't read the sharing setting (500).")
        click("Retry")
        waitForText("Off")
        // Only these reveals an explanation and a toggle for each companion.
        click("Only these")
        waitForText("who Dee is to you")
        click("Harley")
        click("Save sharing")
        waitForText("Sharing updated.")

        // Leaving and reopening the tab reads the setting back, and the saved choice must still be
        // selected.
        click("Chats")
        click("Memories")
        click("Sharing")
        waitForText("Harley")
        rule.onNode(hasText("Only these") and hasClickAction()).assertIsSelected()
        rule.onNode(hasText("Harley") and hasClickAction()).assertIsOn()
        rule.onNode(hasText("Della") and hasClickAction()).assertIsOff()
    }

    @Test
    fun typedLabelAndSearchRules() {
        openMemories()
        waitForText("Favorite color")
        click("Add")
        rule.onAllNodes(field)[0].performTextInput("!!!")
        rule.onAllNodes(field)[1].performTextInput("Something")
        click("Save")
        rule.onNodeWithText("Add a memory").assertExists()
        click("Cancel")

        // Search ignores case and matches labels as well as values.
        rule.onNode(search).performTextInput("favorite color")
        rule.onNodeWithText("Favorite color").assertExists()
        rule.onNodeWithText("Home city").assertDoesNotExist()
        rule.onNode(search).performTextReplacement("GREEN")
        rule.onNodeWithText("Favorite color").assertExists()

        click("Logbook")
        waitForText("No entries match that.")
        // The UTC date five days back matches one of your logbook entries and not another.
        val date = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(5).toString()
        rule.onNode(search).performTextReplacement(date)
        waitForText("$date (yours)")
        rule.onNodeWithText("Planned the week together.").assertDoesNotExist()
        assertTrue(sent("POST", "/api/memories").isEmpty())
    }
}

class MemoryRulesTest {
    @Test
    fun spokenKeyAndWeekWording() {
        // spokenKey turns underscores into spaces and capitalises the first letter; apostrophes
        // stay and empty stays empty.
        assertEquals("Favorite food", spokenKey("favorite_food"))
        assertEquals("My cat's name", spokenKey("my_cat's_name"))
        assertEquals("", spokenKey(""))
        // Builds a ledger change with only key and action set. The assertions show each action is
        // matched regardless of case, with several spellings giving the same wording.
        fun said(action: String, key: String = "home_city") = weekChangeText(LedgerChange(key, action, null, null))
        assertEquals("Home city added", said("create"))
        assertEquals("Home city added", said("Created"))
        assertEquals("Home city updated", said("rewrite"))
        assertEquals("Home city removed", said("forget"))
        assertEquals("Home city merged with another card", said("merged"))
        assertEquals("Home city marked out of date", said("stale"))
        assertEquals("Home city imported", said("IMPORTED"))
        assertEquals("Pet added", said("add", "pet"))
    }
}
