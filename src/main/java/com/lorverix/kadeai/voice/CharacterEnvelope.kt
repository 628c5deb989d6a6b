package com.lorverix.kadeai.voice

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pre-analyzed speech loudness keyed by playback time.
 *
 * The audio is turned once into one loudness level per 20ms window, and the animation then reads
 * "loudness at playback position X" every tick instead of guessing.
 *
 * Anything that can't be parsed returns an empty envelope rather than throwing.
 */
class CharacterEnvelope private constructor(
  private val levels: FloatArray,
  /** Seconds of audio each level's window covers. */
  private val step: Double,
) {
  /** RMS loudness at [seconds] into the line, or 0 outside it. */
  fun level(seconds: Double): Double {
    if (seconds.isNaN() || seconds.isInfinite() || seconds < 0.0) return 0.0
    // This also covers EMPTY, whose size of 0 returns 0 for every time before step is used.
    if (seconds >= levels.size * step) return 0.0
    // With a 0.02 step, 0.05 s reads index 2.
    return levels[(seconds / step).toInt()].toDouble()
  }

  companion object {
    val EMPTY = CharacterEnvelope(FloatArray(0), 0.02)

    /** Largest WAV (12 MiB) that [decode] accepts. */
    private const val MAX_BYTES = 12_582_912

    /** Decodes a 16-bit PCM WAV into a loudness envelope. */
    fun decode(bytes: ByteArray): CharacterEnvelope {
      // A 44-byte header is the least possible: RIFF header 12, fmt chunk 8+16, data header 8.
      if (bytes.size < 44 || bytes.size > MAX_BYTES) return EMPTY
      if (!tagMatches(bytes, 0, "RIFF") || !tagMatches(bytes, 8, "WAVE")) return EMPTY

      val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      var pos = 12
      var channels = 0
      var rate = 0
      var sawFormat = false
      var dataStart: Int
      var dataSize: Int

      // Walk the chunk list rather than trusting a fixed 44-byte header.
      while (true) {
        val body = pos + 8
        if (body > bytes.size) return EMPTY
        // The size field is an unsigned 32-bit value; masking keeps sizes of 2^31 and up positive,
        // so the overlong check below rejects them.
        var size = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
        // A chunk can't claim more bytes than the file holds. Only the data chunk is clamped;
        // any other overlong chunk rejects the file.
        if (size > bytes.size - pos - 8L) {
          if (!tagMatches(bytes, pos, "data")) return EMPTY
          size = bytes.size - pos - 8L
        }
        if (tagMatches(bytes, pos, "fmt ") && size >= 16) {
          channels = buf.getShort(body + 2).toInt()
          rate = buf.getInt(body + 4)
          // WAVE_FORMAT_PCM with 16-bit samples only: this decoder reads integer samples and
          // normalizes by 32768.
          sawFormat =
            buf.getShort(body).toInt() == 1 &&
              buf.getShort(body + 14).toInt() == 16 &&
              channels in 1..2 &&
              rate in 8_000..192_000
        }
        if (tagMatches(bytes, pos, "data")) {
          // A data chunk before any valid fmt chunk is rejected, because channels would still be 0
          // and the frame count below would divide by it.
          if (!sawFormat) return EMPTY
          dataStart = body
          dataSize = size.toInt()
          break
        }
        // An odd-sized chunk is followed by one pad byte: a 5-byte chunk at 12 moves pos to 26.
        pos = body + size.toInt() + (size.toInt() and 1) // chunks are word-aligned
      }

      val frameCount = dataSize / (2 * channels)
      if (frameCount == 0 || frameCount > rate * 120) return EMPTY

      // 44100 Hz gives 882 frames per 20ms window, and 8000 Hz gives 160.
      val windowFrames = maxOf(1, (rate * 0.02).toInt())
      // The count rounds up, so a trailing partial window still gets a level.
      val windows = (frameCount + windowFrames - 1) / windowFrames
      val out = FloatArray(windows)
      // Take whichever channel is loudest in each window.
      var w = 0
      var start = 0
      while (w < windows) {
        val end = minOf(frameCount, start + windowFrames)
        var peak = 0.0
        for (c in 0 until channels) {
          var sumSq = 0.0
          var f = start
          while (f < end) {
            // Samples are interleaved: frame f, channel c sits at byte (f * channels + c) * 2.
            val s = buf.getShort(dataStart + (f * channels + c) * 2) / 32768.0
            sumSq += s * s
            f++
          }
          // This divides by the window's own length, so a short final window is not diluted. Each
          // channel gets its own RMS, then the loudest RMS wins.
          peak = maxOf(peak, sqrt(sumSq / (end - start)))
        }
        out[w] = peak.toFloat()
        w++
        start = end
      }
      // The step is the real window length, not a flat 0.02: 11025 Hz gives 220 frames, or about
      // 0.019955 s.
      return CharacterEnvelope(out, windowFrames / rate.toDouble())
    }

    private fun tagMatches(bytes: ByteArray, at: Int, tag: String): Boolean {
      if (at < 0 || at + 4 > bytes.size) return false
      var i = 0
      while (i < 4) {
        if (bytes[at + i] != tag[i].code.toByte()) return false
        i++
      }
      return true
    }

    /**
     * Decode compressed audio to a loudness envelope by letting MediaCodec produce PCM, taking
     * the loudest channel per frame and one RMS level per 20ms window.
     *
     * Bounded by a wall-clock [deadlineMs] and an output cap. Any failure returns [EMPTY].
     */
    fun decodeCompressed(file: File, deadlineMs: Long = 4_000): CharacterEnvelope {
      val extractor = MediaExtractor()
      var codec: MediaCodec? = null
      try {
        extractor.setDataSource(file.absolutePath)
        var trackIndex = -1
        for (t in 0 until extractor.trackCount) {
          val mime = extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME)
          if (mime != null && mime.startsWith("audio/")) {
            trackIndex = t
            break
          }
        }
        if (trackIndex < 0) return EMPTY
        val format = extractor.getTrackFormat(trackIndex)
        extractor.selectTrack(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return EMPTY
        codec = MediaCodec.createDecoderByType(mime)
        codec.configure(format, null, null, 0)
        codec.start()

        // Default to the container's announced shape and let the decoder's own output format
        // correct it.
        var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val levels = ArrayList<Float>()
        var windowSquareSum = 0.0
        var windowFrames = 0
        var windowSize = 0

        val deadline = System.currentTimeMillis() + deadlineMs
        val bufferInfo = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        var floatPcm = false

        while (!outputDone) {
          // The subtraction form stays correct if the millisecond clock wraps.
          if (System.currentTimeMillis() - deadline > 0) return EMPTY

          if (!inputDone) {
            val inIndex = codec.dequeueInputBuffer(10_000)
            if (inIndex >= 0) {
              val inBuf = codec.getInputBuffer(inIndex) ?: return EMPTY
              val size = extractor.readSampleData(inBuf, 0)
              // A negative size means the track is exhausted. An empty buffer carries the
              // end-of-stream flag to the decoder.
              if (size < 0) {
                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputDone = true
              } else {
                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                extractor.advance()
              }
            }
          }

          val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
          // A format change returns no buffer index, so there is nothing to release before
          // looping.
          if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            val outFormat = codec.outputFormat
            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            floatPcm =
              outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                AudioFormat.ENCODING_PCM_FLOAT
            continue
          }
          if (outIndex >= 0) {
            // Reject sample rates and channel counts outside the supported range.
            if (sampleRate !in 8_000..192_000 || channels !in 1..8) return EMPTY
            windowSize = maxOf(1, (sampleRate * 0.02).toInt())
            val outBuf =
              codec.getOutputBuffer(outIndex)?.order(ByteOrder.nativeOrder())
            if (outBuf != null && bufferInfo.size > 0) {
              outBuf.position(bufferInfo.offset)
              outBuf.limit(bufferInfo.offset + bufferInfo.size)
              val bytesPerSample = if (floatPcm) 4 else 2
              val frames = bufferInfo.size / (bytesPerSample * channels)
              var f = 0
              while (f < frames) {
                // Drive the level from the loudest channel in this frame.
                var loudest = 0.0
                for (c in 0 until channels) {
                  val s = if (floatPcm) outBuf.float.toDouble() else outBuf.short / 32768.0
                  if (s.isFinite() && abs(s) > abs(loudest)) loudest = s
                }
                windowSquareSum += loudest * loudest
                windowFrames++
                if (windowFrames == windowSize) {
                  levels.add(sqrt(windowSquareSum / windowFrames).toFloat())
                  windowSquareSum = 0.0
                  windowFrames = 0
                  // Cap the envelope at 6,000 windows.
                  if (levels.size > 6_000) return EMPTY
                }
                f++
              }
            }
            // The buffer is released even when it is empty, so the codec can reuse it.
            codec.releaseOutputBuffer(outIndex, false)
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              outputDone = true
            }
          }
        }
        // This flushes a partial last window, averaged over its own frame count.
        if (windowFrames > 0) levels.add(sqrt(windowSquareSum / windowFrames).toFloat())
        if (levels.isEmpty()) return EMPTY
        return CharacterEnvelope(
          levels.toFloatArray(),
          maxOf(1, (sampleRate * 0.02).toInt()) / sampleRate.toDouble(),
        )
      } catch (e: Exception) {
        // An unreadable file yields an empty envelope instead of an error.
        return EMPTY
      } finally {
        // Each release step has its own try, so a failing stop still lets release run.
        try {
          codec?.stop()
        } catch (_: Exception) {
        }
        try {
          codec?.release()
        } catch (_: Exception) {
        }
        try {
          extractor.release()
        } catch (_: Exception) {
        }
      }
    }
  }
}
