/*
 * Renders one saved work row as a card for a lazy list. invoke casts the entry at the given index
 * to a JSONObject, picks its title by the coding flag, and uses the nested "result" object when
 * there is one. It then passes these, the coroutine scope, the chat callback and the shared
 * MutableState flags to AgentWorkRowContent, which draws the card body.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Renders the saved work row at the given index as a card. */
class ItemContent(
    private val items: List<Any?>,
    private val coding: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val openChat: (String, String?, String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val blocked: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items or the entry is not a JSONObject.
        val item: JSONObject = items[index] as JSONObject
        // optString returns "" for a missing key, so an absent or blank "task" or "title" both
        // show "Saved request".
        val title: String = item.optString(if (coding.value) {
            "task"
        }  else {
            "title"
        }).ifBlank { "Saved request" }
        // Show the stored result when there is one, otherwise the row itself.
        val result: JSONObject = item.optJSONObject("result") ?: item
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            AgentWorkRowContent(title, item, result, scope, openChat, coding, busy, blocked, status).Content()
        }
    }
}
