package com.lorverix.kadeai.ui

import android.content.SharedPreferences
import com.lorverix.kadeai.net.Agent
import com.lorverix.kadeai.net.Api
import java.util.concurrent.CancellationException

/**
 * Process-wide access to the "main agent" state for the chat screen.
 */
object MainAgent {
    lateinit var store: MainAgentStore
        private set

    /** Cached for the session. */
    private var roster: List<Agent>? = null

    fun init(prefs: SharedPreferences) {
        // Later calls are ignored, even with different preferences.
        if (!this::store.isInitialized) {
            // The lambda reads userId each time it is invoked, not once here.
            store = MainAgentStore(prefs) { prefs.getString("userId", "") ?: "" }
        }
    }

    /**
     * Only a successful fetch is cached. A failed fetch throws and the next call tries again.
     */
    suspend fun roster(): List<Agent> = roster ?: Api.agents().also { roster = it }

    /** Drops the cached roster and reloads the store, if initialized. */
    fun forget() {
        roster = null
        if (this::store.isInitialized) {
            store.reload()
        }
    }

    /**
     * Reloads the store and applies the server's assigned agent, if any. A failed roster fetch
     * leaves the store as reloaded.
     */
    suspend fun sync() {
        if (!this::store.isInitialized) return
        store.reload()
        val defaults = Api.agentDefaults() ?: return
        val assignedId = defaults.assignedId ?: return
        val list = try {
            roster()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        store.applyAssignment(assignedId, defaults.assignedStamp, list)
    }

    /**
     * Resolve the agent a new message should be assigned to. Fetches and caches the agent roster
     * on first use; falls back to an empty roster if the fetch fails.
     */
    suspend fun resolve(): Agent? {
        val roster = try {
            roster()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        val id = store.resolveId(roster) ?: return null
        // The id may be missing from the roster, for example after a failed fetch, so a
        // placeholder agent is built from the stored name.
        return roster.firstOrNull { it.id == id }
            ?: Agent(id, store.current.value.name, "", null)
    }
}
