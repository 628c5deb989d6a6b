/*
 * Holds the actions the chat screen wires to its controls. Each action works on ChatViewModel and
 * on screen flags passed in as MutableState<Boolean>, so the functions keep no state of their own.
 * Attaching goes from a Uri through ChatAttachments.stage to ChatViewModel.attach, which receives
 * the upload as a function. The microphone moves between idle, recording and transcribing, and the
 * permission launcher's answer comes back through micPermissionResult. Outcomes are reported with
 * model.announce rather than thrown.
 */
package com.lorverix.kadeai.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ChatAttachment
import com.lorverix.kadeai.voice.Recorder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The chat screen's top-level helpers: creating the chat view model, the microphone
// toggle with its transcription flow, attaching and pasting files from the clipboard,
// and the send action.

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each pair reads or writes one screen flag held in a MutableState, so a write recomposes whatever
 * reads that flag.
 */
private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTranscribing(state: MutableState<Boolean>): Boolean = state.value

private fun setTranscribing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAttachMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAttachMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSendPending(state: MutableState<Boolean>): Boolean = state.value

internal fun setSendPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Stage a picked / pasted file and attach it to the message. Failures are
 * announced in plain language instead of being thrown.
 */
internal fun attachFrom(
    model: ChatViewModel,
    scope: CoroutineScope,
    context: Context,
    uri: Uri?,
) {
    // A null uri returns without any announcement.
    if (uri == null) return
    // Announced right away because staging finishes later on the coroutine.
    model.announce("Preparing your file.")
    // Runs on the caller's scope, so ending that scope cancels the staging and the attach.
    scope.launch {
        try {
            val staged = ChatAttachments.stage(context, uri)
            // attach gets the display name and the upload as a function; the upload itself runs
            // when attach calls it with the conversation and companion ids.
            model.attach(staged.name, uploadStaged(staged))
        } catch (e: CancellationException) {
            throw e // never swallow a cancellation
        } catch (e: Exception) {
            // The exception's own message is shown when it has one, so staging errors must be
            // readable to users.
            model.announce(e.message ?: "That file couldn't be attached.")
        }
    }
}

/** Result of the microphone permission request: start recording if it was granted. */
internal fun micPermissionResult(
    recorder: Recorder,
    model: ChatViewModel,
    recording: MutableState<Boolean>,
    granted: Boolean,
) {
    // If the permission was granted but start() fails, that is announced.
    if (granted && recorder.start()) {
        // Because && stops early, start() is called only when granted is true; the last branch is
        // left for a granted permission whose start failed.
        setRecording(recording, true)
        model.announce("Recording. Tap the microphone again to stop.")
    } else if (!granted) {
        model.announce("Kade-AI needs microphone access to take dictation. You can allow it in Settings.")
    } else {
        model.announce("Couldn't start recording. Try again.")
    }
}

/**
 * One tap handler for the microphone, checked in this order: refuse while a transcription runs,
 * stop and transcribe when recording, otherwise ask for permission or start recording.
 */
