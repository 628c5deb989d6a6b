/*
 * Forwards every ChatGateway call unchanged to the matching Api function, so chat code can load
 * messages and start, await or abort turns against the platform.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ChatAttachment
import com.lorverix.kadeai.net.ChatMessage

/** ChatGateway backed by the platform Api. */
object PlatformChat : ChatGateway {
    override suspend fun messages(id: String): List<ChatMessage> = Api.messages(id)
    override suspend fun start(text: String, conversationId: String?, parentId: String?, agentId: String?, messageId: String): Api.StartedTurn =
        Api.startTurn(text, conversationId, parentId, agentId, messageId)
    /**
     * Same as the other start, but passes attachments through to Api.startTurn.
     */
    override suspend fun start(text: String, conversationId: String?, parentId: String?, agentId: String?, messageId: String, files: List<ChatAttachment>): Api.StartedTurn =
        Api.startTurn(text, conversationId, parentId, agentId, messageId, files)
    /**
     * The block body returns Unit, so any value from Api.awaitTurn is dropped.
     */
    override suspend fun await(streamId: String) { Api.awaitTurn(streamId) }
    override suspend fun abort(streamId: String) { Api.abortTurn(streamId) }
}
