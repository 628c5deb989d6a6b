package com.lorverix.kadeai.net

/** One conversation. */
data class Convo(
    val conversationId: String,
    val title: String,
    val agentId: String?,
    val updatedAt: String,
)
