/*
 * Renders a three-tab screen from one set of remembered Compose states. Tab 0 lists memory cards
 * and this week's changes, tab 1 lists logbook entries, and tab 2 edits the sharing mode. Memories
 * load once when the screen enters composition, while the logbook and the sharing setting load the
 * first time their tab is shown; each suspend loader writes either its results or an error message
 * into the states it is given. Tapping a card or an entry stores it as the selection, which opens
 * MemorySheet, and the sheet's callbacks launch save or delete helpers on the screen's coroutine
 * scope with those same states. Tabs 0 and 1 share one search query, and sharing edits stay in
 * draft states until Save sends them with Api.setShare.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.LedgerChange
import com.lorverix.kadeai.net.MemoryCard
import kotlinx.coroutines.launch

/**
 * What your companions know about you: memories, the logbook and the sharing setting, one tab each.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemoriesScreen(modifier: Modifier = Modifier) {
    // Null means the memories have not loaded, which selects the loading row; an empty list means
    // they loaded with nothing in them, which shows the "Nothing yet" text.
    val cards = remember { mutableStateOf<List<MemoryCard>?>(null) }
    // Empty both before loading and when nothing changed; in either case the "Changed this week"
    // section is left out.
    val week = remember { mutableStateOf<List<LedgerChange>>(emptyList()) }
    // Used by the memories tab only. When set, it replaces the whole list with ErrorRetry, even if
    // cards already hold data from an earlier load.
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null card opens MemorySheet for that card; setting it back to null closes the sheet.
    val selectedCard = remember { mutableStateOf<MemoryCard?>(null) }
    // True while the "Add a memory" dialog is shown; the Add button and the dialog's own buttons
    // flip it.
    val adding = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Tab: 0 memories, 1 the logbook, 2 sharing.
    val tab = remember { mutableIntStateOf(0) }
    // One query serves both searchable tabs and is not cleared on a tab switch, so text typed on
    // Memories still filters the logbook.
    val query = remember { mutableStateOf("") }
    // Null until the first successful Api.diary() call. The tab effect checks this null to decide
    // whether a visit to tab 1 must fetch.
    val diary = remember { mutableStateOf<List<Api.DiaryEntry>?>(null) }
    // The logbook's own failures, shown on its tab.
    val diaryError = remember { mutableStateOf<String?>(null) }
    // Same selection pattern as selectedCard: non-null opens MemorySheet for this logbook entry.
    val selectedDiary = remember { mutableStateOf<Api.DiaryEntry?>(null) }
    // Null until loadShare succeeds. While it is null the sharing tab shows only loading or retry,
    // never the radios.
    val shareSetting = remember { mutableStateOf<Api.ShareSetting?>(null) }
    // Starts as "off", but the radios render only after shareSetting is set, and loadShare
    // overwrites this draft in the same call.
    val draftMode = remember { mutableStateOf("off") }
    // Agent ids ticked while the draft mode is "list". A Set keeps each id at most once.
    val draftAgents = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds a load failure, a save result or a save failure. Blank while shareSetting is null
    // means the first read is still pending.
    val shareNote = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadMemories(cards, week, error) }
    // Each tab fetches on first visit.
    LaunchedEffect(tab.intValue) {
        // The effect restarts whenever tab.intValue changes. Because it fetches only while the
        // tab's data is still null, a tab that failed or never finished loading is fetched again
        // on its next visit, and a loaded tab is not refetched.
        if (tab.intValue == 1 && diary.value == null) loadDiary(diary, diaryError)
        if (tab.intValue == 2 && shareSetting.value == null) {
            loadShare(shareSetting, draftMode, draftAgents, shareNote)
        }
    }

    Column(modifier.fillMaxSize()) {
        // The title follows the same 0/1/2 numbering as the chips below.
        KadeTopBar(
            title = {
                Text(
                    when (tab.intValue) {
                        1 -> "Logbook"
                        2 -> "Sharing"
                        else -> "Memories"
                    },
                )
            },
            actions = {
                if (tab.intValue == 0) {
                    // Add appears only on the memories tab and just opens the dialog; the dialog
                    // does the saving.
                    TextButton(onClick = { adding.value = true }) {
                        Icon(
                            Icons.Outlined.Add,
                            contentDescription = null,
                            modifier = Modifier.size(LocalIconSize.current),
                        )
                        Spacer(Modifier.size(6.dp))
                        Text("Add")
                    }
                }
            },
        )

        FlowRow(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index i is stored as the tab number, so this list's order must match the 0
            // memories, 1 logbook, 2 sharing numbering used throughout.
            listOf("Memories", "Logbook", "Sharing").forEachIndexed { i, label ->
                FilterChip(
                    selected = tab.intValue == i,
                    onClick = { tab.intValue = i },
                    label = { Text(label) },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }

        // The sharing tab has nothing to search, so the field is hidden there; the query keeps its
        // value.
        if (tab.intValue != 2) {
            // Search field for memories and the logbook.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = {
                    Text(if (tab.intValue == 0) "Search memories" else "Search the logbook")
                },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Trimmed and lowercased once per composition. For example, "  Pizza " becomes "pizza". An
        // empty q means no filtering.
        val q = query.value.trim().lowercase()

        if (tab.intValue == 2) {
            val shareState = shareSetting.value
            // The whole sharing tab is one LazyColumn, so the explanation, radios, companion rows
            // and Save button scroll together.
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Text(
                        "Sharing",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(16.dp),
                    )
                    Text(
                        "Your companions remember things they learn about you. By default " +
                            "that stays with each one: your name, what you tell each of them, " +
                            "along with the thread of what you say to them. Share between " +
                            "your companions lets them build on each other.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                    Text(
                        "Nothing your companions already know is handed over until you " +
                            "share. This only applies to what comes next, and you can turn " +
                            "it off again anytime.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // shareSetting is null until loadShare succeeds; a failed read shows its note.
                if (shareState == null) {
                    item {
                        // With no setting loaded, a blank note means the read is still in flight.
                        // Any text means loadShare failed, and Retry calls it again; a successful
                        // read blanks the note.
                        if (shareNote.value.isBlank()) {
                            LoadingRow("Loading the switch")
                        } else {
                            ErrorRetry(shareNote.value) {
                                scope.launch { loadShare(shareSetting, draftMode, draftAgents, shareNote) }
                            }
                        }
                    }
                } else {
                    // The first string of each triple is the mode value sent to Api.setShare and
                    // matched against draftMode. The label and blurb are display text only.
                    listOf(
                        Triple("off", "Off", "Each companion knows only what you told it."),
                        Triple("all", "All my companions", "Every companion can read what you told the others."),
                        Triple("list", "Only these", "Pick which companions share with each other."),
                    ).forEach { (mode, label, blurb) ->
                        item(key = "mode-$mode") {
                            // The whole row is the click target, with the radio-button role. The
                            // RadioButton's onClick is null, so taps and accessibility actions go
                            // through the row alone.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .selectable(
                                        selected = draftMode.value == mode,
                                        onClick = { draftMode.value = mode },
                                        role = Role.RadioButton,
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                RadioButton(selected = draftMode.value == mode, onClick = null)
                                Column(Modifier.padding(start = 8.dp)) {
                                    Text(label)
                                    Text(blurb, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                    // Companion checkboxes show only in "list" mode. Leaving that mode keeps
                    // draftAgents, but Save then sends an empty list.
                    if (draftMode.value == "list") {
                        // Rows are keyed by agentId, so each companion's row keeps its identity
                        // when the list changes.
                        items(shareState.companions, key = { "comp-${it.agentId}" }) { companion ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .toggleable(
                                        value = companion.agentId in draftAgents.value,
                                        onValueChange = {
                                            draftAgents.value = if (it) {
                                                // Set plus and minus mean that ticking an already
                                                // present id, or unticking an absent one, leaves the
                                                // set unchanged.
                                                draftAgents.value + companion.agentId
                                            } else {
                                                draftAgents.value - companion.agentId
                                            }
                                        },
                                        role = Role.Checkbox,
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Display only: onCheckedChange is null because the row's
                                // toggleable handles the tap.
                                Checkbox(
                                    checked = companion.agentId in draftAgents.value,
                                    onCheckedChange = null,
                                )
                                Column(Modifier.padding(start = 8.dp)) {
                                    // When companionName is null or blank, the second line falls
                                    // back to "a companion".
                                    Text(companion.agentName)
                                    Text(
                                        if (companion.companionName.isNullOrBlank()) {
                                            "a companion"
                                        } else {
                                            "who ${companion.companionName} is to you"
                                        },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        // The hint follows the rows in list mode. With zero or one companion there
                        // is nobody to share between, so it explains how more appear.
                        if (shareState.companions.size < 2) {
                            item {
                                Text(
                                    "Keep one chatted with each companion and they'll " +
                                        "appear here.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(16.dp),
                                )
                            }
                        }
                    }
                    item {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            // Save sends the drafts, then re-reads the server's setting.
                            Button(
                                onClick = {
                                    scope.launch {
                                        try {
                                            // Agents go only with "list". For example, "all" with
                                            // three ticked ids sends "all" and an empty list.
                                            Api.setShare(
                                                draftMode.value,
                                                if (draftMode.value == "list") {
                                                    draftAgents.value.toList()
                                                } else {
                                                    emptyList()
                                                },
                                            )
                                            shareNote.value = "Sharing updated."
                                            // The re-read replaces shareSetting but does not
                                            // re-seed the drafts, because loadShare is not called
                                            // here.
                                            shareSetting.value = Api.share()
                                        } catch (e: Exception) {
                                            // A throw from either call lands here. If setShare
                                            // succeeds but the re-read fails, the note ends up
                                            // with the read's message, not "Sharing updated.".
                                            shareNote.value = e.message
                                                ?: "Couldn't save that."
                                        }
                                    }
                                },
                            ) { Text("Save sharing") }
                            // The note shows under the button whenever it has text, so a save
                            // message stays until the next save or load changes it.
                            if (shareNote.value.isNotBlank()) {
                                Text(
                                    shareNote.value,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                            }
                        }
                    }
                }
            }
        } else if (tab.intValue == 1) {
            // A failure shows first; otherwise null means the logbook has not loaded yet.
            val entries = diary.value
            // The error is checked before the entries, so a failed reload shows ErrorRetry even
            // when entries from an earlier load exist.
            if (diaryError.value != null) {
                // The !! holds because diaryError was just found non-null. Retry reruns loadDiary,
                // which clears the error only when the fetch succeeds.
                ErrorRetry(diaryError.value!!) { scope.launch { loadDiary(diary, diaryError) } }
            } else if (entries == null) {
                LoadingRow("Loading the logbook")
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Text(
                            "Logbook",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                        Text(
                            "A companion's own journal about its life with you. Entries " +
                                "are written every Friday, and only your companions ever " +
                                "read them.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                        Text(
                            "Write one of your own anytime, or correct what a companion " +
                                "wrote in a diary entry. Open one to read the whole thing.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // The text is lowercased before matching and the date is compared as it
                    // stands. For example, text "Went Hiking" with q "hiking" matches.
                    val shown = entries.filter {
                        q.isEmpty() || it.text.lowercase().contains(q) ||
                            it.date.contains(q)
                    }
                    // The empty message depends on the query: with no query the logbook is empty,
                    // otherwise the filter removed everything.
                    if (shown.isEmpty()) {
                        item {
                            Text(
                                if (q.isEmpty()) {
                                    "Nothing here yet. Entries appear every Friday."
                                } else {
                                    "No entries match that."
                                },
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    }
                    // Keyed by entry id, so ids must be unique within the list.
                    items(shown, key = { it.id }) { entry ->
                        ListItem(
                            headlineContent = {
                                Text(
                                    if (entry.author == "user") {
                                        "${entry.date} (yours)"
                                    } else {
                                        entry.date
                                    },
                                )
                            },
                            supportingContent = { Text(entry.text) },
                            // Your own entries get a pencil icon.
                            leadingContent = if (entry.author == "user") {
                                {
                                    Icon(
                                        Icons.Outlined.Edit,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                        modifier = Modifier.size(LocalIconSize.current),
                                    )
                                }
                            } else {
                                // Entries from anyone else have no leading icon.
                                null
                            },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .clickable { selectedDiary.value = entry },
                        )
                    }
                }
            }
        } else if (error.value != null) {
            // The !! holds because error was just found non-null. Retry reruns loadMemories for
            // both cards and week.
            ErrorRetry(error.value!!) { scope.launch { loadMemories(cards, week, error) } }
        } else if (cards.value == null) {
            LoadingRow("Loading memories")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                if (week.value.isNotEmpty()) {
                    item {
                        Text("Changed this week", fontWeight = FontWeight.Bold)
                    }
                    // Each key joins createdAt (or an empty string when it is null), the memory
                    // key and the action. Lazy list keys must be unique, so these three together
                    // must differ for every change in the week.
                    items(week.value, key = { (it.createdAt ?: "") + it.key + it.action }) { weekChange ->
                        ListItem(
                            headlineContent = { Text(weekChangeText(weekChange)) },
                        )
                    }
                    // A gap separates the week's changes from the memories heading.
                    item { Spacer(Modifier.height(8.dp)) }
                }
                item {
                    Text(
                        "What your companions remember about you",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                // cards.value is non-null here because the null case took the LoadingRow branch
                // above.
                if (cards.value!!.isEmpty()) {
                    item {
                        Text(
                            "Nothing yet. Talk for a while and they'll learn things to " +
                                "remember.",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                }
                // Underscores in the key become spaces and the value is lowercased before
                // matching. For example, key "favorite_food" matches q "favorite food".
                val shown = cards.value!!.filter { card ->
                    q.isEmpty() ||
                        card.key.replace('_', ' ').contains(q) ||
                        card.value.lowercase().contains(q)
                }
                // Shared cards have no agentId and use "shared". For example, agent "a1" with key
                // "favorite_food" gives "a1::favorite_food", so the same key under two companions
                // does not collide.
                items(shown, key = { (it.agentId ?: "shared") + "::" + it.key }) { card ->
                    ListItem(
                        headlineContent = { Text(spokenKey(card.key)) },
                        supportingContent = {
                            Column {
                                Text(card.value)
                                // A null agentId marks a shared memory: it gets no "From" line and
                                // shows the list icon instead.
                                if (card.agentId != null) {
                                    // Which companion knows this.
                                    Text(
                                        "From ${card.agentName ?: "a companion"}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        },
                        // Shared memories get an icon.
                        leadingContent = if (card.agentId == null) {
                            {
                                Icon(
                                    Icons.AutoMirrored.Outlined.List,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(LocalIconSize.current),
                                )
                            }
                        } else {
                            null
                        },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable { selectedCard.value = card },
                    )
                }
            }
        }
    }

    // Open a memory to read, change, or forget it.
    val cardSel = selectedCard.value
    if (cardSel != null) {
        // Each card opens with a delete action and its current value as the starting text.
        MemorySheet(
            title = spokenKey(cardSel.key),
            initial = cardSel.value,
            confirmLabel = "Save",
            onDelete = {
                scope.launch { deleteMemory(cardSel, cards, week, error, selectedCard) }
            },
            onDismiss = { selectedCard.value = null },
            onConfirm = { text ->
                scope.launch {
                    // Gets the card, the edited text, the states loadMemories writes, and
                    // selectedCard.
                    saveMemory(cardSel, text, cards, week, error, selectedCard)
                }
            },
        )
    }

    // Open a logbook entry to read, change, or delete it.
    val entrySel = selectedDiary.value
    if (entrySel != null) {
        MemorySheet(
            title = entrySel.date,
            initial = entrySel.text,
            confirmLabel = "Save",
            onDelete = {
                scope.launch {
                    // Gets the entry, the diary states and selectedDiary, mirroring the memory
                    // calls.
                    deleteDiaryEntry(entrySel, diary, diaryError, selectedDiary)
                }
            },
            onDismiss = { selectedDiary.value = null },
            onConfirm = { text ->
                scope.launch {
                    // The diary save takes the edited text with the same state set as the delete.
                    saveDiaryEntry(entrySel, text, diary, diaryError, selectedDiary)
                }
            },
        )
    }

    if (adding.value) {
        // Remembered inside the if, so both fields leave composition when the dialog closes and
        // start blank on the next open.
        val newKey = remember { mutableStateOf("") }
        val newValue = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val key = newKey.value.trim().lowercase()
                        .replace(Regex("[^a-z0-9]+"), "_").trim('_')
                    if (key.isNotBlank() && newValue.value.isNotBlank()) {
                        // The key is normalized before this check: "Favorite Food!" trims and
                        // lowercases to "favorite food!", each run of other characters becomes "_"
                        // giving "favorite_food_", and trimming underscores gives "favorite_food".
                        // If the key or the value is blank, nothing is launched and the dialog
                        // stays open.
                        scope.launch {
                            addMemory(key, newValue, cards, week, error, adding)
                        }
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { adding.value = false }) { Text("Cancel") }
            },
            title = { Text("Add a memory") },
            text = {
                Column {
                    // Free text; the Save handler turns it into a snake_case key.
                    OutlinedTextField(
                        value = newKey.value,
                        onValueChange = { newKey.value = it },
                        label = { Text("What it's about, like favorite_food") },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The memory text is sent as typed; only its blankness is checked.
                    OutlinedTextField(
                        value = newValue.value,
                        onValueChange = { newValue.value = it },
                        label = { Text("The memory") },
                        minLines = 3,
                    )
                }
            },
        )
    }
}

/** Read a memory or logbook entry, change it, or delete it. */
@Composable
private fun MemorySheet(
    title: String,
    initial: String,
    confirmLabel: String,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The draft is seeded from initial once each time the sheet enters composition; a later change
    // to initial does not reset it.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }) { Text(confirmLabel) }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // The delete button appears only when a handler is given. Both callers in this
                // screen pass one.
                if (onDelete != null) {
                    TextButton(onClick = onDelete) {
                        Icon(
                            Icons.Outlined.Delete,
                            contentDescription = null,
                            modifier = Modifier.size(LocalIconSize.current),
                        )
                        Spacer(Modifier.size(6.dp))
                        Text("Delete")
                    }
                }
                // Cancel calls the same onDismiss as tapping outside, so the caller's selection is
                // cleared either way.
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}

