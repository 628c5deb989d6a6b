/*
 * Draws one memory card row in a lazy list and lets a tap open that card for editing. invoke reads
 * the card at the given index. It shows the card's spoken key as the headline and its value
 * beneath, adds a source line above for cards with an agentId, then draws a divider. Tapping
 * writes the card into the shared editingState, so whatever reads that state learns which card was
 * chosen.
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
import com.lorverix.kadeai.net.MemoryCard

internal class MemoryCardItemContent(
    private val items: List<MemoryCard>,
    private val editingState: MutableState<MemoryCard?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the lazy list's item count must follow items.
        val memory = items[index]
        // Remembered per card so the click lambda stays the same across recompositions, while a
        // different card yields a lambda that stores that card instead.
        val openMemory = remember(memory) {
            memoryCardOpen(
                memory = memory,
                editingState = editingState,
            )
        }
        // The spoken description is the spoken key, then ": ", then the value. It is remembered
        // per card, like the click handler.
        val memorySemantics: SemanticsPropertyReceiver.() -> Unit = remember(memory) {
            {
                contentDescription = memoryCardSemantics(memory)
            }
        }
        ListItem(
            headlineContent = {
                MemoryCardHeadline(memory = memory)
            },
            supportingContent = {
                MemoryCardSupporting(memory = memory)
            },
            overlineContent = {
                MemoryCardOverline(memory = memory)
            },
            modifier = Modifier
                .clickable(onClick = openMemory)
                .semantics(mergeDescendants = true, properties = memorySemantics),
        )
        // The divider is emitted inside the same item after the ListItem, so every row, including
        // the last, ends with a line.
        HorizontalDivider()
    }
}

// The row as MemoriesScreen draws it: the spoken key, the value, and which companion knows it.
private fun memoryCardOpen(memory: MemoryCard, editingState: MutableState<MemoryCard?>) = { editingState.value = memory }

private fun memoryCardSemantics(memory: MemoryCard) = "${spokenKey(memory.key)}: ${memory.value}"

@Composable
private fun MemoryCardHeadline(memory: MemoryCard) = Text(spokenKey(memory.key))

@Composable
private fun MemoryCardSupporting(memory: MemoryCard) = Text(memory.value)

// Only companion-owned memories name their source.
@Composable
private fun MemoryCardOverline(memory: MemoryCard) {
    // agentId alone decides whether the line appears at all. When agentId is set but agentName is
    // null, the line reads "From a companion".
    if (memory.agentId != null) Text("From ${memory.agentName ?: "a companion"}")
}
