/*
 * The character's current phase: idle, listening, thinking or speaking.
 */
package com.lorverix.kadeai.voice

enum class CharacterActivity { IDLE, LISTENING, THINKING, SPEAKING }
