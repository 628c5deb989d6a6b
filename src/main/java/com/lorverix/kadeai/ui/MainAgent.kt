package com.lorverix.kadeai.ui

import android.content.SharedPreferences
import com.lorverix.kadeai.net.Agent
import com.lorverix.kadeai.net.Api
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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

/**
 * Process-wide access to the "main agent" state for the chat screen.
 */
object MainAgent {
    lateinit var store: MainAgentStore
        private set

    /** Cached for the session. */
    private var roster: List<Agent>? = null

    fun init(prefs: SharedPreferences) {
        // Later calls are ignored, even with different preferences.
        if (!this::store.isInitialized) {
            // The lambda reads userId each time it is invoked, not once here.
            store = MainAgentStore(prefs) { prefs.getString("userId", "") ?: "" }
        }
    }

    /**
     * Only a successful fetch is cached. A failed fetch throws and the next call tries again.
     */
    suspend fun roster(): List<Agent> = roster ?: Api.agents().also { roster = it }

    /** Drops the cached roster and reloads the store, if initialized. */
    fun forget() {
        roster = null
        if (this::store.isInitialized) {
            store.reload()
        }
    }

    /**
     * Reloads the store and applies the server's assigned agent, if any. A failed roster fetch
     * leaves the store as reloaded.
     */
    suspend fun sync() {
        if (!this::store.isInitialized) return
        store.reload()
        val defaults = Api.agentDefaults() ?: return
        val assignedId = defaults.assignedId ?: return
        val list = try {
            roster()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        store.applyAssignment(assignedId, defaults.assignedStamp, list)
    }

    /**
     * Resolve the agent a new message should be assigned to. Fetches and caches the agent roster
     * on first use; falls back to an empty roster if the fetch fails.
     */
    suspend fun resolve(): Agent? {
        val roster = try {
            roster()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        val id = store.resolveId(roster) ?: return null
        // The id may be missing from the roster, for example after a failed fetch, so a
        // placeholder agent is built from the stored name.
        return roster.firstOrNull { it.id == id }
            ?: Agent(id, store.current.value.name, "", null)
    }
}

/** The "Talk to …" bar. onTalk is invoked when the button is pressed. Hidden while
 *  the keyboard is up, so it never steals space from the field you're typing in. */
@OptIn(ExperimentalLayoutApi::class)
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
