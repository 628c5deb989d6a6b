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
    } catch (_: Exception) {
        // A failed save is ignored; the editor still closes.
    }
    editingEntry.value = null
}

/** Like saveDiaryEntry: a failed delete leaves the list as it was, and the editor closes. */
internal suspend fun deleteDiaryEntry(
    entry: Api.DiaryEntry,
    entries: MutableState<List<Api.DiaryEntry>?>,
    error: MutableState<String?>,
    editingEntry: MutableState<Api.DiaryEntry?>,
) {
    try {
        Api.deleteDiary(entry.id)
        loadDiary(entries, error)
    } catch (_: Exception) {
    }
    editingEntry.value = null
}
