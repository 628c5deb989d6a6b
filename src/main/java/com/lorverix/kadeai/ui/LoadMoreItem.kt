/*
 * Renders a "Load more" button that fetches more agent work rows. Each click launches
 * loadAgentWork in the caller's scope with append = true, passing the row list, cursor and more
 * states along with the status and coding flags.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LoadMoreItem(
    scope: CoroutineScope,
    runId: String?,
    loadObject: suspend (String) -> JSONObject,
    rows: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    more: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    status: MutableState<String>,
    codingAllowed: MutableState<Boolean?>,
    coding: MutableState<Boolean>,
) {
    // Reading busy and blocked here recomposes the button when either changes, so it is disabled
    // while either is true.
    Button(
        modifier = Modifier.padding(16.dp),
        enabled = !busy.value && !blocked.value,
        onClick = {
            scope.launch {
                // onClick returns at once; this coroutine belongs to scope and is cancelled if
                // that scope is cancelled.
                loadAgentWork(
                    runId,
                    loadObject,
                    busy,
                    blocked,
                    status,
                    codingAllowed,
                    coding,
                    rows,
                    cursor,
                    more,
                    append = true,
                )
            }
        },
    ) { Text("Load more") }
}
