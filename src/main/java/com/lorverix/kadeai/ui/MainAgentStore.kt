package com.lorverix.kadeai.ui

import android.content.SharedPreferences
import com.lorverix.kadeai.net.Agent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainAgentStore(private val prefs: SharedPreferences, private val account: () -> String) {

    /** The saved main agent for the current account. Without a saved name the
     *  fallback name is shown. */
    data class Choice(val id: String?, val name: String)
    companion object {
        const val FALLBACK_NAME = "Kiana"
    }

    /**
     * Keys are built per call, so each account gets separate entries, e.g. key("id") gives
     * "mainAgent.id." followed by the account.
     */
    private fun key(name: String) = "mainAgent.$name.${account()}"

    /**
     * Read once at construction; it follows an account change only after reload() is called.
     */
    private val state = MutableStateFlow(read())
    val current: StateFlow<Choice> get() = state

    private fun read() = Choice(
        prefs.getString(key("id"), null),
        prefs.getString(key("name"), null) ?: FALLBACK_NAME,
    )

    /** Re-reads the saved choice for the current account. */
    fun reload() { state.value = read() }

    fun set(agent: Agent) {
        // apply() writes in the background; the state is updated at once so the UI does not wait
        // for it.
        prefs.edit().putString(key("id"), agent.id).putString(key("name"), agent.name).apply()
        state.value = Choice(agent.id, agent.name)
    }

    /** The saved choice, unless that agent is gone from a non-empty list; otherwise
     *  the agent named like the fallback, if any. */
    fun resolveId(agents: List<Agent>): String? {
        val saved = state.value.id
        // An empty list is treated as unknown, so the saved id is kept rather than dropped.
        if (saved != null && (agents.isEmpty() || agents.any { it.id == saved })) return saved
        // Case-insensitive; the first match wins, and null means no fallback agent exists.
        return agents.firstOrNull { it.name.equals(FALLBACK_NAME, ignoreCase = true) }?.id
    }

    /** Applies a main-agent assignment once per stamp. Returns true only when the stamp
     *  is new and the agent is in the list; otherwise the stamp is not recorded. */
    fun applyAssignment(agentId: String?, stamp: String?, agents: List<Agent>): Boolean {
        if (agentId == null || stamp == null) return false
        // Stamps are stored per account, so the same stamp can still apply under another account.
        if (prefs.getString(key("assignedStamp"), null) == stamp) return false
        val agent = agents.firstOrNull { it.id == agentId } ?: return false
        set(agent)
        prefs.edit().putString(key("assignedStamp"), stamp).apply()
        return true
    }
}
