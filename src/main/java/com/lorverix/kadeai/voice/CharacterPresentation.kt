/*
 * Holds what a character is doing, its expression, how far that expression has played out and
 * whether it is laughing, and derives a single face from these.
 */
package com.lorverix.kadeai.voice

/** Character-level performance state. */
data class CharacterPresentation(
  val activity: CharacterActivity = CharacterActivity.IDLE,
  val expression: CharacterExpression = CharacterExpression.NEUTRAL,
  val elapsed: Double = 0.0,
  val laughing: Boolean = false
) {
  val face: CharacterFace
    get() = when {
      // Laughing overrides everything; a neutral expression takes its face from the thinking or
      // listening activity, and otherwise the expression supplies its own face.
      laughing -> CharacterFace.LAUGH
      expression == CharacterExpression.NEUTRAL &&
        activity == CharacterActivity.THINKING -> CharacterFace.THOUGHTFUL
      expression == CharacterExpression.NEUTRAL &&
        activity == CharacterActivity.LISTENING -> CharacterFace.CURIOUS
      else -> expression.face
    }

  companion object {
    val IDLE = CharacterPresentation()
  }
}
