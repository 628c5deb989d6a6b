package com.lorverix.kadeai.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.ChatAttachment
import com.lorverix.kadeai.net.ChatMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(
    private val saved: SavedStateHandle,
    initialConversationId: String?,
    private val agentId: String?,
    private val title: String,
    private val gateway: ChatGateway = PlatformChat,
    // Optional draft persistence; null keeps the state in memory only.
    private val drafts: ChatDraftStore? = null
) : ViewModel() {
    // Draft store key: the conversation's route, or the agent's for a new chat.
    private var saveKey = initialConversationId?.let { "chat:$it" }
        ?: "new:${agentId.orEmpty()}"
    private val draftKeys = listOf(
        "draft", "conversationId", "streamId",
        "submittedText", "requestId"
    )

    init {
        // Restore the stored recovery keys before the saved state is read below.
        drafts?.load(saveKey)?.let { map -> draftKeys.forEach { key -> saved[key] = map[key] } }
    }
    private var activeJob: Job? = null
    // Separate from activeJob so an attach can be cancelled on its own.
    private var attachJob: Job? = null

    /**
     * A restored id takes precedence over the one passed in, so a chat created before recreation
     * is reopened rather than started anew.
     */
    var conversationId by mutableStateOf(saved.get<String>("conversationId") ?: initialConversationId)
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var draft by mutableStateOf(saved.get<String>("draft").orEmpty())
        private set
    var status by mutableStateOf("")
        private set
    var sending by mutableStateOf(false)
        private set
    var opening by mutableStateOf(false)
        private set
    var streamId: String? by mutableStateOf(saved.get<String>("streamId"))
        private set

    // The assistant turn that has just completed, if any, for the screen to
    // speak. A nullable value avoids treating a random message ID as the
    // absence of a reply.
    var replyToSpeak: ChatMessage? by mutableStateOf(null)
        private set

    // Non-null from a send until the server confirms stream creation. A lost
    // response may have stored and started the turn, so it is kept visible
    // for duplicate-safe recovery rather than removed.
    var unconfirmedText: String? by mutableStateOf(saved.get<String>("submittedText"))
        private set

    // The uploaded file waiting for the next send. Only one file can go with
    // a send, so a second upload is never started while one is in flight.
    var attachment: ChatAttachment? by mutableStateOf(null)
        private set
    var attaching by mutableStateOf(false)
        private set

    /**
     * Kotlin runs initializers in declaration order, so this runs after the restore above and
     * after every state property exists, which refresh reads.
     */
    init {
        refresh()
    }

    // A failed upload surfaces its error message and never leaves the
    // composer stuck. The conversation id and agent id go with the upload.
    fun attach(name: String, upload: suspend (String?, String?) -> ChatAttachment) {
        if (attaching || attachment != null || sending) return
        attaching = true
        status = "Attaching $name."
        attachJob = viewModelScope.launch {
            try {
                attachment = upload(conversationId, agentId)
                status = "Attached: $name. It goes out with your next message."
            } catch (error: CancellationException) {
                status = "Attachment cancelled."
                throw error
            } catch (error: Exception) {
                status = error.message ?: "The file didn't attach. Try again."
            } finally {
                attaching = false
            }
        }
    }

    /**
     * The reference is cleared even when there was no job to cancel.
     */
    fun cancelAttaching() = attachJob?.cancel().let { attachJob = null }

    fun removeAttachment() {
        val name = attachment?.displayName ?: return
        attachment = null
        status = "Removed $name. Nothing is attached."
    }

    // Save the recovery keys under the conversation's key once it has one,
    // otherwise under the route's key, passing the previously used key along.
    private fun persist() {
        // Once the server assigns a conversation, drafts move from the route key to the
        // conversation key. The old key is handed over with the save.
        val serverId = conversationId?.let { "chat:$it" }
        val preferredKey = serverId ?: saveKey
        drafts?.save(
            preferredKey,
            draftKeys.mapNotNull { key -> saved.get<String>(key)?.let { key to it } }.toMap(),
            saveKey
        )
        saveKey = preferredKey
    }

    fun editDraft(value: String) { draft = value; saved["draft"] = value; persist() }
    fun announce(value: String) { status = value }

    fun consumeSpeech() { replyToSpeak = null }

    // Put the unacknowledged text back in the editable composer once, unless
    // the draft already holds it. Conversation refresh never calls this
    // implicitly; recovery must be explicit so a started turn is not duplicated.
    fun recoverMessage() {
        val submitted = unconfirmedText ?: return
        // Skips the restore if the draft already equals the text or ends with it after a blank
        // line, so repeated recovery never appends the text twice.
        if (draft != submitted && !draft.endsWith("\n\n" + submitted)) {
            editDraft(if (draft.isBlank()) submitted else draft + "\n\n" + submitted)
        }
        announce("Message restored to your draft. Check Chats before sending it again.")
    }

    private fun setStream(value: String?) {
        streamId = value
        saved["streamId"] = value
        persist()
    }

    private suspend fun reload() {
        val id = conversationId ?: return
        messages = gateway.messages(id)
    }

    // A recovered client has no memory of which future message answers a live
    // stream. Only the recorded stream's own user/assistant pair may be spoken.
    private fun completedReply(): ChatMessage? {
        val requestId = saved.get<String>("requestId") ?: return null
        val requestIndex = messages.indexOfFirst { it.messageId == requestId && it.isUser }
        // The last finished, error-free assistant message wins. It must answer the recorded
        // request, either by naming it as its parent or, with no parent, by coming after the
        // request's own user message. A request message that isn't found (index -1) rules out that
        // second case.
        return messages.withIndex().lastOrNull { (index, message) ->
            !message.isUser && !message.unfinished && !message.error &&
                (message.parentMessageId == requestId ||
                    (message.parentMessageId == null && requestIndex >= 0 && index > requestIndex))
        }?.value
    }

    // The newest assistant message's sender, or the title when there is none.
    fun replier(): String = messages
        .lastOrNull { !it.isUser && !it.pending && it.sender.isNotBlank() }
        ?.sender ?: title

    // Load the conversation. When a send lost its response before stream
    // creation was confirmed, reopening the session discloses that
    // unacknowledged text without automatically duplicating the request.
    fun refresh() {
        // Nothing to load when there is no conversation, no claimed stream and no unconfirmed
        // send. A running send or refresh also blocks a second job.
        if (sending || (conversationId == null && streamId == null &&
                saved.get<String>("submittedText") == null)
        ) return
        activeJob = viewModelScope.launch {
            sending = true
            // The opening flag is set only for a plain load, not while checking a claimed stream.
            opening = streamId == null
            try {
                status = if (streamId != null) {
                    "Checking the reply. Your message will not be sent again."
                } else {
                    "Loading conversation."
                }
                // Wait for the claimed stream to finish before the messages are read.
                val claimedStream = streamId
                // Awaiting first means the reload sees the finished reply rather than a partial
                // one.
                claimedStream?.let { gateway.await(it) }
                reload()
                if (claimedStream != null) {
                    val reply = completedReply()
                    if (reply != null) {
                        // The stream is released only once its reply is found. Otherwise the claim
                        // stays so the check can be repeated without sending again.
                        setStream(null)
                        replyToSpeak = reply
                        status = "Reply ready."
                    } else {
                        status = "No completed reply yet. Your message is saved. Check again in a moment."
                    }
                } else {
                    status = "Conversation up to date."
                }
                val submitted = saved.get<String>("submittedText")
                // Submitted text with no stream means the send's response never arrived. A
                // non-blank draft is left alone so the user's edits are not overwritten.
                if (submitted != null && streamId == null) {
                    if (draft.isBlank()) editDraft(submitted)
                    status = "The connection ended before we could confirm the send. Your message is kept here. Check Chats before sending it again."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status = error.message ?: "Couldn't check the conversation. Your draft is safe."
            } finally {
                sending = false
                opening = false
            }
        }
    }

    fun send() {
        val text = draft.trim()
        val attachments = listOfNotNull(attachment)
        // Blocks a send with nothing to send, and any send while another send, an upload or an
        // unreleased stream is active.
        if ((text.isEmpty() && attachments.isEmpty()) || sending || attaching || streamId != null) return
        val requestId = UUID.randomUUID().toString()
        // Taken before the optimistic message is appended below, so the new turn never names
        // itself as its parent.
        val parentId = messages.lastOrNull { !it.pending }?.messageId
        // Persist the acknowledgement-unknown boundary before the request is
        // launched. It is cleared only after a response creates a stream.
        saved["requestId"] = requestId
        saved["submittedText"] = text
        unconfirmedText = text
        editDraft("")
        // Show what was sent, naming the attached file.
        val shown = if (attachments.isEmpty()) {
            text
        } else {
            // For example, text "hi" with file "a.pdf" shows "hi\nAttached: a.pdf". Empty text
            // shows only the attachment line.
            listOf(text, "Attached: ${attachments.first().displayName}")
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        }
        messages = messages +
            ChatMessage(requestId, true, "You", shown, null, "", true)
        sending = true
        status = "Sending."
        activeJob = viewModelScope.launch {
            try {
                val created = if (attachments.isEmpty()) {
                    gateway.start(text, conversationId, parentId, agentId, requestId)
                } else {
                    gateway.start(text, conversationId, parentId, agentId, requestId, attachments)
                }
                // Once the turn is accepted, the attachment is not sent again.
                if (attachments.isNotEmpty()) attachment = null
                conversationId = created.conversationId
                saved["conversationId"] = conversationId
                // A stream id means the request was accepted, so the
                // unconfirmed marker is cleared.
                saved.remove<String>("submittedText")
                unconfirmedText = null
                setStream(created.streamId)
                status = "${replier()} is replying. You can keep writing while you wait."
                gateway.await(created.streamId)
                reload()
                replyToSpeak = completedReply()
                if (replyToSpeak != null) setStream(null)
                status = if (replyToSpeak != null) {
                    "Reply ready."
                } else {
                    "No completed reply yet. Check the reply before sending again."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A null stream id separates a failure before the server confirmed the turn from a
                // dropped connection while the reply runs.
                if (streamId == null) {
                    // No stream id was confirmed, but the turn may still have
                    // been stored. A second automatic send would risk
                    // duplicating it, so the text goes back to the draft.
                    if (draft.isBlank()) editDraft(text)
                    messages = messages.filterNot { it.messageId == requestId && it.pending }
                    status = "Couldn't confirm the send. Your message is kept. Check Chats before sending again."
                } else {
                    // The reply may still finish; offer a duplicate-safe check
                    // instead of a blind retry through Send.
                    status = error.message ?: "The connection dropped. The reply may still be running. Use Check reply; it will not send again."
                }
                // For these codes, the server's message replaces the generic status when it has
                // one.
                if (error is ApiException && (error.code == 401 || error.code == 403 || error.code == 429)) status = error.message ?: status
            } finally {
                sending = false
            }
        }
    }

    fun stop() {
        val activeStream = streamId ?: return
        viewModelScope.launch {
            try {
                gateway.abort(activeStream)
                // The send job is cancelled after the abort. Its catch rethrows the cancellation
                // and its finally still clears sending.
                activeJob?.cancel()
                setStream(null)
                sending = false
                reload()
                status = "Reply stopped. The saved text is in the conversation."
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                status = error.message ?: "Couldn't stop the reply. It may still be running."
            }
        }
    }
}
