/*
 * Turns a character id, a clock in seconds and a speaking level into a Pose of head, face and
 * mouth values for a caller to apply each frame. pose hashes the id with seed, and that number
 * shifts blink timing and drives viseme. It then adds speech, activity and expression terms on top
 * of sine drift. Extra wander, glance and breathing scale apply only to ids in ANIMATED_IDS, while
 * prepared checks that an avatar URL names the image file expected for an id.
 */
package com.lorverix.kadeai.voice

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Procedural idle and speaking motion for character portraits: blink, head
 * tilt and lift, brow, mouth shape and a slight breathing scale.
 */
object CharacterMotion {
  const val DELLA_ID = "agent_BSOLa3eNEZyjs-7abCjMt"
  const val KIANA_ID = "agent_6llV0eMu4fmIaj8f2x1Sb"
  const val HARLEY_ID = "agent_d26Mtu8mgOzkVGQECqO1a"
  const val LILLY_ID = "agent_JhouuajXMYsfhCTVMQCv_"

  const val DELLA_FILE =
    "agent-agent_BSOLa3eNEZyjs-7abCjMt-avatar-1788941611099.png"
  const val KIANA_FILE =
    "agent-agent_6llV0eMu4fmIaj8f2x1Sb-avatar-1789863013865.png"
  const val HARLEY_FILE =
    "agent-agent_d26Mtu8mgOzkVGQECqO1a-avatar-1789921519491.png"
  const val LILLY_FILE =
    "agent-agent_JhouuajXMYsfhCTVMQCv_-avatar-1783012583668.png"

  /**
   * An id absent from this map is never counted as prepared.
   */
  private val FILES = mapOf(
    DELLA_ID to DELLA_FILE,
    KIANA_ID to KIANA_FILE,
    HARLEY_ID to HARLEY_FILE,
    LILLY_ID to LILLY_FILE
  )

  val ANIMATED_IDS = listOf(HARLEY_ID, LILLY_ID, KIANA_ID, DELLA_ID)

  /**
   * The defaults form the rest pose returned for inactive or invalid input, and a scale of 1 means
   * no resizing.
   */
  data class Pose(
    val mouth: Float = 0f,
    val blink: Float = 0f,
    val tilt: Float = 0f,
    val lift: Float = 0f,
    val brow: Float = 0f,
    val viseme: Int = 0,
    val scale: Float = 1f
  )

  fun prepared(agentId: String?, avatarUrl: String?): Boolean {
    // The query string is dropped before the last path segment is taken, so a URL ending in
    // DELLA_FILE?v=2 still matches DELLA_ID.
    val name = avatarUrl?.substringBefore('?')?.substringAfterLast('/') ?: return false
    return agentId != null && FILES[agentId] == name
  }

  /**
   * Applies smoothstep easing, then snaps to sixteenths: 0.25 eases to 0.15625, times 16 is 2.5,
   * which rounds to 3, giving 0.1875.
   */
  fun blend(value: Float): Float {
    if (value.isNaN() || value.isInfinite()) return 0f
    val clamped = value.coerceIn(0f, 1f)
    val eased = clamped * clamped * (3f - 2f * clamped)
    return (eased * 16f).roundToInt() / 16f
  }

  /**
   * Picks a mouth shape for the current 0.14 s time bucket from a seeded
   * hash, banded by speaking strength. Quiet or invalid input gives shape 0.
   */
  fun viseme(seconds: Double, envelope: Double, seed: Long): Int {
    if (!envelope.isFinite() || envelope <= 0.06 || !seconds.isFinite() || seconds < 0.0) return 0
    // Adding one keeps bucket 0 from hashing to the bare seed; seconds 0.30 gives 0.30/0.14 = 2,
    // so bucket 3.
    val bucket = ((seconds / 0.14).toLong() and 0xFFFFFFFFL) + 1L
    var hash = ((bucket * 2_654_435_761L) and 0xFFFFFFFFL) xor seed
    // Masking to 32 bits at each step keeps roll in [0, 1).
    hash = (hash xor (hash ushr 15)) * 2_246_822_519L and 0xFFFFFFFFL
    val roll = (hash xor (hash ushr 13)).toDouble() / 4294967296.0
    // The envelope picks the band and roll picks the shape within it, so envelope 0.4 with roll
    // 0.5 gives 5.
    return when {
      envelope < 0.25 -> when {
        roll < 0.60 -> 1
        roll < 0.80 -> 4
        else -> 7
      }
      envelope < 0.55 -> when {
        roll < 0.45 -> 2
        roll < 0.75 -> 5
        else -> 4
      }
      else -> when {
        roll < 0.40 -> 3
        roll < 0.75 -> 8
        else -> 2
      }
    }
  }

