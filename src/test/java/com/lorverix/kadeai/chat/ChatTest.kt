/*
 * Robolectric tests drive the signed-in chat screen through Compose semantics and check both what
 * it shows and the requests recorded in StandIns.received. The helpers wait for a text or content
 * description, tap the first enabled clickable match, and type into the single text field.
 * TestFiles registers a content Uri whose stream and name cursor both read from a temporary host
 * file. Microphone, Speaker and Sheets replace MediaRecorder, MediaPlayer and BitmapFactory, so a
 * recording yields known text, playback speeds are kept, and decoded drawables are listed.
 * StandIns.replyDelayMs and preferences are set at the start of a test, before the first wait lets
 * the screen act.
 */
package com.lorverix.kadeai.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorverix.kadeai.AppTest
import com.lorverix.kadeai.R
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.stubs.StandIns
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** What a picker or the clipboard hands the app: a content Uri with a name and the bytes of a host file. */
object TestFiles {
    /**
     * Sizes the file to exactly size bytes with setLength and writes no content, so only the
     * length matters to a caller of this overload.
     */
    fun uri(name: String, size: Long): Uri = uri(name) { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }
    fun uri(name: String, write: (File) -> Unit): Uri {
        // A null suffix gives the file a .tmp ending, and deleteOnExit removes it when the JVM
        // exits. write runs before the Uri is registered, so the first read already sees the
        // content.
        val file = File.createTempFile("pick", null).apply { deleteOnExit(); write(this) }
        // The last path segment is the name, and the cursor below reports the same name, so the
        // app gets one name whether it parses the Uri or queries it.
        val uri = Uri.parse("content://kade.test.files/$name")
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
        // A supplier rather than a single stream, so each openInputStream reads the file again
        // from its start.
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        // Every query on this Uri gets this cursor: moveToFirst always succeeds and every column
        // reads as name, so a display-name lookup gets the name whatever column index it asks for.
        // close does nothing, so closing it has no effect.
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = name
            override fun close() {}
        })
        return uri
    }
}

/** The microphone: a recording "says" [SAID] (the stand-in's speech to text reads the audio bytes as text). */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * super.stop runs first so the shadow finishes its own stop, then the output file is
     * overwritten: SAID is 17 characters, so the file holds 1017 bytes, and trimming it gives back
     * exactly SAID.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeText(SAID + " ".repeat(1000)) }
    companion object { const val SAID = "buy milk and eggs" }
}

/** The speaker: remembers the playback speeds that it was given. */
@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    /**
     * Each call returns new default params, so the only speed recorded is the one the app sets
     * before passing them back.
     */
    @Implementation protected fun getPlaybackParams() = PlaybackParams()
    /**
     * Records the speed instead of applying it, in call order.
     */
    @Implementation protected fun setPlaybackParams(params: PlaybackParams) { speeds += params.speed }
    /**
     * One list shared by every Speaker, so speeds from any MediaPlayer the app creates end up
     * together. The copy-on-write list lets appends and test reads happen at the same time.
     */
    companion object { val speeds = CopyOnWriteArrayList<Float>() }
}

