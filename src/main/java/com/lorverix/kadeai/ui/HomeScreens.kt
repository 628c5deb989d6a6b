/*
 * Compose screens for the home area: a paged conversation list and a searchable companion picker,
 * plus shared loading and error rows and a date formatter. The conversation list keeps its data in
 * a ConversationListState that is built once per composition with a fetcher that passes a cursor
 * to Api.conversations. The screen starts a load on first composition and launches Refresh and
 * Load more on a scope remembered with the composition. The picker keeps its agents, error and
 * query in local remembered state, fetches Api.agents on entry and again on Retry, then filters
 * and reorders the list on every recomposition. Both screens read the main agent from
 * MainAgent.store, and the callbacks openChat, newChat and pick hand navigation back to the
 * caller.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorverix.kadeai.net.Agent
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.Convo
import com.lorverix.kadeai.voice.CharacterMotion

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/** The conversation list: a top bar with Refresh and "new chat", then the
 * conversations, paged with a "Load more" row. */
@Composable
fun ConversationListScreen(
    modifier: Modifier = Modifier,
    openChat: (conversationId: String, agentId: String?, agentName: String) -> Unit,
    newChat: () -> Unit,
) {
    // remember keeps one state object across recompositions, so loaded pages and the cursor
    // survive. The lambda is this screen's only route from the state to the network: the state
    // supplies a cursor and gets back whatever Api.conversations returns for it.
    val state = remember { ConversationListState { cursor -> Api.conversations(cursor) } }
    val items = state.conversations
    // Coroutines launched here belong to the composition, so a Refresh or Load more still running
    // is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // The Unit key runs the first load once on entry, not on each recomposition.
    LaunchedEffect(Unit) { state.load() }
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // Refresh is disabled while a load runs or while blocked.
        KadeTopBar(
            title = { Text("Conversations") },
            actions = {
                TextButton(
                    onClick = { scope.launch { state.load() } },
                    enabled = !state.loading && !state.blocked,
                ) {
                    Text("Refresh")
                }
                IconButton(
                    onClick = newChat,
                    modifier = Modifier.semantics {
                        contentDescription = "Start a new conversation"
                    },
                ) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null)
                }
            },
        )
        // List body: the error (with Retry unless blocked), a spinner while
        // the first fetch is in flight, an empty state, or the list.
        if (items == null && state.error != null) {
            // This branch runs only while no list has loaded yet. An error that comes after a list
            // exists does not replace the list: it appears as the inline load-error row further
            // down.
            val message = state.error!!
            // When blocked, the message stands alone with no Retry, which matches the disabled
            // Refresh button.
            if (state.blocked) {
                Text(message, modifier = Modifier.padding(20.dp))
            } else {
                ErrorRetry(message) { scope.launch { state.load() } }
            }
        } else if (items == null) {
            LoadingRow(label = "Loading conversations")
        } else if (items.isEmpty()) {
            // Names the main companion, as chosen in the main-agent store.
            val main = MainAgent.store.current.collectAsState().value
            // main comes from collectAsState, so this text changes whenever the main agent in the
            // store changes.
            Text(
                text = "No conversations yet. Use Talk to " + main.name + " at the bottom, or Start a new conversation at the top to choose someone else.",
                modifier = Modifier.padding(20.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying rows by conversationId keeps each row's identity across refreshes and
                // added pages. LazyColumn throws if two items share a key, so conversation ids
                // must be unique within the list.
                items(items, key = { it.conversationId }) { convo ->
                    val meta = convo.agentName + "  ·  " + niceDay(convo.lastMessageAt)
                    // The whole row is one click target with a 64dp minimum height. It passes the
                    // id, the possibly null agentId and the display name to openChat.
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)
                            .clickable { openChat(convo.conversationId, convo.agentId, convo.agentName) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all the row width left after any
                        // siblings.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(convo.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                meta,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The snippet is capped at two lines so long last messages don't
                            // stretch a row.
                            Text(
                                convo.lastMessageSnippet,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                            )
                        }
                    }
                }
                // An error here means a list is already shown, for example after a failed Load
                // more. It appears after the last conversation, and the list stays in place.
                if (state.error != null) {
                    item(key = "load-error") {
                        Text(
                            state.error.orEmpty(),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // The Load more row appears only while the state holds a cursor. It is disabled
                // during any load, so two page fetches can't overlap.
                if (state.cursor != null) {
                    item {
                        TextButton(
                            onClick = { scope.launch { state.loadMore() } },
                            enabled = !state.loading,
                            modifier = Modifier.fillMaxWidth().padding(8.dp)
                                .heightIn(min = 48.dp),
                        ) {
                            Text("Load more")
                        }
                    }
                }
            }
        }
    }
}

/** The agent directory as a screen: a search box over the full list, with
 * animated companions first while the search is empty. Picking a row calls
 * [pick]. */
