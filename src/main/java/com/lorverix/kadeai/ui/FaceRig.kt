/*
 * Picks the face, mouth and nuance sheet drawables for one of four companions by id, and fixes the
 * crop rectangles shared by every rig.
 */
package com.lorverix.kadeai.ui

import android.graphics.RectF
import com.lorverix.kadeai.R
import com.lorverix.kadeai.voice.CharacterMotion

/**
 * An animated companion's face sheets (3x3 panels each: [faces] holds the faces up to the
 * closed eyes, [mouths] the visemes, [nuance] the faces from 9 on) and the regions of a panel,
 * in fractions, that CharacterPortrait crops: the [face] for expressions, the [mouth] and the [eyes].
 */
internal data class FaceRig(val faces: Int, val mouths: Int, val nuance: Int) {
    /**
     * Fractions of a panel as left, top, right, bottom: on a 300-pixel panel, the face crop runs
     * from 45 to 255 across and from 30 to 270 down.
     */
    val face = RectF(0.15f, 0.10f, 0.85f, 0.90f)
    val mouth = RectF(0.30f, 0.58f, 0.70f, 0.86f)
    val eyes = RectF(0.18f, 0.24f, 0.82f, 0.52f)

    companion object {
        /** The rig of one of the four animated companions; null for any other. */
        fun forAgent(agentId: String): FaceRig? = when (agentId) {
            // The Int fields hold drawable resource ids, not sizes or counts.
            CharacterMotion.DELLA_ID ->
                FaceRig(R.drawable.character_della_faces, R.drawable.character_della_mouths, R.drawable.character_della_nuance)
            CharacterMotion.HARLEY_ID ->
                FaceRig(R.drawable.character_harley_faces, R.drawable.character_harley_mouths, R.drawable.character_harley_nuance)
            CharacterMotion.KIANA_ID ->
                FaceRig(R.drawable.character_kiana_faces, R.drawable.character_kiana_mouths, R.drawable.character_kiana_nuance)
            CharacterMotion.LILLY_ID ->
                FaceRig(R.drawable.character_lilly_faces, R.drawable.character_lilly_mouths, R.drawable.character_lilly_nuance)
            else -> null
        }
    }
}
