package com.lorverix.kadeai.net

/**
 * One chat message. [isUser] tells the user's own messages from the others.
 */
data class ChatMessage(
    val messageId: String,
    val isUser: Boolean,
    val sender: String,   // who said this
    val text: String,
    val think: String?,   // reasoning text, if any
    val createdAt: String,
    val pending: Boolean = false,
    val unfinished: Boolean = false,
    val error: Boolean = false,
    val parentMessageId: String? = null,
    // The agent that said this, if any.
    val speakerAgentId: String? = null,
)
