/*
 * Tests work history in two ways. In the UI, StandIns pages two rows at a time and fails one
 * request with 429. Direct calls to loadAgentWork use a fetch lambda that logs each path, then
 * returns a set JSON reply or throws ApiException. The mutable states passed in are the ones
 * loadAgentWork writes, so each assertion reads the state one load leaves behind.
 */
package com.lorverix.kadeai.tools

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.lorverix.kadeai.AppTest
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.stubs.StandIns
import com.lorverix.kadeai.ui.loadAgentWork
import com.lorverix.kadeai.ui.workStatus
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h2400dp")
class WorkHistoryTest : AppTest(signedIn = true) {
    @Test
    fun pagesStopsOnRefusalAndOpensASavedChat() {
        // With a page size of 2, the first page shows 2 requests and Load 50 more adds the third.
        StandIns.pageSize = 2
        openMore()
        tap("Work history")
        waitForText("2 saved requests shown.")
        tap("Load 50 more")
        waitForText("3 saved requests shown.")
        // A 429 on the tasks path makes Refresh fail as a refusal: the list is blocked and Refresh
        // is disabled until Try loading again succeeds.
        StandIns.failNext(429, "api/agents/chat/tasks")
        tap("Refresh")
        waitForText("Requests stopped. Sign in again or return later.")
        rule.onNodeWithText("Refresh").assertIsNotEnabled()
        tap("Try loading again")
        waitForText("2 saved requests shown.")
        tap("Coding jobs")
        waitForText("Make Enter submit the sign-in form")
        tap("Chat work")
        tap("Open in Conversations")
        waitForText("What should I cook tonight with")
        waitForText("Kiana here.", substring = true)
    }

    @Test
    fun opensACodingJobInItsOwnView() {
        openMore()
        tap("Work history")
        waitForText("saved requests shown.", substring = true)
        tap("Coding jobs")
        // Opening a job fetches that job by its run id and shows it alone, and Chat work is not
        // enabled in that view.
        tap("Open in Harness")
        waitForText("1 saved requests shown.")
        assertTrue(StandIns.received.any { it.path == "/api/kade/harness/jobs/r0000000003" })
        rule.onNodeWithText("Chat work").assertIsNotEnabled()
        back()
        waitForText("Work history")
    }

    @Test
    fun statusWordsJobLinksAndCursors() = runBlocking<Unit> {
        // Each status word maps to a label. An empty word and one with no mapping, such as queued,
        // both give Status unavailable.
        assertEquals(
            listOf("Working", "Starting", "Checks passed", "Reply saved", "Could not finish", "Stopped",
                "Interrupted; check the saved result", "Status unavailable", "Status unavailable"),
            listOf("running", "starting", "done", "completed", "failed", "stopped", "interrupted", "", "queued").map(::workStatus),
        )
        val asked = mutableListOf<String>()
        var reply = "{}"
        var refusal: Int? = null
        val busy = mutableStateOf(false)
        val blocked = mutableStateOf(false)
        val status = mutableStateOf("")
        val coding = mutableStateOf(false)
        val rows = mutableStateOf(listOf<JSONObject>())
        val cursor = mutableStateOf<String?>(null)
        val more = mutableStateOf(false)
        // Wraps loadAgentWork with a fetch that records the path, throws when refusal is set, and
        // otherwise parses reply. The Boolean? state is passed as true on every call.
        suspend fun load(runId: String? = null, append: Boolean = false) = loadAgentWork(runId, {
            asked += it
            refusal?.let { code -> throw ApiException("Refused", code) }
            JSONObject(reply)
        }, busy, blocked, status, mutableStateOf<Boolean?>(true), coding, rows, cursor, more, append)
        fun ids() = rows.value.map { it.optString(if (coding.value) "runId" else "taskId") }

        // A run id with path characters is rejected before any request, so asked stays empty.
        load("r../../x")
        assertEquals("This job link is invalid.", status.value)
        assertTrue(asked.isEmpty())
        reply = """{"tasks":[{"taskId":"a"}],"nextCursor":"2026 a"}"""
        load()
        assertTrue(more.value)
        // The cursor 2026 a is form-encoded as before=2026+a. The repeated row a is dropped,
        // leaving a and b, and a reply that returns the same cursor again ends paging.
        reply = """{"tasks":[{"taskId":"a"},{"taskId":"b"}],"nextCursor":"2026 a"}"""
        load(append = true)
        assertEquals("api/agents/chat/tasks?before=2026+a", asked.last())
        assertEquals(listOf("a", "b"), ids())
        assertFalse(more.value)
        // A fresh load with a null nextCursor clears the cursor and turns paging off.
        reply = """{"tasks":[{"taskId":"c"}],"nextCursor":null}"""
        load()
        assertNull(cursor.value)
        assertFalse(more.value)

        // Coding jobs page by offset: after one row with hasMore true, the appended load asks for
        // offset=1.
        coding.value = true
        reply = """{"jobs":[{"runId":"r1"}],"hasMore":true}"""
        load()
        load(append = true)
        assertEquals("api/kade/harness/jobs?offset=1", asked.last())
        // Opening rabcdefgh1 when the reply carries a different runId leaves the rows as r1. Only
        // a matching runId replaces the rows with that one job and turns paging off.
        reply = """{"runId":"rzzzzzzzz9"}"""
        load("rabcdefgh1")
        assertEquals("api/kade/harness/jobs/rabcdefgh1", asked.last())
        assertEquals(listOf("r1"), ids())
        reply = """{"runId":"rabcdefgh1"}"""
        load("rabcdefgh1")
        assertEquals(listOf("rabcdefgh1"), ids())
        assertFalse(more.value)

        // A 500 does not block. A 403 does, and after it load sends nothing, so asked.size stays
        // the same.
        refusal = 500
        load()
        assertFalse(blocked.value)
        refusal = 403
        load()
        assertTrue(blocked.value)
        val sent = asked.size
        load()
        assertEquals(sent, asked.size)
    }
}