  fun pose(
    id: String,
    seconds: Double,
    level: Double,
    active: Boolean,
    presentation: CharacterPresentation = CharacterPresentation.IDLE
  ): Pose {
    if (!active || !seconds.isFinite() || seconds < 0.0) return Pose()
    val seed = seed(id)
    // seed is never negative, so jitter lies in [0, 0.999), and it shifts each id's blink period
    // and phase.
    val jitter = (seed % 1000L).toDouble() / 1000.0
    val blinkCycle = 4.3 + jitter * 0.8
    val raw = seconds + jitter * blinkCycle
    val local = raw % blinkCycle
    val index = kotlin.math.floor(raw / blinkCycle)
    // Cycles whose index is 1 mod 3 add an early 0.16 s half-sine blink before the usual final
    // 0.20 s one, giving a double blink.
    val blink = when {
      index % 3.0 == 1.0 && local > blinkCycle - 0.52 && local < blinkCycle - 0.36 ->
        sin(((local - blinkCycle + 0.52) / 0.16) * PI)
      local > blinkCycle - 0.20 ->
        sin(((local - blinkCycle + 0.20) / 0.20) * PI)
      else -> 0.0
    }
    // Levels at or below 0.008 give 0 and levels from 0.208 up saturate at 1; level 0.108 gives
    // 0.5.
    val speak = if (level.isFinite()) ((level - 0.008) * 5).coerceIn(0.0, 1.0) else 0.0
    val offset = when (id) {
      DELLA_ID -> 0.72
      LILLY_ID -> 1.18
      HARLEY_ID -> 0.83
      else -> 1.0
    }
    // The two sines sum to at most 0.6 of sway, and offset sets each character's speed.
    var tilt = sin(0.30 * raw * offset) * 0.28 +
      sin(0.70 * raw * offset) * 0.32
    var lift = sin(1.10 * raw * offset) * (0.40 * speak + 0.18)
    if (presentation.activity == CharacterActivity.LISTENING) {
      // Adds a nod during the last 0.9 of each 7.3-second period of raw.
      lift += if (raw % 7.3 > 6.4) sin(((raw % 7.3) - 6.4) / 0.9 * PI) * 0.75 else 0.0
      tilt *= 1.3
    } else if (presentation.activity == CharacterActivity.THINKING) {
      tilt += offset * 0.5
    }
    // elapsed is clamped to 0..1, so an expression boost rises and falls once as a half-sine.
    val pulse = sin(presentation.elapsed.coerceIn(0.0, 1.0) * PI)
    when (presentation.expression) {
      CharacterExpression.AMUSED -> lift += pulse * 0.75
      CharacterExpression.SKEPTICAL -> tilt += pulse * 0.80
      CharacterExpression.CONCERNED -> tilt -= pulse * 0.50
      else -> Unit
    }

    val gaze = when (id) {
      DELLA_ID -> 0.72
      HARLEY_ID -> 0.82
      LILLY_ID -> 1.15
      else -> 1.0
    }
    // Subdued expressions damp the extra animated motion.
    val subdued = presentation.expression in setOf(
      CharacterExpression.SAD, CharacterExpression.TIRED,
      CharacterExpression.SERIOUS, CharacterExpression.CONCERNED,
      CharacterExpression.AFRAID
    )
    val wander = raw * offset
    val glanceCycle = wander % 8.6
    // The glance is a squared half-sine over the last 1.9 of each 8.6 cycle of wander, peaking at
    // 1 midway.
    val glance = if (glanceCycle > 6.7) {
      sin((glanceCycle - 6.7) / 1.9 * PI).pow(2.0)
    } else 0.0
    if (id in ANIMATED_IDS) {
      tilt += (sin(0.43 * wander) * 0.75 + sin(0.19 * wander) * 0.45) *
        gaze * if (subdued) 0.45 else 1.0
      lift += (glance * 1.5 + sin(1.25 * wander) * speak * 0.65) *
        gaze * if (subdued) 0.45 else 1.0
    }
    // The clamps bound the stacked terms to ±2.8 tilt and ±3.2 lift.
    val clampedTilt = tilt.coerceIn(-2.8, 2.8)
    val clampedLift = lift.coerceIn(-3.2, 3.2)
    val scale = if (id in ANIMATED_IDS) {
      // Breathing stays within 1.012 ± 0.004, and full speech adds 0.012, or 0.0054 when subdued.
      sin(wander * 0.85) * 0.004 + 1.012 + 0.012 * speak * (if (subdued) 0.45 else 1.0)
    } else 1.0

    // Brow motion only for the neutral expression, driven by speaking level.
    val brow = if (presentation.expression == CharacterExpression.NEUTRAL) {
      (sin(0.65 * raw * offset) * 0.25 + 0.35) * speak +
        max(0.0, sin(raw * 0.43 * offset)) * 0.12 * (1 - speak)
    } else 0.0

    // viseme receives speak, not level, so its 0.06 cutoff means level must exceed 0.02.
    return Pose(
      mouth = speak.toFloat(),
      blink = blink.toFloat(),
      tilt = clampedTilt.toFloat(),
      lift = clampedLift.toFloat(),
      brow = brow.toFloat(),
      viseme = viseme(seconds, speak, seed),
      scale = scale.toFloat()
    )
  }

  /**
   * A multiply-by-33 hash starting at 5381 over the string's bytes, masked to 32 bits at each
   * step, so the result is non-negative and the same every time for a given id.
   */
  internal fun seed(value: String): Long {
    var hash = 5381L
    value.toByteArray().forEach { byte -> hash = (hash * 33 + (byte.toInt() and 0xFF)) and 0xFFFFFFFFL }
    return hash
  }
}
