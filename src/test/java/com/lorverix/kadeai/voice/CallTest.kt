/*
 * Exercises voice calls under Robolectric, with a fake microphone that feeds AudioRecord either a
 * sine tone or silence. CallTest walks the app from a chat into a call, then through mute, the
 * speaker, Back and hang-up, using both the screen and the call notification. CallRulesTest drives
 * the call service directly: its message handling, reconnect counting, identity and WAV parsing,
 * and audio size limits. Robolectric only records a started service instead of running it, so
 * startService and tap take each recorded intent and hand it to the service themselves, in the
 * order the app sent them.
 */
package com.lorverix.kadeai.voice

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lorverix.kadeai.AppTest
import com.lorverix.kadeai.R
import com.lorverix.kadeai.stubs.StandIns
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.awaitCancellation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

/** A microphone that gives 20 ms per read: a tone while [tone] reads remain, then quiet. */
private class Microphone : ShadowAudioRecord.AudioRecordSource {
    @Volatile var tone = 0
    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(20)
        val out = ByteBuffer.wrap(data, offset, size).order(LITTLE_ENDIAN)
        // This is a post-decrement, so the old value decides. During silence tone keeps falling
        // below zero, and a later assignment starts a fresh burst.
        val loud = tone-- > 0
        // Writes size / 2 little-endian 16-bit samples. At 0.3 radians a sample the wave repeats
        // about every 21 samples, and the amplitude of 8 000 stays well inside the Short range.
        repeat(size / 2) { out.putShort(if (loud) (sin(it * 0.3) * 8_000).toInt().toShort() else 0) }
        // Every read reports the whole request as filled, after a 20 ms sleep, so reads are paced
        // like a live microphone.
        return size
    }
}

class CallTest : AppTest(signedIn = true) {
    private val app get() = RuntimeEnvironment.getApplication()
    private val microphone = Microphone()

    // Notifications allowed: MainActivity then asks for no permission as it starts.
    init { shadowOf(app).grantPermissions(POST_NOTIFICATIONS) }