@Config(shadows = [Microphone::class, Speaker::class, Sheets::class])
class ChatTest : AppTest(signedIn = true) {
    /**
     * Polls for up to 120 000 ms until some node in the merged tree matches. waitUntil fails the
     * test with a timeout if none appears.
     */
    private fun wait(matcher: SemanticsMatcher) = rule.waitUntil(120_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Idles Compose before each check, so recomposition and posted work have run before condition
     * reads shared state.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(120_000) { rule.waitForIdle(); condition() }
    private fun see(text: String, substring: Boolean = false) = wait(hasText(text, substring))
    /**
     * The reverse of see: waits until no node shows exactly this text.
     */
    private fun gone(text: String) = rule.waitUntil(120_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Adding click action and enabled means a disabled button is waited on until it turns enabled,
     * rather than tapped. onFirst picks the first node when several fit.
     */
    private fun tap(matcher: SemanticsMatcher) = (matcher and hasClickAction() and isEnabled()).let {
        wait(it)
        rule.onAllNodes(it).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * onNode requires exactly one node with a set-text action, so this fails if the screen shows
     * no editable field or more than one.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    private fun send() = tap(hasContentDescription("Send message"))
    private fun draftIs(text: String) = wait(hasSetTextAction() and hasText(text))
    /**
     * Parses the JSON body of each recorded chat turn. clone reads a copy of the okio buffer, so
     * the recorded body can be read again on a later call.
     */
    private fun turns() = StandIns.received.filter { it.path == "/api/agents/chat/agents" }.map { JSONObject(it.body.clone().readUtf8()) }
    /**
     * Must start from an open chat, since the back control there is the way to the list.
     */
    private fun open(title: String) {
        tap(hasContentDescription("Back to conversations"))
        wait(hasText(title))
        tap(title)
    }

    @Test
    fun openAConversation() {
        // A saved conversation shows its reply, the speaker's name and a time stamp. The regex
        // accepts text such as Monday 3:07 PM: a word ending in day, a one- or two-digit hour, two
        // minute digits and AM or PM.
        open("Tell me something funny about cats.")
        see("Harley here. You said “Tell me something funny about cats.”, 6 words. Longest word: something.")
        see("Harley")
        wait(SemanticsMatcher("a time stamp") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }
                .any { it.text.matches(Regex("\\w+day \\d{1,2}:\\d\\d [AP]M")) }
        })
        // The true argument searches the unmerged tree, so no child node anywhere may contain
        // Counting.
        assertTrue(rule.onAllNodes(hasText("Counting", substring = true), true).fetchSemanticsNodes().isEmpty())
        // Scrolling the list to index 0 brings the first message into view, so its You label is
        // composed and can be found.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        see("You")
    }

    @Test
    fun sendAMessageAndGetTheReply() {
        // A 4000 ms reply delay keeps the reply pending long enough for the in-progress notice to
        // be seen before the reply arrives.
        StandIns.replyDelayMs = 4000
        see("Say hello to Della")
        type("What is on for Monday?")
        send()
        see("What is on for Monday?")
        see("Della is replying. You can keep writing while you wait.")
        see("Della here. You asked “What is on for Monday?”, 5 words. Longest word: Monday.")
        see("Reply ready.")
        // Once the reply arrives, a speech request is also sent, and the test waits for it among
        // the recorded requests.
        until { StandIns.received.any { it.path == "/api/files/speech/tts/manual" } }
    }

    @Test
    fun stopAReply() {
        // A 60 000 ms delay keeps the reply in progress, so the Stop control is still there to
        // tap. After stopping, the partial reply stays in the conversation.
        StandIns.replyDelayMs = 60_000
        see("Say hello to Della")
        type("Tell me a very long story")
        send()
        tap(hasContentDescription("Stop the reply"))
        see("Reply stopped. The saved text is in the conversation.")
        see("Della here. You said “Tell me", substring = true)
    }

    @Test
    fun dictationAddsToTheDraft() {
        // Microphone permission is granted first so the tap starts recording without asking.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        tap(hasContentDescription("Speak your message", substring = true))
        tap(hasContentDescription("Stop recording"))
        // Microphone.stop wrote SAID into the recording, so the transcript in the draft contains
        // it. Substring matching allows other draft text around it.
        wait(hasSetTextAction() and hasText(Microphone.SAID, substring = true))
        see("Added to your message. Review it in the Message field.")
        // Dictation only fills the draft, so no chat turn may have been sent.
        assertTrue(turns().isEmpty())
    }

    @Test
    fun repliesReadAloudWithPauseResumeAndTheSavedSpeed() {
        // Every media source reports a 60 000 ms duration with no preparation delay, so playback
        // lasts one minute of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The saved speed of 1.5 is what every playback call must use.
        KadeClient.prefs.edit().putFloat("playbackSpeed", 1.5f).commit()
        open("Tell me something funny about cats.")
        tap("Play")
        tap("Pause")
        tap("Resume")
        until { Speaker.speeds.isNotEmpty() }
        // Takes the most recent speech request and checks the voice field in its JSON body.
        val tts = StandIns.received.last { it.path == "/api/files/speech/tts/manual" }.body.clone().readUtf8()
        assertEquals("deep", JSONObject(tts).getString("voice"))
        assertTrue(Speaker.speeds.all { it == 1.5f })
        // Advancing the main looper by a full minute plays the 60 000 ms clip to the end, after
        // which the Pause control is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        gone("Pause")
    }

    @Test
    fun animatedCompanionsShowTheirFaceSheets() {
        see("Say hello to Della")
        // The sheets are decoded through BitmapFactory.decodeResource, which Sheets records by
        // resource id.
        until { R.drawable.character_della_faces in Sheets.decoded }
        assertTrue(R.drawable.character_della_mouths in Sheets.decoded && R.drawable.character_della_nuance in Sheets.decoded)
    }
}
