package com.lorverix.kadeai.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.voice.CharacterActivity
import com.lorverix.kadeai.voice.CharacterPresentation
import com.lorverix.kadeai.voice.Recorder
import com.lorverix.kadeai.voice.VoicePlayer
import kotlinx.coroutines.launch
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import com.lorverix.kadeai.net.ChatMessage
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.semantics.heading
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * One conversation. [characterId] and, for an agent chat, [agentId] identify
 * what to talk to; [title] is the name shown in the bar and the opening message;
 * [sessionKey], together with the signed-in user, keys the conversation's view
 * model. [onBack] returns to the conversation list. The [player] is passed in
 * and shared with the caller.
 */
@Composable
fun ChatScreen(
    modifier: Modifier = Modifier,
    characterId: String?,
    agentId: String?,
    title: String,
    player: VoicePlayer,
    onBack: () -> Unit,
    sessionKey: String,
    /**
     * Starts a call on this conversation, in the voice of the last reply from
     * [agentId] (or [title]). Null leaves the Call button out.
     */
    onCall: ((conversationId: String?, agentId: String?, voice: String) -> Unit)? = null,
    /** Loads the character's portrait, shown above the conversation. */
    portraitLoader: suspend (String) -> Pair<String, ByteArray> = { Api.characterPortrait(it) },
) {
    val context = LocalContext.current
    // The store is keyed by user id, so one person's drafts never show up
    // for another.
    val userId = KadeClient.prefs.getString("userId", "") ?: ""
    // The store is rebuilt only when the user id changes.
    val store = remember(userId) {
        LocalChatDraftStore(context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE), userId)
    }
    // The key joins the signed-in user and the session, so each pair gets its own model. The
    // initializer runs only when no model exists yet for that key. Later changes to characterId,
    // agentId or title do not reach a model that already exists.
    val model: ChatViewModel = viewModel(
        key = "${KadeClient.prefs.getString("userId", "")}::$sessionKey",
        factory = viewModelFactory {
            initializer {
                // The conversation id that Root passes as characterId opens that conversation.
                createChatViewModel(characterId, agentId, title, store, this)
            }
        },
    )
    val messages = model.messages
    val draft = model.draft
    val status = model.status
    player.error.collectAsState()
    val sending = model.sending
    val streamId = model.streamId

    val recording = remember { mutableStateOf(false) }
    val transcribing = remember { mutableStateOf(false) }
    // The preference is read once when this state is first created. The toggle below writes it
    // back on every change.
    var speakReplies by remember {
        mutableStateOf(KadeClient.prefs.getBoolean("speakReplies", true))
    }
    val playbackState = player.state.collectAsState()
    val playback by playbackState
    val nowPlayingState = player.nowPlayingKey.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val recorder = remember { Recorder(context) }

    // Playback speed is a saved preference.
    LaunchedEffect(player) {
        // This runs again for each new player. With no saved preference, the speed is 1.0.
        player.speed = KadeClient.prefs.getFloat("playbackSpeed", 1.0f)
    }

    // Who is talking, as well as whether anything is.
    val nowPlayingAgent by player.nowPlayingAgentId.collectAsState()

    // The photo picker shows images only, so any other file goes through the
    // document picker, which lists every type.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        // Both contracts hand back null when the picker is cancelled. Either result goes through
        // the same attach path.
        attachFrom(model, scope, context, it)
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        attachFrom(model, scope, context, it)
    }
    var attachMenu by remember { mutableStateOf(false) }

    // Releases the recorder when the screen leaves.
    DisposableEffect(recorder) {
        // The recorder is remembered for the screen's lifetime, so releasing it here frees the
        // microphone exactly once.
        onDispose { recorder.cancel() }
    }

    var firstLoad by rememberSaveable { mutableStateOf(true) }
    // Whether to keep following new messages as they arrive. True at the
    // foot of the conversation; set false the moment someone scrolls away,
    // so reading back isn't yanked down mid-sentence -- but not for good:
    // once they've scrolled themselves back to the foot, following resumes.
    var followReplies by rememberSaveable { mutableStateOf(true) }

    // Reading backwards shouldn't yank the reader down to the newest message.
    // On the first load, always land at the bottom.
    LaunchedEffect(listState) {
        // Any scroll that leaves unread items below turns following off. Reaching the foot by any
        // means turns it back on. A list shorter than the screen can never scroll forward, so it
        // always keeps following. The "Jump to latest" animation briefly turns following off while
        // it moves, then back on when it lands.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .collect { (scrolling, canScrollForward) ->
                if (scrolling && canScrollForward) followReplies = false
                else if (!canScrollForward) followReplies = true
            }
    }

    // This is keyed on the count, so it runs when messages are added or removed, not when an
    // existing message's text changes. firstLoad is cleared only after a real scroll. An empty
    // first load therefore still lands at the bottom once messages arrive.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty() && (firstLoad || followReplies)) {
            listState.scrollToItem(messages.lastIndex)
            firstLoad = false
        }
    }

    // Speak a finished reply once, if voice is on, then mark it spoken.
    val speak = model.replyToSpeak
    // This reads the model's current reply rather than the captured key. The reply is consumed
    // even with voice off, so turning voice on later never speaks a reply that has already
    // arrived.
    LaunchedEffect(speak) {
        val reply = model.replyToSpeak
        if (reply != null) {
            if (speakReplies) {
                // A reply from a named agent speaks in that agent's voice;
                // everything else keeps the voice the conversation was started with.
                player.speak(
                    reply.text,
                    reply.speakerAgentId ?: agentId,
                    reply.messageId,
                )
            }
            model.consumeSpeech()
        }
    }

    // The grant or refusal is handed on together with the recorder and the shared recording flag.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micPermissionResult(recorder, model, recording, granted)
    }

    Column(modifier = modifier.fillMaxSize()) {
        KadeTopBar(
            title = { Text(title) },
            // Says what it goes back to, not what the icon draws.
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "Back to conversations" },
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            },
            actions = {
                if (onCall != null) {
                    // Playback stops before the call starts, so the two don't overlap. For a chat
                    // without an agent, agentId is null and matches replies whose speakerAgentId
                    // is null. If nothing matches, the title is the voice.
                    TextButton(
                        onClick = {
                            player.stop()
                            val voice = messages
                                .lastOrNull { !it.isUser && it.speakerAgentId == agentId }
                                ?.sender ?: title
                            onCall(model.conversationId, agentId, voice)
                        },
                        enabled = !sending && !recording.value && !transcribing.value && !model.attaching,
                    ) { Text("Call") }
                }
                TextButton(
                    onClick = {
                        speakReplies = !speakReplies
                        KadeClient.prefs.edit().putBoolean("speakReplies", speakReplies).apply()
                        if (!speakReplies) player.stop()
                    },
                    // Announced as a switch, named for what it controls.
                    modifier = Modifier.semantics {
                        stateDescription = if (speakReplies) "On" else "Off"
                        contentDescription = "Voice, reads replies out loud"
                    },
                ) {
                    Icon(
                        if (speakReplies) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        contentDescription = null,
                    )
                }
            },
        )
        // The portrait shows whoever is speaking now; otherwise the chat's
        // agent, or else the last agent that replied.
        val portraitId = nowPlayingAgent
            ?: agentId
            ?: messages.findLast { !it.isUser && it.speakerAgentId != null }?.speakerAgentId
        // No portrait appears unless an agent id is found. characterId plays no part in choosing
        // it.
        if (portraitId != null) {
            // Smaller with the keyboard up, on short screens and at large font scales.
            val configuration = LocalConfiguration.current
            val keyboardOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // Heights are in dp. For example, a 800dp-tall screen with the keyboard down gives
            // 176, and with the keyboard up gives 84 on any screen.
            var portraitHeight = when {
                keyboardOpen -> 84
                configuration.screenHeightDp < 700 -> 132
                configuration.screenHeightDp < 860 -> 176
                else -> 208
            }
            // At 1.5x font scale or more this caps at 132: 208 or 176 becomes 132, while 132 and
            // 84 stay as they are.
            if (LocalDensity.current.fontScale >= 1.5f) portraitHeight = minOf(portraitHeight, 132)
            // The name shown under the portrait is the last sender with this agent id, falling
            // back to the title.
            val sender = messages
                .lastOrNull { !it.isUser && it.speakerAgentId == portraitId }
                ?.sender ?: title
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CharacterPortrait(
                    portraitId,
                    sender,
                    playback == "playing",
                    player,
                    true,
                    portraitHeight.dp,
                    {
                        // The player's own presentation wins. Otherwise the portrait shows
                        // thinking while a message is being sent, and idle the rest of the time.
                        player.characterPresentation()
                            ?: if (model.sending) CharacterPresentation(CharacterActivity.THINKING)
                            else CharacterPresentation.IDLE
                    },
                    portraitLoader,
                )
            }
        }
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
        ) {
            // Only the EMPTY conversation introduces itself. Once there are
            // messages the log is the content.
            if (messages.isEmpty() && !sending && model.conversationId == null) {
                // The welcome also needs no conversation id, so a fetched conversation that is
                // empty shows no welcome.
                // A tapped starter goes into the message box.
                item(key = "welcome") { FirstChatWelcome(title) { model.editDraft(it) } }
            }
            // Lazy list keys must be unique. Two messages with the same messageId would throw at
            // layout.
            val row = ChatScreenItemContent(messages, player, agentId, playbackState, nowPlayingState)
            items(messages.size, key = { messages[it].messageId }) { row(this, it) }
            if (sending) item { ThinkingIndicator(model) }
        }

        // Jumping to the newest message, and re-fetching the conversation
        // (or checking on a reply that is still being written).
        if (messages.isNotEmpty() || streamId != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(
                    onClick = {
                        followReplies = true
                        scope.launch {
                            // The bar can show with no messages while only a stream exists, so
                            // emptiness is checked again before scrolling.
                            if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
                        }
                    },
                ) { Text("Jump to latest") }
                TextButton(onClick = { model.refresh() }, enabled = !sending) {
                    // While a stream id is set, the same refresh checks on the pending reply.
                    Text(if (streamId != null) "Check reply" else "Refresh")
                }
            }
        }
        // Offers back a message that may not have gone through.
        if (model.unconfirmedText != null && !sending && draft != model.unconfirmedText) {
            // The button hides once the draft already equals the unconfirmed text, so recovering
            // doesn't offer itself again.
            TextButton({ model.recoverMessage() }) { Text("Recover message") }
        }
        if (status.isNotBlank()) {
            // No maxLines: a status or error is read in full.
            Text(
                status,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .semantics {
                        // A polite live region lets screen readers announce new status text
                        // without cutting off speech in progress.
                        liveRegion = LiveRegionMode.Polite
                    },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (model.attaching || model.attachment != null) {
                Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (model.attaching) "Attaching\u2026" else "Attached: ${model.attachment?.displayName}",
                        // Read out together with what happens to the file.
                        Modifier.weight(1f).semantics {
                            // The attaching label tells the user to wait, and the attached label
                            // says the file goes out with the next message.
                            contentDescription = if (model.attaching) "Attaching your file. Hold on."
                                else "Attached: ${model.attachment?.displayName}. It goes out with your next message."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (model.attaching) {
                        // While attaching, the only choice is to cancel.
                        TextButton(onClick = { model.cancelAttaching() }) { Text("Cancel") }
                    } else {
                        TextButton(
                            onClick = { model.removeAttachment() },
                            modifier = Modifier.semantics { contentDescription = "Remove the attachment" },
                        ) { Text("X") }
                    }
                }
            }
            OutlinedTextField(
                value = draft,
                onValueChange = { model.editDraft(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Message") },
                maxLines = 4,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Only one attachment at a time: the menu stays locked until the current one
                    // is removed.
                    val attachLocked = sending || model.attaching || model.attachment != null
                    IconButton(
                        onClick = { attachMenu = true },
                        enabled = !attachLocked,
                        modifier = Modifier.size(56.dp).semantics {
                            // The description changes so a screen reader explains why the button
                            // is disabled once a file is attached.
                            contentDescription = if (model.attachment == null) "Attach a photo or file"
                                else "Attachment added. Remove it to attach something else."
                        },
                    ) {
                        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
                    }
                    DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("Photo") },
                            onClick = {
                                attachMenu = false
                                photoPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("File") },
                            onClick = {
                                attachMenu = false
                                // Any file type.
                                filePicker.launch(arrayOf("*/*"))
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Paste") },
                            onClick = { attachMenu = false; pasteAttachment(context, model, scope) },
                        )
                    }
                }
                // The microphone dictates: the words are typed into the box for
                // you to check. Nothing is sent by talking.
                IconButton(
                    onClick = { toggleMic(model, recorder, scope, context, micPermission, transcribing, recording) },
                    enabled = !transcribing.value,
                    modifier = Modifier.size(56.dp).semantics {
                        // The button stays enabled while recording so it can stop the recording.
                        // It is disabled only during transcription.
                        contentDescription = when {
                            recording.value -> "Stop recording"
                            transcribing.value -> "Transcribing, please wait"
                            else -> "Speak your message. Your words are typed into the message box for you to check, never sent on their own."
                        }
                    },
                ) {
                    Icon(
                        if (recording.value) Icons.Filled.Stop else Icons.Filled.Mic,
                        contentDescription = null,
                        tint = if (recording.value) MaterialTheme.colorScheme.error else LocalContentColor.current,
                    )
                }
                // While a reply streams, Stop replaces Send, so nothing new can go out until the
                // stream ends.
                if (streamId != null) {
                    IconButton(
                        onClick = { model.stop() },
                        modifier = Modifier.size(56.dp).semantics { contentDescription = "Stop the reply" },
                    ) {
                        Icon(imageVector = Icons.Filled.Stop, contentDescription = null)
                    }
                } else {
                    val sendDisabled = sending || model.attaching || recording.value || transcribing.value
                    IconButton(
                        onClick = {
                            followReplies = true
                            model.send()
                        },
                        enabled = (draft.isNotBlank() || model.attachment != null) && !sendDisabled,
                        modifier = Modifier.size(56.dp).semantics { contentDescription = "Send message" },
                    ) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                }
            }

        }
    }
}

