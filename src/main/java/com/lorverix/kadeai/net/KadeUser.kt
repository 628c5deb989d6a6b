package com.lorverix.kadeai.net

/** The signed-in account. */
data class KadeUser(val id: String, val name: String, val email: String, val role: String)
