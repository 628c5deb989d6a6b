/*
 * Draws one diary entry as a tappable list row that opens it for editing by writing the entry into
 * the shared editingEntry state. The click handler and semantics are remembered per entry, so they
 * are rebuilt only when the entry changes. diaryDate feeds both the overline and the spoken
 * description.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lorverix.kadeai.net.Api

@Composable
private fun LazyItemScope.DiaryEntryRow(
    items: List<Api.DiaryEntry>,
    index: Int,
    editingEntry: MutableState<Api.DiaryEntry?>,
) {
    // index must lie within items, or this throws.
    val entry = items[index]
    // The whole row is one tappable node with merged semantics.
    val onClick =
        remember(entry) {
            openDiaryEntry(entry, editingEntry)
        }
    val entrySemantics =
        remember(entry) {
            diaryEntrySemantics(entry)
        }
    // mergeDescendants makes assistive tech treat the row as one node carrying entrySemantics'
    // description.
    val rowModifier =
        Modifier
            .clickable(onClick = onClick)
            .semantics(
                mergeDescendants = true,
                properties = entrySemantics,
            )
    ListItem(
        headlineContent = {
            DiaryHeadline(entry)
        },
        overlineContent = {
            DiaryOverline(entry)
        },
        modifier = rowModifier,
    )
    // Every row, including the last, is followed by a divider.
    HorizontalDivider()
}

// The entry as MemoriesScreen draws it: the date, "(yours)" on the user's own entries, and the text.
private fun openDiaryEntry(entry: Api.DiaryEntry, editingEntry: MutableState<Api.DiaryEntry?>) = { editingEntry.value = entry }

/**
 * For an entry by "user" dated "Mon" with text "Walked", this reads "Mon (yours): Walked".
 */
private fun diaryEntrySemantics(entry: Api.DiaryEntry): SemanticsPropertyReceiver.() -> Unit =
    { contentDescription = "${diaryDate(entry)}: ${entry.text}" }

/**
 * Any author other than exactly "user" gets the plain date.
 */
private fun diaryDate(entry: Api.DiaryEntry) = if (entry.author == "user") "${entry.date} (yours)" else entry.date

@Composable
private fun DiaryHeadline(entry: Api.DiaryEntry) = Text(entry.text)

@Composable
private fun DiaryOverline(entry: Api.DiaryEntry) = Text(diaryDate(entry))
