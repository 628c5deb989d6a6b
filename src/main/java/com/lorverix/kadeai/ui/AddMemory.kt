package com.lorverix.kadeai.ui

import androidx.compose.runtime.MutableState
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.LedgerChange
import com.lorverix.kadeai.net.MemoryCard

internal suspend fun addMemory(
    key: String,
    newValue: MutableState<String>,
    cards: MutableState<List<MemoryCard>?>,
    week: MutableState<List<LedgerChange>>,
    error: MutableState<String?>,
    adding: MutableState<Boolean>,
) {
    try {
        // The text is read once here, at the moment the create call starts.
        Api.createMemory(key, newValue.value)
        // Runs only when createMemory does not throw; otherwise cards and week are not reloaded.
        loadMemories(cards, week, error)
    } catch (e: Exception) {
        // A failed add shows its error on the memories tab; the add form still closes.
        error.value = e.message ?: "Couldn't save that memory."
    }
    adding.value = false
}

/** Like addMemory: a failed save leaves the list as it was and shows its error, and the sheet closes either way. */
internal suspend fun saveMemory(
    card: MemoryCard,
    newValue: String,
    cards: MutableState<List<MemoryCard>?>,
    week: MutableState<List<LedgerChange>>,
    error: MutableState<String?>,
    selected: MutableState<MemoryCard?>,
) {
    try {
        Api.updateMemory(card, newValue)
        loadMemories(cards, week, error)
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't update that memory."
    }
    selected.value = null
}

internal suspend fun deleteMemory(
    card: MemoryCard,
    cards: MutableState<List<MemoryCard>?>,
    week: MutableState<List<LedgerChange>>,
    error: MutableState<String?>,
    selected: MutableState<MemoryCard?>,
) {
    try {
        Api.deleteMemory(card)
        loadMemories(cards, week, error)
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't forget that memory."
    }
    selected.value = null
}
