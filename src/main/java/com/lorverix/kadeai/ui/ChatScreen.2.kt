package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.ChatMessage
import com.lorverix.kadeai.voice.VoicePlayer

@Composable
private fun MessageBubble(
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
