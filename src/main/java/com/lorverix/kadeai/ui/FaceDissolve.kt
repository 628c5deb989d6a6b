/*
 * Tracks the last two faces and when the newest one arrived, and turns elapsed time into a pair of
 * opacities for a 180 ms cross-fade.
 */
package com.lorverix.kadeai.ui

import com.lorverix.kadeai.voice.CharacterFace

/**
 * The cross-fade between faces: when the face changes, the new one fades in over [FADE_NANOS]
 * while the one it replaces fades out.
 */
internal class FaceDissolve {
    private var current = CharacterFace.NEUTRAL
    private var previous = CharacterFace.NEUTRAL
    private var since = 0L

    /** The face to show from [nowNanos] on. */
    fun update(face: CharacterFace, nowNanos: Long) {
        // Repeating the same face keeps the fade timing, so calling this every frame does no harm.
        if (face == current) return
        previous = current
        current = face
        since = nowNanos
    }

    /** The faces to draw over the base at [nowNanos], each with its opacity. */
    fun layers(nowNanos: Long): List<Pair<CharacterFace, Float>> {
        // Halfway through, at 90 ms, t is 0.5 and both faces draw at 0.5.
        val t = ((nowNanos - since).toFloat() / FADE_NANOS).coerceIn(0f, 1f)
        return listOf(previous to 1f - t, current to t)
    }

    private companion object {
        const val FADE_NANOS = 180_000_000f
    }
}
