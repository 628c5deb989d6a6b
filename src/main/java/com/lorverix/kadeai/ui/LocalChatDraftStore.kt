package com.lorverix.kadeai.ui

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Device-local [ChatDraftStore] -- drafts are saved per signed-in account in the given preferences.
 *
 * A route move drops the old route's entry.
 */
class LocalChatDraftStore(
    private val prefs: SharedPreferences,
    private val account: String
) : ChatDraftStore {

    /**
     * Building the key as JSON keeps account and route apart, so a separator inside either value
     * cannot make two different pairs share a key.
     */
    private fun key(route: String): String = JSONObject().put("account", account).put("route", route).toString()

    override fun load(route: String): Map<String, String>? {
        // Without an account, drafts are neither read nor written.
        if (account.isBlank()) return null
        val stored = prefs.getString(key(route), null) ?: return null
        return try {
            val json = JSONObject(stored)
            json.keys().asSequence().associateWith { json.getString(it) }
        } catch (e: Exception) {
            null // corrupt entry -- start fresh
        }
    }

    override fun save(route: String, state: Map<String, String>, previousRoute: String?) {
        if (account.isBlank()) return
        val editor = prefs.edit()
        // an empty map (cleared draft) still writes, serialized as "{}", which load() reads back
        // as an empty Map.
        editor.putString(key(route), JSONObject(state).toString())
        // The old route's entry is removed in the same edit, so both changes are applied together.
        if (previousRoute != null && previousRoute != route) {
            editor.remove(key(previousRoute))
        }
        editor.apply()
    }
}
