package com.lorverix.kadeai

import java.util.UUID

/** The screens of the app. */
sealed class Screen {
    /**
     * Screens without arguments are data objects: one shared instance each, equal to itself and
     * printed by name.
     */
    data object Login : Screen()
    data object Agents : Screen()

    /** Picker for the main agent. */
    data object ChooseMainAgent : Screen()
    data object Conversations : Screen()

    /**
     * A chat. [conversationId] null = a brand-new chat; [agentId] is the agent
     * the chat is for. [sessionKey] defaults to [conversationId], or to a fresh
     * random id for a new chat.
     */
    data class Chat(
        val conversationId: String?,
        val agentId: String?,
        val title: String,
        val sessionKey: String = conversationId ?: UUID.randomUUID().toString(),
    ) : Screen()

    data object Projects : Screen()

    data object Tools : Screen()

    data object Memories : Screen()
    data object Import : Screen()
    data object Settings : Screen()

    /** A web page shown inside the app; [path] picks the page. */
    data class Web(val path: String, val title: String) : Screen()

    /**
     * Unlike Chat, a call gets no session key, so two calls with the same fields compare equal as
     * data class values.
     */
    data class Call(val conversationId: String?, val agentId: String?, val title: String) : Screen()

    /** One work run; [runId] may be null. */
    data class Work(val runId: String? = null) : Screen()
}
