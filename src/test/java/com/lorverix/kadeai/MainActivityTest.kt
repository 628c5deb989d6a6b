/*
 * UI tests of MainActivity with no kept session: the sign-in screen, the update offer, signing in,
 * and routing from notification taps. tap delivers extras through onNewIntent on the running
 * activity, and the route test recreates the activity to check that the chosen route is kept.
 */
package com.lorverix.kadeai

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.push.KadePush
import com.lorverix.kadeai.push.NotificationRoute
import com.lorverix.kadeai.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A tapped notification reaching the running activity with these extras (same component, as its PendingIntent). */
fun AppTest.tap(vararg extras: Pair<String, String>) = rule.runOnUiThread {
    // Copies the current intent so the component stays the same, then adds the extras.
    val intent = Intent(rule.activity.intent).apply { extras.forEach { (k, v) -> putExtra(k, v) } }
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
}

class MainActivityTest : AppTest() {
    @Test
    fun startsOnTheSignInScreen() {
        rule.onNode(hasSetTextAction() and hasText("Email")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Password")).assertExists()
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        // Startup creates the push channel and requests only the notification permission.
        assertNotNull(rule.activity.getSystemService(NotificationManager::class.java).getNotificationChannel(KadePush.CHANNEL))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun offersAnUpdateOnlyAboveVersion118() {
        // Waits until the update file has been fetched, then gives a prompt half a second to
        // appear before asserting it doesn't.
        rule.waitUntil(15_000) { StandIns.received.any { it.path == "/Kade-AI.apk.json" } }
        Thread.sleep(500)
        rule.onNodeWithText("An update is available").assertDoesNotExist()
        StandIns.publishedVersion = 119
        // Recreation checks again, and 119 is above the app's own version.
        rule.activityRule.scenario.recreate()
        waitForText("An update is available")
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("An update is available").assertDoesNotExist()
        // Not now hides the offer only until the next recreation.
        rule.activityRule.scenario.recreate()
        waitForText("Update")
        rule.onNodeWithText("Update").performClick()
        // Update opens a VIEW intent for the published download address.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app-downloads.example/app.apk", started.action to started.dataString)
    }

    @Test
    fun signsInAfterAWrongPassword() {
        val password = rule.onNode(hasSetTextAction() and hasText("Password"))
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(StandIns.DEMO_EMAIL)
        password.performTextInput("wrong")
        rule.onNode(hasClickAction() and hasText("Sign in")).performClick()
        waitForText("That email or password didn't work.")
        password.performTextClearance()
        password.performTextInput(StandIns.DEMO_PASSWORD)
        rule.onNode(hasClickAction() and hasText("Sign in")).performClick()
        waitForText("Message")
        waitForText("Della")
        assertNotNull(KadeClient.token)
        // Signing in keeps a token and stores the user id in prefs.
        assertEquals("u_demo01", KadeClient.prefs.getString("userId", null))
    }

    @Test
    fun aNotificationRouteFollowsTheKeyRulesAndSurvivesRecreation() {
        // The expected route shows that the prefixed route key wins over the plain one, while the
        // plain run id is kept. A later tap carrying only a prefixed run id leaves that route as
        // it was.
        tap("kadeRoute" to "settings", "kade_kadeRoute" to "agent-work", "kadeRunId" to "rab12cd34")
        tap("kade_kadeRunId" to "rother0000")
        rule.activityRule.scenario.recreate()
        assertEquals(NotificationRoute("agent-work", runId = "rab12cd34"), rule.activity.notificationRoute)
        // A tap with a message id and the plain route Dictate yields the web route given in the
        // assertion.
        tap("google.message_id" to "m1", "kadeRoute" to "Dictate")
        rule.activityRule.scenario.recreate()
        assertEquals(NotificationRoute("web", "/transcribe", "Transcribe", name = "dictate"), rule.activity.notificationRoute)
    }
}