/**
 * Fetches cards first, then the week's changes. If the second call throws, cards already hold the
 * new list, but error is set and the memories tab shows ErrorRetry.
 */
internal suspend fun loadMemories(
    cards: MutableState<List<MemoryCard>?>,
    week: MutableState<List<LedgerChange>>,
    error: MutableState<String?>,
) {
    try {
        cards.value = Api.memories()
        week.value = Api.weekChanges()
        // Cleared only after both fetches succeed, which turns a retry's error screen back into
        // the list.
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load memories."
    }
}

/**
 * A failure leaves diary as it was (null before the first load, so the next visit to the logbook
 * refetches) and sets the logbook's error; a load that succeeds clears it.
 */
internal suspend fun loadDiary(
    diary: MutableState<List<Api.DiaryEntry>?>,
    error: MutableState<String?>,
) {
    try {
        // On success the list is replaced whole, and the error is cleared on the next line.
        diary.value = Api.diary()
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load the logbook."
    }
}

/**
 * The server's mode and agents are copied into the drafts so the radios and checkboxes start from
 * the saved setting. On failure shareSetting stays null and shareNote holds the failure, which the
 * tab shows with Retry; revisiting the tab tries again too. A read that succeeds clears the note.
 */
private suspend fun loadShare(
    shareSetting: MutableState<Api.ShareSetting?>,
    draftMode: MutableState<String>,
    draftAgents: MutableState<Set<String>>,
    shareNote: MutableState<String>,
) {
    try {
        // The setting is read once, then copied into the drafts so the radios and checkboxes start
        // from the saved state.
        val setting = Api.share()
        shareSetting.value = setting
        draftMode.value = setting.mode
        // toSet drops any repeated agent ids, keeping draftAgents in line with the Set-based
        // toggles.
        draftAgents.value = setting.agents.toSet()
        shareNote.value = ""
    } catch (e: Exception) {
        shareNote.value = e.message ?: "Couldn't read the sharing setting."
    }
}

/**
 * Underscores become spaces and the first character is uppercased. For example, "favorite_food"
 * becomes "Favorite food".
 */
internal fun spokenKey(key: String) =
    key.replace('_', ' ').replaceFirstChar { it.uppercase() }
