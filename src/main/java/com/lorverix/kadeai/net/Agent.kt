/*
 * Immutable agent record; as a data class it compares by value.
 */
package com.lorverix.kadeai.net

/**
 * Only avatarUrl may be null.
 */
data class Agent(val id: String, val name: String, val description: String, val avatarUrl: String?)