internal fun toggleMic(
    model: ChatViewModel,
    recorder: Recorder,
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    transcribing: MutableState<Boolean>,
    recording: MutableState<Boolean>,
) {
    // Checked before the recording state so a tap during transcription can't start a second
    // recording.
    if (isTranscribing(transcribing)) {
        model.announce("Still turning your last recording into text.")
        return
    }
    // The recording flag is cleared before stop(), so it stays off even when no audio comes back.
    if (isRecording(recording)) {
        // Stop, then send the recorded audio to be transcribed into the draft.
        setRecording(recording, false)
        // A null result is treated as nothing recorded.
        val bytes = recorder.stop()
        if (bytes == null) {
            model.announce("Didn't catch that. Try recording again.")
            return
        }
        // Set before the coroutine starts, so a tap made while the request is in flight is turned
        // away; the finally block always clears it, even on failure.
        setTranscribing(transcribing, true)
        model.announce("Turning what you said into text.")
        scope.launch {
            try {
                // Trimmed so a reply of only spaces counts as no words.
                val text = Api.transcribe(bytes).trim()
                if (text.isEmpty()) {
                    model.announce("Didn't catch any words. Try again.")
                } else {
                    // Add to the current draft.
                    val existing = model.draft.trim()
                    // For example, a draft of "  buy milk " plus the text "and eggs" becomes "buy
                    // milk and eggs".
                    model.editDraft(if (existing.isEmpty()) text else "$existing $text")
                    model.announce("Added to your message. Review it in the Message field.")
                }
            } catch (e: CancellationException) {
                // Rethrown before the general catch, so a cancelled scope ends the coroutine
                // instead of announcing an error. On the JVM this is the same class coroutines
                // throw on cancellation.
                throw e
            } catch (e: Exception) {
                // Errors from Api.transcribe are announced with their own message when they have
                // one.
                model.announce(e.message ?: "Couldn't understand that. Try again.")
            } finally {
                setTranscribing(transcribing, false)
            }
        }
        return
    }
    // Reached only when idle; the permission is checked on every start because the user can revoke
    // it in Settings at any time.
    val permitted =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    if (!permitted) {
        // Recording doesn't start here; the launcher's result goes to micPermissionResult, which
        // starts it if access was granted.
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // start() returns false when recording could not begin, and the flag then stays off.
    if (recorder.start()) {
        setRecording(recording, true)
        model.announce("Recording. Tap the microphone again to stop.")
    } else {
        model.announce("Couldn't start recording. Try again.")
    }
}

/** If the clipboard holds a file URI, attach it; otherwise tell the user there is nothing to paste. */
internal fun pasteAttachment(
    context: Context,
    model: ChatViewModel,
    scope: CoroutineScope,
) {
    // getSystemService can return null, which the safe call below turns into an empty clipboard.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val uri =
        try {
            val clip = clipboard?.primaryClip
            // Only the first clip item is used. An item without a URI counts as an empty
            // clipboard.
            if (clip != null && clip.itemCount > 0) clip.getItemAt(0)?.uri else null
        } catch (_: SecurityException) {
            // A SecurityException while reading the clip is treated as an empty clipboard too.
            null
        }
    if (uri == null) {
        model.announce("There's no photo or file on the clipboard. Copy one first, then paste it here.")
        return
    }
    // The URI then takes the same path as a picked file, with the same announcements and error
    // handling.
    attachFrom(model, scope, context, uri)
}

/**
 * The upload of a [staged] file, for [ChatViewModel.attach]: it goes to the server with the
 * conversation and companion, and the staged copy is deleted when the upload ends, either way.
 */
private fun uploadStaged(staged: ChatAttachments.Staged): suspend (String?, String?) -> ChatAttachment =
    { conversationId, agentId ->
        try {
            // A null result from uploadChatFile becomes an IllegalStateException whose message is
            // meant to be shown.
            Api.uploadChatFile(
                staged.file, staged.mimeType, staged.name, conversationId, agentId, staged.width, staged.height,
            ) ?: error("The file didn't attach. Try again.")
        } finally {
            // Runs whether the upload returned, returned null or threw, so this path leaves no
            // staged copy behind.
            staged.file.delete()
        }
    }

/** Scrolls [state] to the newest of [list], as "Jump to latest" does; [follow] is the caller's following flag. */
private suspend fun scrollToLatest(list: List<*>, state: LazyListState, follow: MutableState<*>) {
    // An empty list has no last index to scroll to, so nothing happens.
    if (list.isNotEmpty()) state.animateScrollToItem(list.lastIndex)
}

private fun launchScrollToLatest(
    scope: CoroutineScope,
    list: List<*>,
    state: LazyListState,
    follow: MutableState<*>,
) {
    // animateScrollToItem suspends while it animates, so callers outside a coroutine go through
    // this launch.
    scope.launch {
        scrollToLatest(list, state, follow)
    }
}

private fun onSend(
    model: ChatViewModel,
    state: MutableState<Boolean>,
) {
    // The pending flag is set before send() is called.
    setSendPending(state, true)
    // Because the flag is set first, it already reads true while send() runs.
    model.send()
}

/**
 * The draft store is passed by name as drafts; the other arguments go to the constructor in order.
 */
internal fun createChatViewModel(
    initialConversationId: String?,
    agentId: String?,
    title: String,
    store: LocalChatDraftStore,
    extras: CreationExtras,
): ChatViewModel {
    // The handle is built from the creation extras, so the model gets the saved state for this
    // entry.
    return ChatViewModel(extras.createSavedStateHandle(), initialConversationId, agentId, title, drafts = store)
}
