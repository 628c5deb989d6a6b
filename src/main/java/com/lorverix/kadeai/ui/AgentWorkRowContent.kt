/*
 * Renders one agent work item as a Compose card and lets the user reopen its saved conversation.
 * Content reads display fields from the row and result JSON, picks the status key by the shared
 * coding flag and shows spending when present. The button calls openSavedChat, which fetches the
 * conversation through Api on the given scope and passes its id, agent and title to openChat. The
 * busy, blocked and status states are shared with the caller: busy covers the request, blocked
 * records refusals and status carries the failure message.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Agent Work row with the saved-chat continuation for non-coding jobs. */
class AgentWorkRowContent(
  private val title: String,
  private val row: JSONObject,
  private val result: JSONObject,
  private val scope: CoroutineScope,
  private val openChat: (conversationId: String, agentId: String?, title: String) -> Unit,
  private val coding: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val blocked: MutableState<Boolean>,
  private val status: MutableState<String>,
) {
  @Composable
  fun Content() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(title, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { heading() })
      // Coding rows keep their status under "state", other rows under "status".
      val statusField = if (coding.value) "state" else "status"
      Text(workStatus(row.optString(statusField)))
      if (row.optBoolean("needsAttention"))
        Text("Review this result before continuing or publishing.")
      // The "error" text comes from the row, and every other field comes from the result.
      listOf("error", "summary", "answer", "spokenDiff", "spokenTrace").forEach { field ->
        val source = if (field == "error") row else result
        val value = source.optString(field)
        // Skips blank values and the literal text "null".
        if (value.isNotBlank() && value != "null") {
          SelectionContainer { Text(value) }
        }
      }
      result.optJSONObject("spending")?.let { spending ->
        Text("Confirmed cost: $${spending.optDouble("confirmedUsd", 0.0)}. Limit: $${spending.optDouble("limitUsd", 0.0)}.")
        if (!spending.optBoolean("complete"))
          Text("Costs are incomplete. Reserved: $${spending.optDouble("reservedUsd", 0.0)}.")
      }
      if (!coding.value && row.optBoolean("canOpenConversation")) {
        // Disabled while a request runs and after a refusal, so taps cannot start overlapping
        // fetches.
        Button(onClick = ::openSavedChat, enabled = !busy.value && !blocked.value) {
          Text("Open in Conversations")
        }
      }
    }
  }

  /** Opens the saved chat as the server holds it: that conversation, its companion and title. */
  fun openSavedChat() {
    scope.launch {
      busy.value = true
      try {
        val detail = Api.savedConversation(row.getString("conversationId"))
        openChat(detail.conversationId, detail.agentId, detail.title)
      } catch (exception: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing the failure message.
        throw exception
      } catch (exception: Exception) {
        // Only 401, 403 and 429 set blocked, and any other failure clears it so the button works
        // again.
        blocked.value = (exception as? ApiException)?.code in listOf(401, 403, 429)
        status.value = "Couldn't open this saved chat. It may have been deleted or the connection dropped."
      } finally {
        // Runs on success, failure and cancellation, so busy is always released.
        busy.value = false
      }
    }
  }
}