@Composable
internal fun MessageBubble(
    message: ChatMessage,
    playable: Boolean,
    playerState: String,
    player: VoicePlayer,
    onPlay: () -> Unit,
    onPauseResume: () -> Unit,
) {
    val speaker = if (message.isUser) "You" else message.sender
    // The stamp is recomputed only when createdAt changes; an empty result hides the time line.
    val time = remember(message.createdAt) { stampFor(message.createdAt) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val container =
            if (message.isUser) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        Card(
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // Announce delivery state of the message, if any
                    when {
                        message.pending -> stateDescription = "Sending"
                        // The first matching flag wins, so a pending message is announced only as
                        // "Sending" even if unfinished or error is also set. With no flag set, no
                        // state is announced.
                        message.unfinished -> stateDescription = "Reply incomplete"
                        message.error -> stateDescription = "Reply failed"
                    }
                },
            colors = CardDefaults.cardColors(containerColor = container),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(text = speaker, style = MaterialTheme.typography.labelLarge)
                // The text is reformatted only when it changes.
                val rendered = remember(message.text) { ReadableText.of(message.text) }
                Text(text = rendered, style = MaterialTheme.typography.bodyLarge)
                if (time.isNotEmpty()) {
                    Text(text = time, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Play controls appear only on replies from others, and never on blank text.
        if (!message.isUser && message.text.isNotBlank()) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onPlay,
                    modifier = Modifier.semantics {
                        contentDescription = "Play this reply as a voice message"
                    },
                ) { Text("Play") }
                // Pause/Resume is shown only when playable, while Play stays available.
                if (playable) {
                    TextButton(
                        onClick = onPauseResume,
                        modifier = Modifier.semantics {
                            contentDescription =
                                if (playerState == "paused") "Resume voice message"
                                else "Pause voice message"
                        },
                    ) {
                        Text(if (playerState == "paused") "Resume" else "Pause")
                    }
                }
            }
        }
    }
}

