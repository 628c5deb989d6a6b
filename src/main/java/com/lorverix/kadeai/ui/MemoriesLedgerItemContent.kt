/*
 * Draws one row of the memory ledger inside a lazy list. invoke looks up the change by index and
 * turns its action into a phrase. It shows the spoken key plus that phrase as the headline, with
 * the optional note beneath. The same key-plus-phrase string is also the row's accessibility
 * description, so what is read aloud matches the visible headline.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lorverix.kadeai.net.LedgerChange

internal class MemoriesLedgerItemContent(
    private val items: List<LedgerChange>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws for an index outside the list, so the item count given to the lazy
        // list must match items.
        val change = items[index]
        val actionText = ledgerActionText(change)
        // The semantics lambda is remembered per change and phrase, so recomposing the same row
        // reuses it rather than building a new one.
        val changeSemantics: SemanticsPropertyReceiver.() -> Unit = remember(change, actionText) {
            {
                contentDescription = ledgerChangeSemantics(
                    change = change,
                    actionText = actionText,
                )
            }
        }
        // mergeDescendants makes the whole row one accessibility node, and that node carries the
        // key-plus-phrase description.
        ListItem(
            headlineContent = {
                LedgerChangeHeadline(
                    change = change,
                    actionText = actionText,
                )
            },
            supportingContent = {
                LedgerChangeSupporting(change = change)
            },
            modifier = Modifier.semantics(mergeDescendants = true, properties = changeSemantics),
        )
    }
}

// Turns the raw ledger action into a readable phrase; unknown actions are shown as-is.
private fun ledgerActionText(change: LedgerChange) = when (change.action.lowercase()) {
    "create", "add", "created" -> "added"
    "update", "updated", "rewrite" -> "updated"
    "delete", "deleted", "forget" -> "removed"
    "merge", "merged" -> "merged with another card"
    "supersede", "superseded", "stale" -> "marked out of date"
    else -> change.action.lowercase()
}

/** One change of the week in words: key "favorite_food" with action "create" reads "Favorite food added". */
internal fun weekChangeText(change: LedgerChange) = ledgerChangeSemantics(change, ledgerActionText(change))

/**
 * Example: an action of "Merged" lowercases to "merged", so the text is the spoken key followed by
 * "merged with another card".
 */
private fun ledgerChangeSemantics(change: LedgerChange, actionText: String) = "${spokenKey(change.key)} $actionText"

@Composable
private fun LedgerChangeHeadline(change: LedgerChange, actionText: String) = Text(ledgerChangeSemantics(change, actionText))

@Composable
private fun LedgerChangeSupporting(change: LedgerChange) {
    // With no note, nothing is emitted in the supporting slot, so no empty line is drawn.
    change.note?.let { Text(it) }
}
