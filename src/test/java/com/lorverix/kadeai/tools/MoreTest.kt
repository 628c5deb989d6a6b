/*
 * Helper functions on AppTest move around the signed-in app: back sends a back press through the
 * activity's dispatcher, tap waits for a text and clicks it, and openMore goes from the main
 * agent's chat to the More tab. MoreTest uses them to open every tool, and to check the web page
 * screen's session cookie, error retry and history steps. It also checks that WebView media
 * requests are filtered by origin and scheme, and that back presses end at More with no callbacks
 * left. The WebView is found by walking the decor view, and its Robolectric shadow is driven
 * directly to raise errors and page events.
 */
package com.lorverix.kadeai.tools

import android.Manifest
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX as MIDI
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import com.lorverix.kadeai.AppTest
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.ui.mediaPermissionFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun AppTest.back() {
    // Runs on the UI thread because the dispatcher must be called on the main thread, then idles
    // so navigation has settled before the next check.
    rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    rule.waitForIdle()
}

fun AppTest.tap(text: String) {
    // Waits first, since clicking before the node exists fails. onFirst takes the first match when
    // the text repeats.
    waitForText(text)
    rule.onAllNodesWithText(text).onFirst().performClick()
    rule.waitForIdle()
}

/** From the main agent's chat, where a kept session starts: Back to Chats, then the More tab. */
fun AppTest.openMore() {
    // Waiting for the chat's back control makes sure the opening chat has loaded before back is
    // pressed.
    waitFor(hasContentDescription("Back to conversations"))
    back()
    waitForText("Conversations")
    tap("More")
    waitForText("Work history")
}

/**
 * A 2400 dp tall screen composes more list rows without scrolling.
 */
@Config(qualifiers = "h2400dp")
class MoreTest : AppTest(signedIn = true) {
    /**
     * Depth-first search that returns the first WebView in the view tree, or null if there is
     * none.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    @Test
    fun eachToolOpensItsScreenAndBackReturnsToMore() {
        openMore()
        // Each pair is a More entry and a text or content description its screen shows. After each
        // entry, back must return to More.
        mapOf(
            "Work history" to "Work History", "Projects" to "Garden plan", "Import" to "Import old chats",
            "Settings" to "Appearance", "Daily brief" to "Loading Daily brief", "Access requests" to "Loading Access requests",
        ).forEach { (tool, shown) ->
            tap(tool)
            waitFor(hasText(shown) or hasContentDescription(shown))
            back()
            waitForText("Work history")
        }
        // The last entry has to be scrolled to inside the list tagged tools, and opening it starts
        // that agent's chat.
        rule.onNodeWithTag("tools").performScrollToNode(hasText("Lilly"))
        tap("Lilly")
        waitForText("Say hello to Lilly")
    }

    @Test
    fun webPageLoadsSignedInRetriesAndStepsBackThroughItsHistory() {
        openMore()
        tap("Daily brief")
        val web = webView()!!
        val shadow = shadowOf(web)
        rule.waitUntil { shadow.lastLoadedUrl != null }
        assertEquals("https://platform.example/brief", shadow.lastLoadedUrl)
        // single fails unless exactly one session cookie is handed to the web view, and
        // CookieManager must hold that same value for the site.
        val session = KadeClient.cookieJar.cookiesForWebView().single { it.name == "kade_session" }.value
        assertTrue(CookieManager.getInstance().getCookie("https://platform.example").contains("kade_session=$session"))

        // A main-frame GET for the page itself, so the client treats the error as the page failing
        // rather than one of its resources.
        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://platform.example/brief")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        rule.runOnUiThread {
            // A 502 shows an error panel. Try again must reload exactly once and remove the
            // message.
            shadow.webViewClient.onReceivedHttpError(web, page, WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        }
        tap("Try again")
        assertEquals(1, shadow.reloadInvocations)
        rule.onNodeWithText("This page couldn't open (502).").assertDoesNotExist()

        rule.runOnUiThread {
            // Two history entries, with the second current, make a step back possible.
            // onPageFinished lets the screen read the history and show its back control.
            shadow.pushEntryToHistory("https://platform.example/brief")
            shadow.pushEntryToHistory("https://platform.example/brief/today")
            shadow.webViewClient.onPageFinished(web, "https://platform.example/brief/today")
        }
        waitFor(hasContentDescription("Back to previous page"))
        // The first back moves the web view back one page and stays on the screen. The second back
        // leaves for More.
        back()
        assertEquals(1, shadow.goBackInvocations)
        rule.onNodeWithText("Work history").assertDoesNotExist()
        back()
        waitForText("Work history")
    }

    @Test
    fun mediaIsGrantedOnlyToThePlatformOverHttps() {
        // mediaPermissionFor maps a web resource to the Android permission behind it, and to null
        // when there is none.
        assertEquals(Manifest.permission.RECORD_AUDIO, mediaPermissionFor(AUDIO))
        assertEquals(Manifest.permission.CAMERA, mediaPermissionFor(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertNull(mediaPermissionFor(MIDI))
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openMore()
        tap("Daily brief")
        val chrome = shadowOf(webView()!!).webChromeClient
        // Builds a request, delivers it to the chrome client on the UI thread, and returns it so
        // the test can read the answer.
        fun ask(origin: String, vararg resources: String) = Ask(origin, arrayOf(*resources)).also { rule.runOnUiThread { chrome.onPermissionRequest(it) } }
        // Plain http, a host that only begins with the platform's name, and MIDI alone are all
        // denied. A subdomain over https asking for audio and MIDI gets audio only.
        assertTrue(ask("http://platform.example", AUDIO).denied)
        assertTrue(ask("https://platform.example.other.test", AUDIO).denied)
        assertTrue(ask("https://platform.example", MIDI).denied)
        assertArrayEquals(arrayOf(AUDIO), ask("https://www.platform.example", AUDIO, MIDI).granted)
    }

    private class Ask(val from: String, val wanted: Array<String>) : PermissionRequest() {
        /**
         * Both stay unset until the chrome client answers: granted stays null and denied stays
         * false.
         */
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun backFollowsRootsRules() {
        // Going to the agent picker from Settings and pressing back twice must end at More with no
        // enabled back callbacks, so a further press is left to the activity's default handling.
        openMore()
        tap("Settings")
        tap("Choose")
        waitForText("Choose your main agent")
        back()
        waitForText("Appearance")
        back()
        waitForText("Work history")
        assertFalse(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
