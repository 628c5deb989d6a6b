package com.lorverix.kadeai.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Microphone capture. Audio lands in the cache dir as an AAC/M4A file.
 */
class Recorder(private val context: Context) {

  private var recorder: MediaRecorder? = null
  private var file: File? = null

  val isRecording: Boolean get() = recorder != null

  /** Start recording. Returns false if the mic couldn't be opened. */
  fun start(): Boolean {
    // Any earlier recording and its temp file are discarded first.
    stopQuietly()
    return try {
      val out = File.createTempFile("kaderec", ".m4a", context.cacheDir)
      file = out
      val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
      else @Suppress("DEPRECATION") MediaRecorder()
      // Set before configuring, so the catch's stopQuietly releases a half-built recorder and
      // deletes the temp file.
      recorder = mediaRecorder
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      // 16 kHz mono at 48 kbps.
      mediaRecorder.setAudioSamplingRate(16000)
      mediaRecorder.setAudioChannels(1)
      mediaRecorder.setAudioEncodingBitRate(48000)
      mediaRecorder.setOutputFile(out.absolutePath)
      mediaRecorder.prepare()
      mediaRecorder.start()
      recorder = mediaRecorder
      file = out
      true
    } catch (e: Exception) {
      stopQuietly()
      false
    }
  }

  /** Stop and return the recorded bytes, or null if nothing was captured. */
  fun stop(): ByteArray? {
    val mediaRecorder = recorder ?: return null
    val out = file
    // Cleared before stopping, so isRecording is false even if stop throws.
    recorder = null
    file = null
    return try {
      // Can throw when no valid audio was captured; the catch releases, deletes the file and
      // returns null.
      mediaRecorder.stop()
      mediaRecorder.release()
      val bytes = out?.readBytes()
      out?.delete()
      // Recordings of 1000 bytes or less are discarded.
      if (bytes == null || bytes.size <= 1000) null else bytes
    } catch (e: Exception) {
      try {
        mediaRecorder.release()
      } catch (_: Exception) {
      }
      out?.delete()
      null
    }
  }

  /** Abandon the current recording without producing audio. */
  fun cancel() = stopQuietly()

  private fun stopQuietly() {
    try {
      recorder?.release()
    } catch (e: Exception) {
    }
    // Fields are reset even when release throws.
    recorder = null
    file?.delete()
    file = null
  }
}
