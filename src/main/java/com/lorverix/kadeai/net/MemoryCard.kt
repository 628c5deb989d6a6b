package com.lorverix.kadeai.net

/** One remembered fact (a memory card). */
data class MemoryCard(val key: String, val value: String, val agentId: String?, val agentName: String?, val updatedAt: String?)
