/*
 * Pages through conversations for a list screen. load starts over and loadMore appends from
 * cursor. Both go through page, which lets one fetch run at a time and keeps the results, cursor,
 * error and blocked flag in Compose state for the screen to read.
 */
package com.lorverix.kadeai.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.Convo

import java.util.concurrent.CancellationException

/** The conversation list's pages, fetched through [fetch] (null for the first page, else the
 * cursor the previous page returned). */
class ConversationListState(private val fetch: suspend (cursor: String?) -> Pair<List<Convo>, String?>) {
    /** null until the first page arrives. */
    var conversations by mutableStateOf<List<Convo>?>(null); private set
    var loading by mutableStateOf(false); private set
    /** Set by a 401, 403 or 429, which stops every later load. */
    var blocked by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /** null when there is no further page. */
    var cursor by mutableStateOf<String?>(null); private set

    /** The first page, replacing the list. */
    suspend fun load() = page(null)

    /** The next page, appended. */
    suspend fun loadMore() { cursor?.let { page(it) } }

    private suspend fun page(after: String?) {
        // A call made while another is loading returns at once, so load() during a loadMore does
        // not restart the list. Once blocked is set, nothing loads again in this instance.
        if (loading || blocked) return
        loading = true
        try {
            val (list, next) = fetch(after)
            // distinctBy keeps the first copy, so the list's keys stay unique when pages overlap.
            conversations = (if (after == null) list else conversations.orEmpty() + list).distinctBy { it.conversationId }
            cursor = next
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure keeps the rows already shown.
            blocked = e is ApiException && e.code in listOf(401, 403, 429)
            error = if (blocked) "Requests stopped. Sign in again or return later."
            else e.message ?: "Couldn't load conversations."
        } finally {
            loading = false
        }
    }
}
