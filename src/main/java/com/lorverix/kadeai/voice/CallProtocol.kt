/*
 * Builds the hello JSON message for a call, checks that a bridge URL has the single accepted
 * secure WebSocket shape, turns identity messages into an Identity, and decodes call audio into
 * 16-bit samples. The functions keep no shared state and each works only on its arguments.
 */
package com.lorverix.kadeai.voice

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

object CallProtocol {
  /**
   * Largest payload in bytes that pcm accepts.
   */
  const val MAX_AUDIO_BYTES = 16_777_216

  /**
   * Leaves out conversationId when it is null or blank, so the message then carries no such key.
   */
  fun hello(ticket: String, conversationId: String?): String =
    JSONObject()
      .put("type", "hello")
      .put("ticket", ticket)
      .put("spotterDirect", false)
      .put("bargeMode", "auto")
      .also { if (!conversationId.isNullOrBlank()) it.put("conversationId", conversationId) }
      .toString()

  /**
   * Accepts only wss URLs that have a host, no user info, query or fragment, and exactly the path
   * /ws/web-voice; a URL that fails to parse gives false.
   */
  fun validBridge(url: String) = try {
    val uri = URI(url)
    uri.scheme == "wss" &&
      !uri.host.isNullOrBlank() &&
      uri.rawUserInfo == null &&
      uri.fragment == null &&
      uri.rawQuery == null &&
      uri.path == "/ws/web-voice"
  } catch (_: Exception) {
    false
  }

  data class Identity(
    val speakerId: String,
    val speech: Boolean,
    val cue: CharacterCue,
  )

  fun identity(message: JSONObject): Identity? {
    /**
     * Speech must be a real JSON boolean, so a string "true" is rejected.
     */
    if (message.optInt("version") != 1 || message.opt("speech") !is Boolean) return null
    val speakerId = message.optString("speakerId")
    /**
     * The "null" check rejects a speakerId sent as JSON null, which optString turns into that
     * text.
     */
    if (speakerId.isBlank() || speakerId.length > 64 || speakerId == "null") return null
    /**
     * Matches enum names ignoring case; a missing or unknown key gives null.
     */
    fun value(key: String): CharacterExpression? =
      CharacterExpression.values().firstOrNull {
        it.name.equals(message.optString(key), ignoreCase = true)
      }
    val expression = value("expression") ?: return null
    val moment = value("moment")
    /**
     * Moment may be missing or null, but a value naming no expression rejects the whole message.
     */
    if (!message.isNull("moment") && moment == null) return null
    return Identity(speakerId, message.getBoolean("speech"), CharacterCue(expression, moment))
  }

  // Decodes raw "LIVE" PCM, or a 16-bit WAV downmixed and resampled to 24 kHz.
  fun pcm(bytes: ByteArray): ShortArray {
    require(bytes.size in 4..MAX_AUDIO_BYTES) { "Invalid call audio size" }
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    fun tag(i: Int, value: String) =
      i + 4 <= bytes.size && String(bytes, i, 4, Charsets.US_ASCII) == value

    if (tag(0, "LIVE")) {
      // After the 4-byte tag come little-endian 16-bit samples, returned as they are with no
      // resampling.
      require((bytes.size - 4) % 2 == 0)
      return ShortArray((bytes.size - 4) / 2) { buffer.getShort(4 + it * 2) }
    }
    require(bytes.size >= 44 && tag(0, "RIFF") && tag(8, "WAVE")) { "Unsupported call audio" }
    var offset = 12
    var rate = 0
    var channels = 0
    while (offset + 8 <= bytes.size) {
      val id = bytes.copyOfRange(offset, offset + 4).toString(Charsets.US_ASCII)
      // The size field is unsigned 32-bit, so it is masked into a Long to keep large sizes from
      // going negative.
      val declared = buffer.getInt(offset + 4).toLong() and 0xffff_ffffL
      val next = offset + 8
      val size =
        if (id == "data") {
          // A data chunk that overruns the buffer is cut to the bytes present, while any other
          // chunk must fit.
          min(declared, (bytes.size - next).toLong())
        } else {
          require(declared <= (bytes.size - next).toLong())
          declared
        }.toInt()
      if (id == "fmt ") {
        // Requires format code 1 (PCM) and 16 bits per sample.
        require(
          size >= 16 &&
            buffer.getShort(next).toInt() == 1 &&
            buffer.getShort(next + 14).toInt() == 16,
        )
        channels = buffer.getShort(next + 2).toInt()
        rate = buffer.getInt(next + 4)
        require(channels in 1..2 && rate in 8_000..192_000)
      }
      if (id == "data") {
        // A fmt chunk must come before data, and data must hold whole frames.
        require(rate > 0 && channels > 0 && size % (channels * 2) == 0)
        val frames = size / (channels * 2)
        // Caps input at 60 seconds at the source rate.
        require(frames > 0 && frames <= rate.toLong() * 60)
        fun sample(index: Int): Double {
          var sum = 0.0
          for (channel in 0 until channels) {
            sum += buffer.getShort(next + (index * channels + channel) * 2).toDouble()
          }
          return sum / channels
        }
        // Stereo is averaged, then resampled linearly: at 16 kHz, output 1 maps to source 0.667,
        // two thirds of the way from frame 0 to frame 1.
        return ShortArray((frames.toLong() * 24_000 / rate).toInt()) {
          val source = it.toDouble() * rate / 24_000
          val lower = min(source.toInt(), frames - 1)
          val upper = min(lower + 1, frames - 1)
          (sample(lower) + (sample(upper) - sample(lower)) * (source - lower))
            .roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
        }
      }
      // Odd-sized chunks carry one pad byte, which is skipped.
      offset = next + size + (size and 1)
    }
    error("Missing call audio")
  }
}
