package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ChatAttachment
import com.lorverix.kadeai.net.ChatMessage

/**
 * The slice of chat behavior the native chat drives — a narrow view of [Api]. Kept as an interface so
 * it can be replaced with an in-memory fake.
 */
interface ChatGateway {
    /** Start a turn with attachments; by default the files are dropped and a plain turn is started. */
    suspend fun start(
        text: String,
        conversationId: String?,
        parentId: String?,
        agentId: String?,
        messageId: String,
        files: List<ChatAttachment>,
    ): Api.StartedTurn = start(text, conversationId, parentId, agentId, messageId)

    /**
     * Implementations must provide this plain overload. The attachment variant forwards here,
     * silently dropping files, unless it is overridden.
     */
    suspend fun start(
        text: String,
        conversationId: String?,
        parentId: String?,
        agentId: String?,
        messageId: String,
    ): Api.StartedTurn

    suspend fun messages(id: String): List<ChatMessage>

    suspend fun await(streamId: String)

    suspend fun abort(streamId: String)
}
