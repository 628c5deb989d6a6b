package com.lorverix.kadeai

import android.webkit.CookieManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest(signedIn = true) {
    private fun count(path: String) = StandIns.received.count { it.path == "/$path" }
    private fun registered() = rule.waitUntil(15_000) { KadeClient.prefs.getBoolean("fcmRegistered", false) }
    private fun mainAgentsChat() { waitForText("Message"); waitForText("Della") }

    @Test
    fun aKeptSessionOpensTheMainAgentsChatAndRegistersForPushOnce() {
        mainAgentsChat()
        registered()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(1, count("api/kade/push/register"))
    }

    @Test
    fun aRejectedRefreshReturnsToSignIn() {
        mainAgentsChat()
        registered()
        StandIns.failNext(401, "api/auth/refresh")
        rule.waitUntil(15_000) { rule.mainClock.advanceTimeBy(15 * 60_000L); KadeClient.token == null }
        waitForText("Sign in")
        assertTrue(listOf("token", "fcmRegistered").none(KadeClient.prefs::contains))
    }

    @Test
    fun aStartWhoseRefreshIsRejectedEndsOnSignIn() {
        mainAgentsChat()
        // The start's landing (the server's main agent first) ends after the rejected refresh.
        StandIns.delayNext(1_000, "api/kade/agent-default")
        StandIns.failNext(401, "api/auth/refresh")
        rule.activityRule.scenario.recreate()
        waitForText("Sign in")
        Thread.sleep(1_500)
        rule.waitForIdle()
        rule.onNodeWithText("Sign in").assertExists()
        rule.onNodeWithText("Message").assertDoesNotExist()
        assertNull(KadeClient.token)
    }

    @Test
    fun signOutForgetsTheSessionAndANewSignInStartsClean() {
        mainAgentsChat()
        registered()
        CookieManager.getInstance().setCookie(KadeClient.BASE, "kade_session=page")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("More").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Settings"))
        rule.onNodeWithText("Settings").performClick()
        waitForText("Signed in as Demo, demo@kade.example.")
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Sign in")
        assertNull(KadeClient.token)
        assertEquals(emptyList<Any>(), KadeClient.cookieJar.cookiesForWebView())
        assertNull(CookieManager.getInstance().getCookie(KadeClient.BASE))
        assertTrue(listOf("userId", "fcmRegistered").none(KadeClient.prefs::contains))
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(StandIns.DEMO_EMAIL)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(StandIns.DEMO_PASSWORD)
        rule.onNode(hasClickAction() and hasText("Sign in")).performClick()
        mainAgentsChat()
        registered()
        assertEquals(2, count("api/kade/push/register"))
    }

    @Test
    fun aTappedNotificationOpensItsScreen() {
        mainAgentsChat()
        listOf("settings" to "Signed in as", "conversations" to "Conversations", "projects" to "Projects",
            "agent-work" to "Work History", "dictate" to "Transcribe").forEach { (route, shows) ->
            tap("kade_kadeRoute" to route, "kade_notification" to "1")
            waitForText(shows, substring = true)
        }
    }
}
