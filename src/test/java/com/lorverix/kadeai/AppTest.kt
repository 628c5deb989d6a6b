/*
 * Base for the app's Robolectric UI tests. Its rule chain runs StandIns.reset() and, when
 * signedIn, a blocking login before the compose rule creates MainActivity, so each test starts
 * from fresh data and the intended session. waitFor and waitForText poll the semantics tree
 * (unmerged by default) until a match appears or the timeout passes.
 */
package com.lorverix.kadeai

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the real app (KadeApp, then MainActivity) under Robolectric against the stand-ins, whose data is
 * reset before each test. With [signedIn] the app starts with a kept session, signed in through Api.login
 * as the demo account before MainActivity is created.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val signedIn: Boolean = false) {
    /**
     * Not a rule by itself; it runs only inside chain, which orders it after the reset and login.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandIns.reset()
            // runBlocking makes the session exist before the activity is created and reads it.
            if (signedIn) runBlocking { Api.login(StandIns.DEMO_EMAIL, StandIns.DEMO_PASSWORD) }
        }
    }).around(rule)

    /** Waits (network calls run off the main thread) until a node matching [matcher] shows. */
    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000, useUnmergedTree: Boolean = true) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher, useUnmergedTree).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the whole text unless substring is true.
     */
    fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    companion object {
        // Before KadeApp builds the app's HTTP client, so that client trusts the stand-ins.
        @BeforeClass @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}
