package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The "Talk to …" bar. onTalk is invoked when the button is pressed. Hidden while
 *  the keyboard is up, so it never steals space from the field you're typing in. */
@Composable
fun TalkBar(onTalk: () -> Unit, busy: Boolean = false, lastOnScreen: Boolean = false) {
    // Returning before the Surface means the bar takes no layout space at all while the keyboard
    // is shown.
    if (WindowInsets.isImeVisible) return
    // Collected as state so the label recomposes whenever the store's choice changes, including
    // after reload() for another account.
    val choice by MainAgent.store.current.collectAsState()
    Surface(tonalElevation = 3.dp) {
        Box(
            // Only the bar that is last on screen reaches the bottom edge, so only it
            // needs the navigation-bar inset. The Surface around it stays edge to edge.
            modifier = if (lastOnScreen) Modifier.navigationBarsPadding() else Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // A full-width button rather than an icon: the whole bar is the target,
            // and it names what tapping does in plain words. The label follows the
            // chosen agent.
            Button(
                onClick = onTalk,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .heightIn(min = 52.dp)
                    .semantics {
                        // Screen readers announce this text instead of the visible label, so it
                        // names the agent and explains what opening a conversation does.
                        contentDescription = "Talk to ${choice.name}. Opens a new conversation with your main agent from anywhere in the app."
                    },
                enabled = !busy,
            ) {
                // Decorative: the button's description already names the action, so the icon adds
                // nothing to announce.
                Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                // While busy the button is disabled, so repeated taps cannot start a second
                // conversation.
                Text(if (busy) "Opening…" else "Talk to ${choice.name}",
                    style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
