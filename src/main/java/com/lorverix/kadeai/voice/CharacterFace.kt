package com.lorverix.kadeai.voice

/**
 * The faces the character can show; [panel] is the index of the face's art.
 */
enum class CharacterFace(val panel: Int) {
  /**
   * Panels are explicit, so reordering entries never changes which art a face shows.
   */
  NEUTRAL(0), SMILE(1), LAUGH(2), SURPRISED(3), SKEPTICAL(4), ANGRY(5), SAD(6), WORRIED(7),
  CLOSED(8),
  CURIOUS(9), THOUGHTFUL(10), PLAYFUL(11), CONFIDENT(12), TENDER(13),
  TIRED(14), SERIOUS(15), DELIGHTED(16),
}
