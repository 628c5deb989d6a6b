package com.lorverix.kadeai.net

/** One conversation; the conversation list also names its companion and its last message. */
data class Convo(
    val conversationId: String,
    val title: String,
    val agentId: String?,
    val updatedAt: String,
    val agentName: String = "",
    val lastMessageAt: String = "",
    val lastMessageSnippet: String = "",
)
