/*
 * Checks three things about Settings. Its toggles and speed choice are written to
 * KadeClient.prefs. The voice control of a newly chosen main agent follows the saved read-aloud
 * choice. Signing out clears the token and leaves no back callbacks enabled.
 */
package com.lorverix.kadeai.tools

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorverix.kadeai.AppTest
import com.lorverix.kadeai.net.KadeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h2400dp")
class SettingsTest : AppTest(signedIn = true) {
    @Test
    fun choicesPersistAndTakeEffect() {
        openMore()
        tap("Settings")
        waitForText("Signed in as Demo, demo@kade.example.")
        // Each tap flips one default. The getBoolean defaults below show high contrast and hide
        // portraits start false, while decorative motion and read replies start true, hence the
        // expected true, true, false, false.
        listOf("High contrast", "Hide portraits", "Decorative motion", "Read replies aloud").forEach { tap(it) }
        tap("1.5x")
        val p = KadeClient.prefs
        assertEquals(
            listOf(true, true, false, false, 1.5f),
            listOf(p.getBoolean("highContrast", false), p.getBoolean("hideVoicePortraits", false),
                p.getBoolean("decorativeMotion", true), p.getBoolean("speakReplies", true), p.getFloat("playbackSpeed", 1f)),
        )
        rule.onNodeWithText("High contrast").assertIsOn()

        // A different main agent is picked and its chat opened. Its voice control must read Off
        // because read replies was turned off above.
        tap("Choose")
        tap("Harley")
        waitForText("Harley")
        rule.onNode(hasContentDescription("Talk to Harley", substring = true)).performClick()
        waitFor(hasContentDescription("Voice, reads replies out loud"))
        rule.onNode(hasContentDescription("Voice, reads replies out loud"))
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Off"))

        openMore()
        tap("Settings")
        tap("Sign out")
        // The Password field shows that sign-out landed on the sign-in screen.
        waitForText("Password")
        assertNull(KadeClient.token)
        // No enabled callbacks, so back on the sign-in screen is not intercepted.
        assertFalse(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