@Composable
fun AgentPickerScreen(
    modifier: Modifier = Modifier,
    title: String = "Companions",
    description: String? = null,
    onBack: (() -> Unit)? = null,
    pick: (Agent) -> Unit,
) {
    // Delegating to collectAsState makes the Main badge below follow changes to the store.
    val main by MainAgent.store.current.collectAsState()
    // null means not yet loaded. That differs from an empty list, which goes on to the filtering
    // branch.
    var agents by remember { mutableStateOf<List<Agent>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // On success the error is cleared. On failure the last good list is kept, but the error branch
    // below is checked first, so the error still hides it.
    suspend fun load() {
        try {
            agents = Api.agents()
            error = null
        } catch (e: Exception) {
            // Some exceptions carry no message, so a fixed fallback makes sure the error text is
            // never null.
            error = e.message ?: "Couldn't load your companions."
        }
    }

    // The Unit key fetches the agents once on entry; after that only Retry calls load again.
    LaunchedEffect(Unit) { load() }
    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        KadeTopBar(
            title = { Text(title) },
            navigationIcon = {
                if (onBack != null) {
                    // The back button shows only when the caller passes onBack. Otherwise the bar
                    // has no navigation icon.
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.semantics {
                            // This spoken label stays "Back to Settings" whatever title the screen
                            // is given.
                            contentDescription = "Back to Settings"
                        },
                    ) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                }
            },
        )
        if (description != null) {
            Text(
                description,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Each keystroke updates query and triggers recomposition. Filtering runs locally on the
        // loaded list and makes no new request.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text("Search companions") },
            singleLine = true,
        )
        if (error != null) {
            // The error takes precedence over any agents already loaded, so a failed retry
            // replaces the list with this message.
            ErrorRetry(error!!) { scope.launch { load() } }
        } else if (agents == null) {
            LoadingRow(label = "Loading companions")
        } else {
            // Matches on name or description, ignoring case; a blank query matches all.
            val filtered = agents!!.filter {
                // For example, the query "sun" matches a description containing "Sunny". A query
                // of only spaces counts as blank and matches every agent.
                query.isBlank() ||
                    it.name.contains(query, ignoreCase = true) ||
                    it.description.contains(query, ignoreCase = true)
            }
            // The polite live region makes screen readers announce the message when a search
            // empties the list. The LazyColumn below is still composed, with no rows.
            if (filtered.isEmpty()) {
                Text(
                    "No companions match your search.",
                    modifier = Modifier.padding(20.dp).semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            }
            // With no search, animated companions lead, in CharacterMotion's order.
            val animated = if (query.isBlank()) {
                // Walks ANIMATED_IDS in order and keeps the ids found among the filtered agents.
                // With ids [a, b, c] and filtered [x, c, a], the result is [a, c] and b is
                // dropped.
                CharacterMotion.ANIMATED_IDS.mapNotNull { id -> filtered.firstOrNull { it.id == id } }
            } else {
                emptyList()
            }
            // The animated agents come first, then everything else in API order, with each
            // animated one removed from the second part. Continuing the example gives [a, c, x],
            // and no agent appears twice.
            val ordered = animated + filtered.filter { agent -> animated.none { it.id == agent.id } }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The heading appears only when there is an animated group. The agents that follow
                // it get no heading of their own.
                if (animated.isNotEmpty()) {
                    item(key = "animated-heading") {
                        Text(
                            "Animated",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
                // Keys are agent ids, so filtered must not hold two agents with the same id, or
                // LazyColumn throws.
                items(ordered, key = { it.id }) { agent ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)
                            .clickable { pick(agent) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(agent.name, style = MaterialTheme.typography.titleSmall)
                            Text(
                                agent.description,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                            )
                        }
                        // The Main label compares ids only, so it marks the agent even if its name
                        // or description differs from the stored copy.
                        if (main.id == agent.id) {
                            Text("Main", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}

/** A spinner that carries [label] as its content description, so TalkBack
 * speaks it. */
@Composable
fun LoadingRow(label: String) {
    // The spinner is centered across the full width and sits at the top of the free space instead
    // of the middle of the screen.
    Row(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The spinner has no determinate progress. Its content description is its only text, so
        // label is what accessibility services read.
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = label },
        )
    }
}

/** An error message in the error color with a Retry button beneath. */
@Composable
fun ErrorRetry(message: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.padding(20.dp),
    ) {
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The 48dp minimum height keeps the Retry button a comfortable touch target.
        Button(
            onClick = retry,
            modifier = Modifier.padding(top = 12.dp).heightIn(min = 48.dp),
        ) {
            Text("Retry")
        }
    }
}

/** Formats an ISO-8601 instant in the local zone, or "" if it can't be parsed. */
fun niceDay(iso: String): String =
    try {
        // Instant.parse needs an ISO-8601 instant. The pattern gives an abbreviated month, the day
        // and a 12-hour time with an AM/PM marker, in the device's zone and locale. Any failure
        // returns "", so a conversation row's meta line then ends with the separator and no date.
        ZonedDateTime.ofInstant(Instant.parse(iso), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
    } catch (e: Exception) {
        ""
    }
