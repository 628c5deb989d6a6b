package com.lorverix.kadeai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorverix.kadeai.net.ChatMessage
import com.lorverix.kadeai.voice.VoicePlayer

internal class ChatScreenItemContent(
    private val items: List<ChatMessage>,
    private val player: VoicePlayer,
    private val agentId: String?,
    private val playerState: State<String>,
    private val nowPlaying: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val message = items[index]
        // Only this message's bubble shows as playing, and only while the player is active
        val isPlaying = nowPlaying.value == message.messageId &&
            playerState.value != "idle"
        MessageBubble(
            message = message,
            playable = isPlaying,
            playerState = playerState.value,
            player = player,
            onPlay = remember(player, message, agentId) {
                // Rebuilt only when player, message or agentId changes, so a different message at
                // this index gets its own handler.
                ChatScreenPlayClick(player, message, agentId)
            },
            onPauseResume = remember(playerState, player) {
                // Keyed on the State holder rather than its value, so playback state changes do
                // not rebuild this handler.
                ChatScreenPauseResumeClick(player, playerState)
            },
        )
    }
}

/** Play: speaks [message] in the voice of the companion that sent it, else the chat's [agentId]. */
internal class ChatScreenPlayClick(
    private val player: VoicePlayer,
    private val message: ChatMessage,
    private val agentId: String?,
) : () -> Unit {
    override fun invoke() = player.speak(message.text, message.speakerAgentId ?: agentId, message.messageId)
}

/** Pause, or Resume when [playerState] reads "paused". */
internal class ChatScreenPauseResumeClick(
    private val player: VoicePlayer,
    private val playerState: State<String>,
) : () -> Unit {
    override fun invoke() = if (playerState.value == "paused") player.resume() else player.pause()
}
