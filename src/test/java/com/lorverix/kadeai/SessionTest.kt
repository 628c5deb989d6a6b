/*
 * Runs the whole app with a kept session against StandIns and checks how the session lives and
 * ends. It covers push registration on start, a rejected refresh both mid-session and at start,
 * sign-out clearing tokens, cookies and stored flags, and pushes and notification taps opening
 * their screens. Session state is read from KadeClient.prefs and from the requests StandIns
 * received.
 */
package com.lorverix.kadeai

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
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
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.push.KadePush
import com.lorverix.kadeai.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest(signedIn = true) {
    /**
     * Counts requests that hit this exact path.
     */
    private fun count(path: String) = StandIns.received.count { it.path == "/$path" }
    private fun registered() = rule.waitUntil(15_000) { KadeClient.prefs.getBoolean("fcmRegistered", false) }
    /**
     * The chat is ready once the message box and the agent's name "Della" are shown.
     */
    private fun mainAgentsChat() { waitForText("Message"); waitForText("Della") }

    @Test
    fun aKeptSessionOpensTheMainAgentsChatAndRegistersForPushOnce() {
        mainAgentsChat()
        registered()
        // Recreating the activity must not register for push a second time.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(1, count("api/kade/push/register"))
    }

    @Test
    fun aRejectedRefreshReturnsToSignIn() {
        mainAgentsChat()
        registered()
        StandIns.failNext(401, "api/auth/refresh")
        // Each poll moves the Compose clock fifteen minutes, so time-driven work keeps running
        // until the rejected refresh clears the token.
        rule.waitUntil(15_000) { rule.mainClock.advanceTimeBy(15 * 60_000L); KadeClient.token == null }
        waitForText("Sign in")
        // Ending the session also removes the stored token and the push-registered flag.
        assertTrue(listOf("token", "fcmRegistered").none(KadeClient.prefs::contains))
    }

    @Test
    fun aStartWhoseRefreshIsRejectedEndsOnSignIn() {
        mainAgentsChat()
        // Waits until a refresh has reached the server before the failure is queued.
        rule.waitUntil(15_000) { count("api/auth/refresh") > 0 }
        // The start's landing (the server's main agent first) ends after the rejected refresh.
        StandIns.delayNext(1_000, "api/kade/agent-default")
        StandIns.failNext(401, "api/auth/refresh")
        rule.activityRule.scenario.recreate()
        waitForText("Sign in")
        // Sleeping past the one-second delay lets the late agent answer arrive; the screen must
        // still stay on sign-in.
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
        // Gives the web view a session cookie, so the sign-out checks below prove it is cleared.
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
        // A new sign-in registers again, bringing the total to two.
        assertEquals(2, count("api/kade/push/register"))
    }

    @Test
    fun aPushMessageBecomesANotificationThatOpensItsScreen() {
        mainAgentsChat()
        val manager = rule.activity.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager)
        // The push service hands each message to the service that the app registers for it.
        val registered = rule.activity.packageManager.resolveService(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(rule.activity.packageName), 0)!!.serviceInfo.name
        fun deliver(vararg data: Pair<String, String>) = Robolectric.buildService(
            Class.forName(registered).asSubclass(FirebaseMessagingService::class.java)
        ).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))
        // Without the notification permission nothing is posted.
        deliver("kadeRoute" to "projects")
        assertEquals(0, posted.size())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        listOf(arrayOf("kadeRoute" to "projects") to "Projects",
            arrayOf("kadeRoute" to "agent-work", "kadeRunId" to "r0000000003") to "1 saved requests shown.").forEach { (data, shows) ->
            deliver(*data)
            // single requires exactly one notification per delivery; cancelAll empties the list
            // for the next one.
            val notification = posted.allNotifications.single()
            assertEquals(KadePush.CHANNEL, notification.channelId)
            manager.cancelAll()
            val opened = shadowOf(notification.contentIntent).savedIntent
            // Taps with the string extras of the notification's content intent, so the test
            // follows the same route data the notification carries.
            tap(*opened.extras!!.keySet().map { it to opened.getStringExtra(it)!! }.toTypedArray())
            waitForText(shows)
        }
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