    /**
     * Takes the next intent the app asked to start and checks that it is START. It then runs
     * create and onStartCommand with start id 1, since Robolectric does not run a recorded service
     * start by itself.
     */
    private fun startService(): VoiceCallService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(VoiceCallService.START, intent.action)
        return Robolectric.buildService(VoiceCallService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * single() fails the test unless exactly one notification is posted.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /**
     * Sending the action's PendingIntent only records another service start. The recorded intent
     * is therefore delivered to the already running service by hand, with start id 2.
     */
    private fun tap(action: String, service: VoiceCallService) {
        notification().actions.first { it.title.toString() == action }.actionIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun callFromAChat() {
        // From here on, every ShadowAudioRecord read is served by this microphone, which starts
        // out silent.
        ShadowAudioRecord.setSource(microphone)
        waitForText("Call")
        rule.onNodeWithContentDescription("Back to conversations").performClick()
        waitForText("Good morning!", substring = true)
        rule.onAllNodesWithText("Good morning!", substring = true).onFirst().performClick()
        // Call is enabled once the conversation has loaded: looked up in the merged tree, where the button's own
        // node carries both its text and its enabled state.
        waitFor(hasText("Call") and isEnabled(), useUnmergedTree = false)
        rule.onNodeWithText("Call").performClick()
        waitForText("Start call")
        click("Start call")
        // Robolectric shows no permission dialog and only records the request. The test therefore
        // grants RECORD_AUDIO and delivers the result to the activity itself, on the UI thread.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED)) }
        val service = startService()
        rule.onNodeWithText("Connecting…").assertExists()
        waitForText("Listening")
        microphone.tone = 25
        waitForText("You: (0.5 seconds of speech)")
        waitForText("Della: I heard 0.5 seconds from you.")
        waitForText("Speaking")
        waitForText("Listening")
        // The notification must offer Mute and Hang up in that order; tap finds actions by title.
        val shown = notification()
        assertEquals(R.drawable.ic_call_notification, shown.smallIcon.resId)
        assertEquals(listOf("Mute", "Hang up"), shown.actions.map { it.title.toString() })

        // Muting from the notification must reach the screen, whose button then offers Unmute, and
        // it must turn the notification's first action into Unmute.
        tap("Mute", service)
        waitForText("Unmute microphone")
        assertEquals("Unmute", notification().actions[0].title.toString())
        click("Unmute microphone")
        waitForText("Mute microphone")
        // The shadow AudioManager has no communication devices at first, so the speaker route is
        // refused. Adding a built-in speaker lets the same click succeed.
        click("Turn speaker on")
        waitForText("That audio route is unavailable.")
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build())
        )
        click("Turn speaker on")
        waitForText("Turn speaker off")

        // Back during a call must ask for confirmation instead of leaving. Keep call leaves the
        // call running, so the hang-up below still has a live call to end.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("End call?")
        rule.onNodeWithText("Keep call").performClick()
        tap("Hang up", service)
        waitForText("Call ended")
        // Hanging up must remove the call notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        // Call again starts the service a second time; startService takes and checks that intent
        // like the first.
        click("Call again")
        startService()
        waitForText("Listening")
        click("End call")
        waitForText("Call ended")
        // The log is cleared just before Back, so only requests sent after leaving the ended call
        // count. The chat must fetch its messages again within 5 seconds.
        StandIns.received.clear()
        click("Back")
        waitForText("Call")
        rule.waitUntil(5_000) { StandIns.received.any { it.path!!.startsWith("/api/messages/") } }
    }
}

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    /**
     * ticket never returns, so a connection attempt gets no further, and tickets counts how often
     * ticket was called.
     */
    class Service : VoiceCallService() {
        var tickets = 0
        override suspend fun ticket(): Pair<String, String> {
            tickets++
            awaitCancellation()
        }
    }

    /**
     * This is a getter, so each assertion reads the current state value rather than one captured
     * earlier.
     */
    private val state get() = VoiceCallService.state.value

    @Before
    fun microphone() = ShadowAudioRecord.setSource(Microphone())

    /**
     * agentId a1 is the speakerId that the character-audio message in control carries.
     */
    private fun start() = Robolectric.buildService(Service::class.java, Intent(VoiceCallService.START).putExtra("agentId", "a1"))
        .create().startCommand(0, 1).get()

    @Test
    fun control() {
        val service = start()
        // Text that is not JSON must be ignored rather than throw. An unknown state such as
        // dancing must fall back to Listening, as the assertion below requires.
        service.control("not json")
        service.control("""{"type":"state","state":"thinking"}""")
        assertEquals("Thinking" to CharacterActivity.THINKING, state.status to state.activity)
        service.control("""{"type":"state","state":"dancing"}""")
        assertEquals("Listening" to CharacterActivity.LISTENING, state.status to state.activity)
        service.control("""{"type":"caption","role":"user","text":"Hi"}""")
        // A 13 000-character caption with role system must come back as an agentCaption cut to 12
        // 000, while the user caption stays Hi. The 600-character error below must end the call
        // and be kept at 500 characters.
        service.control(JSONObject().put("type", "caption").put("role", "system").put("text", "x".repeat(13_000)).toString())
        assertEquals("Hi" to 12_000, state.userCaption to state.agentCaption.length)
        // A character-audio message is held as pendingIdentity until a clear message drops it.
        service.control("""{"type":"character-audio","version":1,"speakerId":"a1","speech":true,"expression":"warm"}""")
        assertEquals("a1", service.pendingIdentity?.speakerId)
        service.control("""{"type":"clear"}""")
        assertNull(service.pendingIdentity)
        service.control(JSONObject().put("type", "error").put("message", "e".repeat(600)).toString())
        assertEquals(Triple(false, "Call ended", 500), Triple(state.active, state.status, state.error?.length))
    }

    @Test
    fun disconnectedRetriesThreeTimesUntilReady() {
        val service = start()
        val main = shadowOf(Looper.getMainLooper())
        // Since ticket never answers, 25 seconds without a ready message must switch the status to
        // Reconnecting…. The 1 499 ms and 1 ms steps then pin the second ticket call to 26.5 s
        // after start, not a millisecond earlier.
        main.idleFor(Duration.ofSeconds(25))
        assertEquals("Reconnecting…", state.status)
        main.idleFor(Duration.ofMillis(1_499))
        assertEquals(1, service.tickets)
        main.idleFor(Duration.ofMillis(1))
        assertEquals(2, service.tickets)
        // The sequence is two drops and then ready. Three more drops still leave the call active
        // and the fourth ends it, so ready must reset the drop count.
        repeat(2) { service.disconnected() }
        service.control("""{"type":"ready"}""")
        assertEquals("Listening", state.status)
        repeat(3) { service.disconnected() }
        assertTrue(state.active)
        service.disconnected()
        assertFalse(state.active)
        assertEquals("The call dropped and couldn't reconnect. Please call again.", state.error)
    }

    @Test
    fun identityAndPcm() {
        // This is a valid identity; each case below changes one key, so a null result is due to
        // that key alone.
        val base = """{"version":1,"speakerId":"a1","speech":true,"expression":"Warm"}"""
        fun identity(key: String, value: Any) = CallProtocol.identity(JSONObject(base).put(key, value))
        assertEquals(CallProtocol.Identity("a1", true, CharacterCue(CharacterExpression.WARM)), identity("moment", JSONObject.NULL))
        assertEquals(CharacterExpression.AMUSED, identity("moment", "amused")?.cue?.moment)
        // Each pair must make identity return null: an unknown moment or expression, version 2,
        // speech given as a string, a speakerId that is the text null, or a 65-character
        // speakerId. The key is passed as assertNull's message so a failure names its case.
        listOf("moment" to "zzz", "version" to 2, "speech" to "true", "speakerId" to "null", "speakerId" to "x".repeat(65), "expression" to "zzz")
            .forEach { (key, value) -> assertNull(key, identity(key, value)) }

        assertEquals(listOf<Short>(1, -2), CallProtocol.pcm(byteArrayOf(76, 73, 86, 69, 1, 0, -2, -1)).toList())
        // 48 kHz stereo after an odd-sized chunk, its data chunk declaring more than it holds.
        val stereo = wav(48_000, 2, shortArrayOf(100, 300, 100, 300, 500, 700, 500, 700), declared = 1_000, extra = "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2, 3, 0))
        // Frames (100, 300) and (500, 700) each appear twice. The expected 200 and 600 are their
        // channel averages, one value for each pair of frames.
        assertEquals(listOf<Short>(200, 600), CallProtocol.pcm(stereo).toList())
    }

    @Test
    fun audioLimits() {
        val audio = CallAudio(RuntimeEnvironment.getApplication(), {}, {})
        // 4 + 24 000 × 60 × 2 = 2 880 004 bytes: the four bytes of LIVE, then 60 seconds of 2-byte
        // samples at 24 000 a second.
        val minute = ByteArray(4 + 24_000 * 60 * 2).also { "LIVE".toByteArray().copyInto(it) }
        // Two such minutes must be accepted and a third refused, yet a 3-byte chunk must still
        // fit. After clear empties the queue, a minute fits again.
        assertTrue(audio.enqueue(minute, null) && audio.enqueue(minute, null))
        assertFalse(audio.enqueue(minute, null))
        assertTrue(audio.enqueue(ByteArray(3), null))
        audio.clear()
        assertTrue(audio.enqueue(minute, null))
        // One byte over MAX_AUDIO_BYTES must throw IllegalArgumentException. So must 8 000 × 60 +
        // 1 samples at 8 kHz, one sample over a minute.
        assertThrows(IllegalArgumentException::class.java) { CallProtocol.pcm(minute.copyOf(CallProtocol.MAX_AUDIO_BYTES + 1)) }
        assertThrows(IllegalArgumentException::class.java) { CallProtocol.pcm(wav(8_000, 1, ShortArray(8_000 * 60 + 1))) }
    }

    /**
     * Builds a 16-bit PCM WAV whose headers take 12 bytes for RIFF and WAVE, 24 for fmt and 8 for
     * data, which is 44 plus any extra chunk. declared lets the data size disagree with the
     * samples actually written.
     */
    private fun wav(rate: Int, channels: Int, samples: ShortArray, declared: Int = samples.size * 2, extra: ByteArray = ByteArray(0)) =
        ByteBuffer.allocate(44 + extra.size + samples.size * 2).order(LITTLE_ENDIAN).apply {
            // extra is placed between WAVE and fmt, so pcm has to find fmt after an unrelated
            // chunk.
            put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray()).put(extra)
            // The byte rate is rate × channels × 2 and block align is channels × 2, for 2-byte
            // samples; the stereo case gives 48 000 × 2 × 2 = 192 000.
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
                .putShort((channels * 2).toShort()).putShort(16)
            put("data".toByteArray()).putInt(declared)
            samples.forEach { putShort(it) }
        }.array()
}
