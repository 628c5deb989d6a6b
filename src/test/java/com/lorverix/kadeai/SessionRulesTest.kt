/*
 * Checks session and push rules against the StandIns server, which starts once per class and is
 * reset before each test. The tests cover the sign-in error messages, when a refresh keeps or ends
 * the session, push registration happening once and only with a session, and how notification link
 * names map to routes. Failures are queued per path with failNext and affect only the next
 * matching call.
 */
package com.lorverix.kadeai

import androidx.test.core.app.ApplicationProvider
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.push.KadePush
import com.lorverix.kadeai.push.NotificationRoute
import com.lorverix.kadeai.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @Before fun reset() = StandIns.reset()

    private fun signIn() = runBlocking { Api.login(StandIns.DEMO_EMAIL, StandIns.DEMO_PASSWORD) }

    @Test
    fun loginNamesBadCredentialsFor401_403_422AndTheCodeOtherwise() {
        // 401, 403 and 422 all read as bad credentials; any other code, here 500, is named in the
        // message.
        for (code in listOf(401, 403, 422, 500)) {
            StandIns.failNext(code, "api/auth/login")
            val e = assertThrows(ApiException::class.java) { signIn() }
            assertEquals(if (code == 500) "The server had a problem signing you in (500). Try again."
                else "That email or password didn't work.", e.message)
        }
        // No failed sign-in leaves a token behind.
        assertNull(KadeClient.token)
    }

    @Test
    fun refreshKeepsTheSessionUnlessRejectedWith401() = runBlocking {
        signIn()
        val first = KadeClient.token
        StandIns.failNext(500, "api/auth/refresh")
        // A 500 counts as a passing failure: refresh reports true and the token is unchanged; the
        // next refresh replaces the token.
        assertTrue(Api.refresh())
        assertEquals(first, KadeClient.token)
        assertTrue(Api.refresh())
        assertNotEquals(first, KadeClient.token)
        StandIns.failNext(401, "api/auth/refresh")
        // Only a 401 on refresh reports false.
        assertFalse(Api.refresh())
    }

    @Test
    fun pushRegistersOnlyWithASessionAndOnceAtATime() {
        val app = ApplicationProvider.getApplicationContext<KadeApp>()
        // Without a session this call registers nothing; the final count of one comes from the
        // signed-in calls.
        KadePush.registerAsync(app)
        signIn()
        KadePush.registerAsync(app)
        KadePush.registerAsync(app)
        // Registration runs in the background, so the test polls the stored flag.
        while (!KadeClient.prefs.getBoolean("fcmRegistered", false)) Thread.sleep(50)
        assertEquals(1, StandIns.received.count { it.path == "/api/kade/push/register" })
    }

    @Test
    fun notificationRouteMapsLinkNamesAndChecksRunIds() {
        // Link names are trimmed and compared without regard to case.
        assertEquals(NotificationRoute("settings"), NotificationRoute.from(" Settings "))
        assertEquals(NotificationRoute("projects"), NotificationRoute.from("projects"))
        assertEquals("rab12cd34", NotificationRoute.from("agent-work", "rab12cd34").runId)
        // A run id that starts with a capital letter or is too short is dropped, leaving only the
        // route.
        assertNull(NotificationRoute.from("agent-work", "Rab12cd34").runId)
        assertNull(NotificationRoute.from("agent-work", "r123").runId)
        assertEquals(NotificationRoute("web", "/library", "The Library", name = "reading-room"), NotificationRoute.from("reading-room"))
        val notifications = NotificationRoute("web", "/notifications", "Notifications", name = "notifications")
        // No name and unknown names both fall back to the web notifications page.
        assertEquals(notifications, NotificationRoute.from(null))
        assertEquals(notifications, NotificationRoute.from("unknown"))
    }

    companion object {
        @BeforeClass @JvmStatic fun startStandIns() = StandIns.start()
    }
}
