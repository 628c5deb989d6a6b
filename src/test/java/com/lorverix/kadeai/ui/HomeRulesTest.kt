/*
 * Tests two home-screen pieces without UI. MainAgentStore keeps the chosen main agent and the last
 * assignment stamp in shared preferences, per account. ConversationListState pages conversations
 * through a fetch lambda that takes a cursor and returns rows with the next cursor. Changing
 * account and calling reload switches the store to that account's saved state.
 */
package com.lorverix.kadeai.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorverix.kadeai.net.Agent
import com.lorverix.kadeai.net.ApiException
import com.lorverix.kadeai.net.Convo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeRulesTest {
    private var account = "a"
    /**
     * The lambda reads account on each use, so setting the field and calling reload switches
     * accounts.
     */
    private val store = MainAgentStore(
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("t", Context.MODE_PRIVATE)
    ) { account }
    private val della = Agent("d", "Della", "", null)
    private val lilly = Agent("l", "Lilly", "", null)
    private val kiana = Agent("k", "kiana", "", null)

    @Test
    fun choiceAndAssignmentStampAreKeptPerAccount() {
        // The first stamp s1 applies d. After the user picks l, the same stamp is refused, and id
        // x is refused because no listed agent has it.
        assertTrue(store.applyAssignment("d", "s1", listOf(della, lilly)))
        store.set(lilly)
        assertFalse(store.applyAssignment("d", "s1", listOf(della, lilly)))
        assertFalse(store.applyAssignment("x", "s2", listOf(della, lilly)))
        assertEquals(MainAgentStore.Choice("l", "Lilly"), store.current.value)
        // Account b has no choice yet, so it gets a null id with FALLBACK_NAME, and its stamps are
        // separate, so s1 applies again. Back on a, l is still chosen, and the new stamp s2
        // replaces it with d.
        account = "b"
        store.reload()
        assertEquals(MainAgentStore.Choice(null, MainAgentStore.FALLBACK_NAME), store.current.value)
        assertTrue(store.applyAssignment("d", "s1", listOf(della)))
        account = "a"
        store.reload()
        assertEquals("l", store.current.value.id)
        assertTrue(store.applyAssignment("d", "s2", listOf(della)))
        assertEquals("d", store.current.value.id)
    }

    @Test
    fun resolveIdFallsBackToKianaOrNothing() {
        // With no choice, k is used if listed, else null. A saved choice is kept for an empty list
        // or one that contains it, but a list without it falls back to k.
        assertEquals("k", store.resolveId(listOf(della, kiana)))
        assertNull(store.resolveId(listOf(della)))
        store.set(lilly)
        assertEquals("l", store.resolveId(emptyList()))
        assertEquals("l", store.resolveId(listOf(lilly, kiana)))
        assertEquals("k", store.resolveId(listOf(della, kiana)))
    }

    private fun convo(id: String) = Convo(id, "T$id", null, "")
    private fun ids(state: ConversationListState) = state.conversations?.map { it.conversationId }

    @Test
    fun pagesFollowTheCursorWithoutDuplicates() = runBlocking {
        val asked = mutableListOf<String?>()
        val state = ConversationListState { cursor ->
            asked += cursor
            // The first page gives 1 and 2 with cursor c2, and the second gives 2 and 3 with a
            // null cursor. The duplicate 2 is dropped, and the third loadMore sends nothing
            // because the cursor is null.
            if (cursor == null) listOf(convo("1"), convo("2")) to "c2" else listOf(convo("2"), convo("3")) to null
        }
        state.load()
        state.loadMore()
        state.loadMore()
        assertEquals(listOf(null, "c2"), asked)
        assertEquals(listOf("1", "2", "3"), ids(state))
        assertNull(state.cursor)
        // A fresh load starts again from the first page and replaces the rows.
        state.load()
        assertEquals(listOf("1", "2"), ids(state))
    }

    @Test
    fun refusalsBlockLaterLoadsOtherErrorsKeepRowsAndRetry() = runBlocking {
        // Each of 401, 403 and 429 blocks the list, so the second load makes no call.
        for (code in listOf(401, 403, 429)) {
            var calls = 0
            val state = ConversationListState { calls++; throw ApiException("no", code) }
            state.load()
            state.load()
            assertTrue(state.blocked)
            assertEquals(1, calls)
        }
        var fail = false
        // A 500 during loadMore sets error to the exception's message but keeps the rows and does
        // not block. The next successful load clears error.
        val state = ConversationListState { if (fail) throw ApiException("Down (500).", 500) else listOf(convo("1")) to "c" }
        state.load()
        fail = true
        state.loadMore()
        assertFalse(state.blocked)
        assertEquals("Down (500).", state.error)
        assertEquals(listOf("1"), ids(state))
        fail = false
        state.load()
        assertNull(state.error)
    }
}
