package com.lorverix.kadeai.push

/**
 * The destinations a push notification can deep-link to. A link name maps to an internal screen when
 * it's in our native set, else to a web path to open in-app.
 */
data class NotificationRoute(
    /** The app destination: a native screen name (e.g. `conversations`), or `"web"` for a web path. */
    val destination: String,
    /** For a `"web"` destination, the path to open in-app. Empty for native destinations. */
    val path: String = "",
    /** A human title (shown by the web-page screen). */
    val title: String = "",
    /**
     * For the `agent-work` destination, the workflow-run id to open, if it looks like a valid run id.
     * Null for every other destination.
     */
    val runId: String? = null,
    /**
     * For the `web` destination, the raw link NAME (kept distinct from the resolved [path]).
     */
    val name: String = destination,
) {
    companion object {
        /**
         * Resolve a link name + optional run id to a route. A name in our native set opens the matching
         * screen; `agent-work` carries the run id; anything else opens the mapped web page (defaulting to
         * the notifications page).
         */
        fun from(name: String?, runId: String? = null): NotificationRoute {
            // Trim before lowercasing so padded names still match.
            val key = (name ?: "").trim().lowercase()
            // A null or blank name becomes "" and falls to the notifications page. Aliases share a
            // path but keep their own name, so "dictate" opens /transcribe with name "dictate".
            // Unknown names are replaced by "notifications" rather than carried through.
            return when (key) {
                "settings" -> NotificationRoute(destination = "settings")
                "conversations" -> NotificationRoute(destination = "conversations")
                "projects" -> NotificationRoute(destination = "projects")
                // A malformed or missing run id degrades to the run-list home rather than a broken screen.
                "agent-work" -> {
                    // Accept a run id only as "r" plus 8 to 40 lowercase letters or digits, e.g.
                    // "rab12cd34" passes while "Rab12cd34" or "r123" becomes null. Unlike the
                    // name, the run id is not trimmed or lowercased.
                    val validRunId = runId?.takeIf { it.matches(Regex("^r[a-z0-9]{8,40}$")) }
                    // The destination stays agent-work even when the run id was rejected.
                    NotificationRoute(destination = "agent-work", runId = validRunId)
                }
                // Link names mapped to web pages opened in-app.
                "spotter" -> fromWeb(key, path = "/spotter", title = "Your Spotter")
                "transcribe", "dictate" -> fromWeb(key, path = "/transcribe", title = "Transcribe")
                "reading-room", "library" -> fromWeb(key, path = "/library", title = "The Library")
                "builder" -> fromWeb(key, path = "/create-a-character", title = "Create a character")
                "matchmaker" -> fromWeb(key, path = "/matchmaker", title = "Matchmaker")
                "announcements" -> fromWeb(key, path = "/announcements", title = "Announcements")
                "feedback" -> fromWeb(key, path = "/feedback-dashboard", title = "Feedback board")
                "admin" -> fromWeb(key, path = "/usage-dashboard", title = "Usage dashboard")
                "access-requests" -> fromWeb(key, path = "/access-requests", title = "Access requests")
                "brief", "brief-listen" -> fromWeb(key, path = "/brief", title = "Daily brief")
                "describe" -> fromWeb(key, path = "/describe", title = "Describe")
                "games" -> fromWeb(key, path = "/parlor", title = "The Parlor")
                "sound-booth" -> fromWeb(key, path = "/sound-booth", title = "Sound Booth")
                "debate" -> fromWeb(key, path = "/debate-room", title = "Debate Room")
                else -> NotificationRoute(destination = "web", path = "/notifications", title = "Notifications", name = "notifications")
            }
        }

        /** Build a web-page route, keeping the raw link [name]. */
        private fun fromWeb(name: String, path: String, title: String) =
            NotificationRoute(destination = "web", path = path, title = title, name = name)
    }
}
