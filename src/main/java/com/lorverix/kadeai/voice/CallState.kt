/*
 * Immutable snapshot of a voice call; its defaults describe an inactive, unmuted call with no
 * agent, conversation, captions or error.
 */
package com.lorverix.kadeai.voice

data class CallState(
  val active: Boolean = false,
  val status: String = "Ready to call",
  val agentId: String? = null,
  val name: String = "Companion",
  val conversationId: String? = null,
  val muted: Boolean = false,
  val speaker: Boolean = false,
  val userCaption: String = "",
  val agentCaption: String = "",
  val error: String? = null,
  val activity: CharacterActivity = CharacterActivity.IDLE,
)
