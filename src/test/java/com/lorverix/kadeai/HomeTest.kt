/*
 * Signed-in UI tests of Chats, Companions, the Talk to bar and the main-agent setting, each
 * starting in the chat that a kept session opens. Failures are armed with StandIns.failNext just
 * before the action whose request should fail. Helpers count received requests by path prefix,
 * test for absent text, and compare on-screen positions. The h1000dp qualifier gives a tall
 * screen.
 */
package com.lorverix.kadeai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.lorverix.kadeai.stubs.StandIns
import com.lorverix.kadeai.ui.MainAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h1000dp")
class HomeTest : AppTest(signedIn = true) {
    /**
     * The prefix may include the query mark, as "/api/agents?" does.
     */
    private fun requests(prefix: String) = StandIns.received.count { it.path!!.startsWith(prefix) }
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    /**
     * fetchSemanticsNode fails unless exactly one clickable node has this text; a smaller top
     * means higher on screen.
     */
    private fun top(text: String) = rule.onNode(hasText(text) and hasClickAction()).fetchSemanticsNode().boundsInRoot.top
    /**
     * Runs on the UI thread, where the dispatcher calls the app's back handlers.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** A kept session lands in the main agent's chat; Back leads to Chats. */
    private fun toChats(beforeBack: () -> Unit = {}) {
        waitFor(hasContentDescription("Back to conversations"))
        // Lets a test arm a failure before Back makes Chats request its data.
        beforeBack()
        back()
    }

    @Test
    fun chatsPageRefreshRetryBlockAndOpen() {
        // Pages of two make Chats show a Load more control.
        StandIns.pageSize = 2
        toChats()
        // Armed once Chats has loaded (the start's own list request may come in late); Chats loads anew.
        waitForText("What should I cook tonight with")
        rule.onNode(hasText("Companions") and hasClickAction()).performClick()
        // Fails the next api/convos request, which is the reload caused by returning to Chats.
        StandIns.failNext(500, "api/convos")
        rule.onNode(hasText("Chats") and hasClickAction()).performClick()
        waitForText("Couldn't load conversations (500).")
        rule.onNodeWithText("Retry").performClick()
        waitForText("What should I cook tonight with")
        // Requires a row whose text is a name, two spaces, a middle dot, two spaces, then a date
        // and time in the regex's shape, such as "Mar 5, 9:41 PM".
        waitFor(SemanticsMatcher("Kiana and a day") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("Kiana  ·  \\w{3} \\d+, \\d+:\\d\\d \\w+").matches(it.text) }
        })
        // With pages of two, this conversation is only on the second page.
        assertTrue(gone("Good morning! Can you help me"))
        rule.onNodeWithText("Load more").performClick()
        waitForText("Good morning! Can you help me")
        assertTrue(gone("Load more"))
        rule.onNodeWithText("Refresh").performClick()
        // Refresh drops the loaded second page.
        rule.waitUntil(15_000) { gone("Good morning! Can you help me") }
        // A 429 shows the stopped message and disables Refresh, yet opening a listed conversation
        // still works.
        StandIns.failNext(429, "api/convos")
        rule.onNodeWithText("Refresh").performClick()
        waitForText("Requests stopped. Sign in again or return later.")
        rule.onNodeWithText("Refresh").assertIsNotEnabled()
        rule.onNodeWithText("Tell me something funny about cats.").performClick()
        waitForText("Longest word: something.", substring = true)
        assertTrue(!gone("Harley"))
    }

    @Test
    fun companionsSearchAnimatedFirstMainTagAndNewChat() {
        toChats { StandIns.failNext(500, "api/agents?") }
        rule.onNode(hasText("Companions") and hasClickAction()).performClick()
        waitForText("Couldn't load your companions (500).")
        rule.onNodeWithText("Retry").performClick()
        waitForText("Animated")
        // The four names must run top to bottom in this order.
        assertTrue(top("Harley") < top("Lilly") && top("Lilly") < top("Kiana") && top("Kiana") < top("Della"))
        rule.onNode(hasText("Della") and hasText("Main")).assertExists()
        // Typing filters the list: the Animated heading and a non-matching row go, while matching
        // rows stay.
        rule.onNode(hasSetTextAction()).performTextReplacement("pa")
        rule.waitUntil { gone("Della") }
        assertTrue(gone("Animated"))
        rule.onNodeWithText("Orin").assertExists()
        rule.onNodeWithText("Pax").performClick()
        waitForText("Say hello to Pax", substring = true)
    }

    @Test
    fun talkBarOpensTheAssignedMainAgentOnce() {
        toChats()
        waitForText("Talk to Della")
        // Once the remembered main agent is forgotten, the click has to look up the agent list;
        // exactly one such request is expected.
        MainAgent.forget()
        val before = requests("/api/agents?")
        // Takes the raw click action so both calls run in one UI-thread task before the first can
        // navigate away; a double click must still make one lookup.
        val click = rule.onNodeWithText("Talk to Della").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { click(); click() }
        waitFor(hasContentDescription("Back to conversations"))
        assertEquals(before + 1, requests("/api/agents?"))
    }

    @Test
    fun settingsChoosesTheMainAgent() {
        toChats()
        rule.onNode(hasText("More") and hasClickAction()).performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Settings"))
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Choose").performScrollTo().performClick()
        waitForText("Choose your main agent")
        waitForText("Your main agent is who Talk to opens", substring = true)
        // The chooser is left with Back and opened again, this time to pick an agent.
        back()
        rule.onNodeWithText("Choose").performScrollTo().performClick()
        waitForText("Lilly")
        rule.onNodeWithText("Lilly").performClick()
        // The pick shows in Settings and in the Talk to bar at once.
        rule.onNodeWithText("Choose").assertExists()
        rule.onNodeWithText("Lilly").assertExists()
        rule.onNodeWithText("Talk to Lilly").assertExists()
    }
}
