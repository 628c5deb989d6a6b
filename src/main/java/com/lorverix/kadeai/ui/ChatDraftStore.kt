package com.lorverix.kadeai.ui

/**
 * Contract for the native chat's composer-draft persistence, kept as an interface so it can be
 * replaced with a fake store.
 */
interface ChatDraftStore {
    /** The saved drafts for [route], or null when none are stored. */
    fun load(route: String): Map<String, String>?

    /** Save the drafts in [state] for [route], with the route being left, if any, as [previousRoute]. */
    fun save(route: String, state: Map<String, String>, previousRoute: String? = null)
}
