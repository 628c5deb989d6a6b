package com.lorverix.kadeai.ui

import androidx.compose.runtime.MutableState
import com.lorverix.kadeai.net.Api

internal suspend fun saveDiaryEntry(
    entry: Api.DiaryEntry,
    newText: String,
    entries: MutableState<List<Api.DiaryEntry>?>,
    error: MutableState<String?>,
    editingEntry: MutableState<Api.DiaryEntry?>,
) {
    try {
        // The reload runs only if the update returns without throwing, so a failed save leaves the
        // list as it was.
        Api.updateDiary(entry.id, newText)
        loadDiary(entries, error)
    } catch (e: Exception) {
        // A failed save shows its error on the logbook; the editor still closes.
        error.value = e.message ?: "Couldn't save that entry."
    }
    editingEntry.value = null
}

/** Like saveDiaryEntry: a failed delete leaves the list as it was and shows its error, and the editor closes. */
internal suspend fun deleteDiaryEntry(
    entry: Api.DiaryEntry,
    entries: MutableState<List<Api.DiaryEntry>?>,
    error: MutableState<String?>,
    editingEntry: MutableState<Api.DiaryEntry?>,
) {
    try {
        Api.deleteDiary(entry.id)
        loadDiary(entries, error)
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't forget that entry."
    }
    editingEntry.value = null
}
