/*
 * Tests the chat view model and its helpers against an in-memory ChatGateway, with the main looper
 * idled by hand to let coroutines finish. It covers sending, stopping and recovering turns, drafts
 * kept per user and per conversation, text cleanup for speech, time stamps, speech chunks,
 * attachment staging, voice playback failures and the avatar check. Server's gate holds await
 * open, so a test can inspect the state while a reply is still pending.
 */
package com.lorverix.kadeai.chat

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.ChatMessage
import com.lorverix.kadeai.ui.ChatAttachments
import com.lorverix.kadeai.ui.ChatGateway
import com.lorverix.kadeai.ui.ChatViewModel
import com.lorverix.kadeai.ui.LocalChatDraftStore
import com.lorverix.kadeai.ui.ReadableText
import com.lorverix.kadeai.ui.stampFor
import com.lorverix.kadeai.voice.CharacterMotion
import com.lorverix.kadeai.voice.SpeechChunks
import com.lorverix.kadeai.voice.VoicePlayer
import java.io.IOException
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every LocalChatDraftStore here shares this preferences file; the user id passed to each
     * store keeps their drafts apart.
     */
    private val prefs = context.getSharedPreferences("drafts", Context.MODE_PRIVATE)

    /** An in-memory server: each turn stores the message and, when [replies], an answer to it. */
    private class Server : ChatGateway {
        val log = mutableListOf<ChatMessage>()
        // One entry per started turn with its parent id, so the list size counts the turns that
        // reached the server.
        val parents = mutableListOf<String?>()
        val aborted = mutableListOf<String>()
        var replies = true
        // Thrown once before anything is recorded, so a failed start leaves no message and no
        // parent.
        var failStart: Exception? = null
        var failAwait: Exception? = null
        var gate: CompletableDeferred<Unit>? = null
        // The message is stored under the client's messageId; the stream ids count up as s1, s2,
        // and the conversation is always c1.
        override suspend fun start(text: String, conversationId: String?, parentId: String?, agentId: String?, messageId: String): Api.StartedTurn {
            failStart?.let { failStart = null; throw it }
            parents += parentId
            log += ChatMessage(messageId, true, "You", text, null, "")
            if (replies) answer(messageId)
            return Api.StartedTurn("s${parents.size}", "c1")
        }
        // The reply's id is "r" plus the message id, and it points back to that message as its
        // parent.
        fun answer(id: String) { log += ChatMessage("r$id", false, "Della", "Answer", null, "", parentMessageId = id) }
        override suspend fun messages(id: String) = log.toList()
        // Suspends on the gate when one is set, then may throw failAwait once.
        override suspend fun await(streamId: String) { gate?.await(); failAwait?.let { failAwait = null; throw it } }
        override suspend fun abort(streamId: String) { aborted += streamId }
    }

    /**
     * Runs the tasks queued on the main looper, where the view model's coroutines resume.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun model(server: Server, store: LocalChatDraftStore = LocalChatDraftStore(prefs, "u1")) =
        ChatViewModel(SavedStateHandle(), null, "agent_d", "Della", server, store)

    @Test
    fun sendShowsTheMessageAtOnceThenSpeaksOnlyItsOwnReply() {
        val server = Server().apply { gate = CompletableDeferred() }
        val store = LocalChatDraftStore(prefs, "u1")
        val vm = model(server, store)
        vm.editDraft(" Hi there ")
        vm.send()
        // The text is trimmed and shown at once as pending, before the server answers.
        assertEquals("Hi there", vm.messages.last().text)
        assertTrue(vm.messages.last().pending)
        assertEquals("", vm.draft)
        assertEquals("Della is replying. You can keep writing while you wait.", vm.status)
        vm.editDraft("next"); vm.send()
        // A second send while a reply is pending is not started.
        assertEquals(1, server.parents.size)
        server.gate!!.complete(Unit); idle()
        assertEquals("Reply ready.", vm.status)
        // Only the reply to this turn's message is offered for speech.
        assertEquals("r" + server.log[0].messageId, vm.replyToSpeak?.messageId)
        assertNull(vm.streamId)
        // The draft moved from the new chat's key to the conversation's.
        assertNull(store.load("new:agent_d"))
        assertEquals("next", store.load("chat:c1")?.get("draft"))
        // Another user, or an empty user id, sees none of u1's drafts.
        assertNull(LocalChatDraftStore(prefs, "u2").load("chat:c1"))
        assertNull(LocalChatDraftStore(prefs, "").load("new:agent_d"))
        // The next turn names the last reply as its parent; an answer to another message is not spoken.
        server.replies = false
        server.gate = CompletableDeferred()
        vm.consumeSpeech(); vm.send()
        server.answer("elsewhere")
        server.gate!!.complete(Unit); idle()
        // log[1] is the first reply, so the second turn names it as its parent.
        assertEquals(server.log[1].messageId, server.parents[1])
        assertNull(vm.replyToSpeak)
        assertEquals("No completed reply yet. Check the reply before sending again.", vm.status)
        // With no matching reply the stream id is kept, so the reply can still be checked.
        assertEquals("s2", vm.streamId)
    }

    @Test
    fun stopAndCheckReplyNeverSendAgain() {
        val server = Server().apply { gate = CompletableDeferred(); replies = false }
        val vm = model(server)
        vm.editDraft("Long story"); vm.send()
        vm.stop(); idle()
        // Stopping aborts the open stream and clears it without resending anything.
        assertEquals(listOf("s1"), server.aborted)
        assertEquals("Reply stopped. The saved text is in the conversation.", vm.status)
        assertNull(vm.streamId)
        assertTrue(!vm.sending)
        server.gate = null
        server.failAwait = ApiException("The connection dropped.")
        vm.editDraft("Again"); vm.send(); idle()
        assertEquals("The connection dropped.", vm.status)
        // A failed await keeps the stream id, so refresh can find the reply later.
        assertEquals("s2", vm.streamId)
        server.answer(server.log.last().messageId)
        vm.refresh(); idle()
        assertEquals("Reply ready.", vm.status)
        // The refresh found the answer with no new start: still two turns.
        assertEquals(2, server.parents.size)
        assertNull(vm.streamId)
    }

    @Test
    fun aSendThatFailsBeforeConfirmationComesBackToTheDraft() {
        val server = Server().apply { failStart = IOException("reset") }
        val store = LocalChatDraftStore(prefs, "u1")
        val vm = model(server, store)
        vm.editDraft("Hello"); vm.send(); idle()
        // A failed start puts the text back in the draft and shows no message.
        assertEquals("Hello", vm.draft)
        assertTrue(vm.messages.isEmpty())
        assertEquals("Couldn't confirm the send. Your message is kept. Check Chats before sending again.", vm.status)
        vm.editDraft("Other")
        vm.recoverMessage(); vm.recoverMessage()
        // The second recoverMessage adds nothing, and the kept text goes after the current draft
        // with a blank line.
        assertEquals("Other\n\nHello", vm.draft)
        // Reopened after a lost response: the text is offered back, nothing is sent.
        vm.editDraft("")
        // A new model on the same store offers the kept text again and sends nothing.
        val reopened = model(server, store); idle()
        assertEquals("Hello", reopened.draft)
        assertTrue(reopened.status.startsWith("The connection ended before we could confirm the send."))
        assertTrue(server.parents.isEmpty())
        server.failStart = ApiException("The server paused this connection (429).", 429)
        reopened.send(); idle()
        // A server message is shown as it stands.
        assertEquals("The server paused this connection (429).", reopened.status)
    }

    @Test
    fun readableTextDropsTagsAndMarkdown() {
        // A double-bracketed name becomes a "Name:" lead, the %%% tone tag is dropped, and runs of
        // spaces collapse.
        assertEquals("Kitchen: Hello there", ReadableText.of("[[Kitchen]] %%%warm%%%Hello   there"))
        // Headings, list dashes, emphasis and link targets are removed, while asterisks between
        // numbers stay.
        assertEquals("Title\nbold and italic, see link\n2*3*4", ReadableText.of("## Title\n- **bold** and *italic*, see [link](https://x.example)\n2*3*4"))
        assertEquals("eggs\nmilk", ReadableText.of("- eggs\n\u2022 milk"))
        // Everything after "Done." in this input is removed.
        assertEquals("Done.", ReadableText.of("Done.\uE200turn3search1 <|end|> [sound:ding] [DEEP THINK 1234567890]"))
    }

    @Test
    fun stampsReadByCalendarDay() {
        val zone = ZoneId.systemDefault()
        // Now is one minute past midnight, so the day labels depend on calendar days, not on
        // 24-hour spans.
        val now = ZonedDateTime.of(2025, 5, 21, 0, 1, 0, 0, zone)
        fun at(d: Int, h: Int, m: Int, y: Int = 2025) = stampFor(ZonedDateTime.of(y, 5, d, h, m, 0, 0, zone).toInstant().toString(), now)
        assertEquals("Today 12:00 AM", at(21, 0, 0))
        // One minute before midnight on the previous day already reads as Yesterday.
        assertEquals("Yesterday 11:59 PM", at(20, 23, 59))
        assertEquals("Sunday 2:45 PM", at(18, 14, 45))
        assertEquals("May 14, 9:05 AM", at(14, 9, 5))
        // A stamp from another year includes the year.
        assertEquals("May 18, 2024, 2:45 PM", at(18, 14, 45, 2024))
        // Text that does not parse as an instant gives an empty stamp.
        assertEquals("", stampFor("2025-05-21 10:00", now))
    }

    @Test
    fun speechChunksKeepTagsWholeAndCarryTheTone() {
        // About 300 characters, enough that two copies go into separate chunks.
        val long = "Word ".repeat(60).trim() + "."
        val chunks = SpeechChunks.split("%%%cheerful%%% $long $long\n\n%%%sighs%%%\n\nLast one.\n\n...\n\nAfter.")
        val tone = "%%%cheerful%%% "
        // Each chunk of the cheerful paragraph carries its tone tag, the lone sighs tag stays
        // whole, the tone is carried to "Last one.", and the "..." paragraph yields no chunk.
        assertEquals(listOf(tone + long, tone + long, "%%%sighs%%%", tone + "Last one.", "After."), chunks)
    }

    @Test
    fun attachmentsUpToTheCapAreStaged() = runBlocking {
        // A file of exactly MAX_BYTES is accepted and copied in full.
        val staged = ChatAttachments.stage(context, TestFiles.uri("notes.txt", ChatAttachments.MAX_BYTES))
        assertEquals("notes.txt" to "text/plain", staged.name to staged.mimeType)
        assertEquals(ChatAttachments.MAX_BYTES, staged.file.length())
        // Extensions are matched without regard to case; with no extension the result is
        // octet-stream.
        assertEquals("image/heic", ChatAttachments.guessMime("Photo.HEIC"))
        assertEquals("application/octet-stream", ChatAttachments.guessMime("attachment"))
    }

    @Test
    fun voicePlayerSkipsALostChunkStopsOnAClientErrorAndWaitsWhilePaused() {
        val asked = mutableListOf<Triple<String, String?, Double?>>()
        val played = mutableListOf<String>()
        var hold: CompletableDeferred<Unit>? = null
        val player = VoicePlayer(
            context,
            resolveVoice = { "v-$it" to 1.1 },
            synthesize = { text, voice, speed ->
                asked += Triple(text, voice, speed)
                when {
                    "lost" in text -> throw IOException("timeout")
                    "refused" in text -> throw ApiException("Bad voice", 400)
                    else -> text.toByteArray()
                }
            },
            playOverride = { played += String(it); hold?.await() },
        )
        player.speak("One.\n\nThis is lost.\n\nThree.", "a1", "m1"); idle()
        assertEquals(listOf("One.", "Three."), played)
        // An IOException is tried twice, then that chunk is skipped and playback goes on.
        assertEquals(2, asked.count { "lost" in it.first })
        assertEquals(Triple("One.", "v-a1", 1.1), asked[0])
        assertTrue(player.error.value!!.startsWith("One part of the voice reply couldn't play."))
        // After finishing, the player is idle with no current key, though the skipped chunk's
        // error stays.
        assertEquals("idle" to null, player.state.value to player.nowPlayingKey.value)

        played.clear(); asked.clear()
        player.speak("One.\n\nThis is refused.\n\nThree.", "a1", "m2"); idle()
        assertEquals(listOf("One."), played)
        // A 400 is not retried and stops the rest of the reply.
        assertEquals(1, asked.count { "refused" in it.first })
        assertTrue(player.error.value!!.startsWith("Voice playback stopped before finishing."))

        played.clear()
        hold = CompletableDeferred()
        player.speak("One.\n\nTwo.", null, "m3"); idle()
        // Pausing while a chunk plays lets that chunk finish, then holds the next one until
        // resume.
        player.pause()
        hold.complete(Unit); idle()
        assertEquals(listOf("One."), played)
        assertEquals("paused", player.state.value)
        player.resume(); idle()
        assertEquals(listOf("One.", "Two."), played)
        assertEquals("idle", player.state.value)
    }

    @Test
    fun theFaceRigNeedsTheCompanionsPreparedAvatarFile() {
        // Della counts as prepared only with her avatar file in the path; a query string after it
        // is allowed.
        assertTrue(CharacterMotion.prepared(CharacterMotion.DELLA_ID, "avatars/${CharacterMotion.DELLA_FILE}?manual=true"))
        assertTrue(!CharacterMotion.prepared(CharacterMotion.DELLA_ID, "image/png"))
        // Della's file does not prepare another companion.
        assertTrue(!CharacterMotion.prepared(CharacterMotion.KIANA_ID, CharacterMotion.DELLA_FILE))
    }
}
