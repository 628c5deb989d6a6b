package com.lorverix.kadeai.voice

/**
 * The emotional tone of a line, independent of how loud it is. Each expression maps onto a
 * [CharacterFace] panel.
 */
enum class CharacterExpression {
  NEUTRAL,
  WARM,
  AMUSED,
  SERIOUS,
  CONCERNED,
  SKEPTICAL,
  SURPRISED,
  TENDER,
  CALM,
  CONFIDENT,
  PLAYFUL,
  EXCITED,
  SMUG,
  CURIOUS,
  THOUGHTFUL,
  DRY,
  FRUSTRATED,
  ANGRY,
  DISGUSTED,
  AFRAID,
  SAD,
  TIRED;

  /** The panel this expression shows, saying nothing about intensity. */
  val face: CharacterFace
    get() =
      when (this) {
        // NEUTRAL and CALM fall to the else branch and show the neutral face. No expression maps
        // to LAUGH or CLOSED.
        WARM, AMUSED -> CharacterFace.SMILE
        CURIOUS -> CharacterFace.CURIOUS
        THOUGHTFUL -> CharacterFace.THOUGHTFUL
        PLAYFUL, SMUG -> CharacterFace.PLAYFUL
        CONFIDENT -> CharacterFace.CONFIDENT
        TENDER -> CharacterFace.TENDER
        TIRED -> CharacterFace.TIRED
        SERIOUS -> CharacterFace.SERIOUS
        EXCITED -> CharacterFace.DELIGHTED
        SKEPTICAL, DRY -> CharacterFace.SKEPTICAL
        FRUSTRATED, ANGRY, DISGUSTED -> CharacterFace.ANGRY
        SURPRISED -> CharacterFace.SURPRISED
        SAD -> CharacterFace.SAD
        CONCERNED, AFRAID -> CharacterFace.WORRIED
        else -> CharacterFace.NEUTRAL
      }
}