/** Below the messages while a send or a check runs: who is answering, or that the chat is loading. */
@Composable
private fun ThinkingIndicator(model: ChatViewModel) {
    Text(
        if (model.opening) "Loading\u2026" else "${model.replier()} is thinking\u2026",
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * How an old message's stamp reads: "Today 2:45 PM", "Yesterday 9:10 AM",
 * "Wednesday 3:00 PM" (this week), "May 18, 2:45 PM" (this year),
 * "May 18, 2025, 2:45 PM" (older). UTC instants show in the device zone.
 */
internal fun stampFor(iso: String, now: ZonedDateTime = ZonedDateTime.now()): String {
    if (iso.isBlank()) return ""
    val zoned = try {
        // Instant.parse needs a zone designator, as in "2025-05-18T14:45:00Z"; a bare local time
        // throws.
        Instant.parse(iso).atZone(ZoneId.systemDefault())
    } catch (e: Exception) {
        // Any unparseable stamp shows nothing rather than crashing the list.
        return ""
    }
    val clock = zoned.format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))
    // Days count calendar dates in the device zone, not 24-hour spans, so 11:59 PM yesterday reads
    // "Yesterday" at 12:01 AM. A future stamp gives a negative count and falls to the date
    // branches.
    val daysAgo = ChronoUnit.DAYS.between(zoned.toLocalDate(), now.toLocalDate())
    return when {
        daysAgo == 0L -> "Today $clock"
        daysAgo == 1L -> "Yesterday $clock"
        // "This week" means 2 to 6 days back, not the calendar week: Wednesday's message read on
        // Monday (5 days) shows "Wednesday".
        daysAgo in 2..6 ->
            "${zoned.format(DateTimeFormatter.ofPattern("EEEE", Locale.getDefault()))} $clock"
        zoned.year == now.year ->
            "${zoned.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))}, $clock"
        else ->
            "${zoned.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))}, $clock"
    }
}

@Composable
internal fun FirstChatWelcome(
    botName: String,
    onPick: (String) -> Unit,
) {
    // Pre-packaged first messages: tappable starters so a new user never
    // stares at a blank composer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            "Say hello to $botName",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "Type below, or tap the microphone and talk. " +
                "$botName answers out loud; Voice at the top turns that off.",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        Text(
            "Not sure what to say? Try one:",
            style = MaterialTheme.typography.titleSmall,
        )
        val starters = listOf(
            "What can you do?",
            "Tell me something interesting",
            "Help me plan supper tonight",
        )
        starters.forEach { starter ->
            OutlinedButton(
                onClick = { onPick(starter) },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .heightIn(min = 48.dp),
            ) {
                Text(starter)
            }
        }
    }
}
