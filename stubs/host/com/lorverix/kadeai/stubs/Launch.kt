/*
 * The app's start command (the host's part and no more): starts the stand-ins, runs the real KadeApp and MainActivity
 * under Robolectric and saves what the app shows to target/screenshots/app.png; with the argument "signin" it then
 * signs in with the README's account and saves the main agent's chat (chat.png) and Chats (chats.png).
 *   java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
 *        -cp "$(cat target/test-classpath.txt)" com.lorverix.kadeai.stubs.Launch [signin]
 */
package com.lorverix.kadeai.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorverix.kadeai.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        rule.waitForIdle()
        screenshot("app")
        if (System.getProperty("kade.launch.signin") == null) return
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(StandIns.DEMO_EMAIL)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(StandIns.DEMO_PASSWORD)
        rule.onAllNodes(hasClickAction() and hasText("Sign in")).onFirst().performClick()
        // Signing in lands in the main agent's chat; Back from there shows Chats.
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction() and hasText("Message")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        screenshot("chat")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Refresh is enabled again once the list has loaded.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Refresh") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        screenshot("chats")
    }

    // onRoot().captureToImage() never returns under Robolectric; PixelCopy of the window is what it would do.
    private fun screenshot(name: String) {
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "The screenshot failed ($result)." }
        val out = File("target/screenshots/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $out")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Started here, before Robolectric builds the app's HTTP client, so that client trusts the stand-ins.
            StandIns.start()
            if ("signin" in args) System.setProperty("kade.launch.signin", "true")
            val result = JUnitCore().run(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
