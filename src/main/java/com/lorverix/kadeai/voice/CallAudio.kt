/*
 * Captures the microphone on one thread and plays queued bridge audio on another; start() launches
 * both and stop() ends them through the shared running flag. enqueue() decodes each frame on the
 * caller's thread, adds its sample count to queued and stamps it with the current generation. The
 * playback thread subtracts that count when it takes the frame and skips the frame if its
 * generation is stale, which is how clear() and stop() cut pending audio. While writing, the
 * playback thread publishes the level and speaker tag of what is playing, and level() and
 * presentation() read these from other threads.
 */
package com.lorverix.kadeai.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The call's audio on the phone: the microphone as 16 kHz mono 16-bit PCM in 20 ms chunks handed
 * to [send], and the bridge's frames (24 kHz after [CallProtocol.pcm]) played in order on the
 * voice-communication stream. Failures once the call runs go to [failed].
 */
class CallAudio(
    context: Context,
    private val send: (ByteArray) -> Unit,
    private val failed: (String) -> Unit,
) : CallAudioDevice {
    /**
     * One decoded bridge frame: its samples, the speaker tag it arrived with (null continues the
     * current utterance), and the generation current when enqueue() accepted it.
     */
    private class Frame(val samples: ShortArray, val identity: CallProtocol.Identity?, val generation: Int)

    private val manager = context.getSystemService(AudioManager::class.java)
    /**
     * Unbounded hand-off from enqueue() to the playback thread; only the MAX_QUEUED check on
     * queued limits how much it holds.
     */
    private val queue = LinkedBlockingQueue<Frame>()
    // Samples queued but not yet written to the track.
    private val queued = AtomicInteger()
    /**
     * Set before the state check in start(), so a start() that throws still leaves the recorder
     * where stop() can release it.
     */
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    /**
     * The loop condition of both worker threads; volatile so they see stop() lower it.
     */
    @Volatile private var running = false
    @Volatile private var muted = false
    // Bumped by clear() and stop() so the player drops frames queued before them.
    @Volatile private var generation = 0
    // What is playing now: its loudness, the speaker it was tagged with and when that tag began.
    @Volatile private var playingLevel = 0.0
    /**
     * Null while untagged audio or nothing plays; clear() resets it.
     */
    @Volatile private var playingIdentity: CallProtocol.Identity? = null
    /**
     * elapsedRealtime milliseconds when the current tag began; presentation() measures seconds
     * from here.
     */
    @Volatile private var since = 0L

    /**
     * The recorder buffer is at least four 640-byte chunks (2,560 bytes, 80 ms) and the track
     * buffer at least 480 × 4 = 1,920 bytes, which is two 20 ms windows of 16-bit samples. Each is
     * raised to the platform minimum when that is larger.
     */
    override fun start() {
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            IN_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), IN_CHUNK * 4),
        )
        this.record = record
        // Throws IllegalStateException before the track is built.
        check(record.state == AudioRecord.STATE_INITIALIZED) { "Microphone unavailable" }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(OUT_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), WINDOW * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        this.track = track
        check(track.state == AudioTrack.STATE_INITIALIZED) { "Speaker unavailable" }
        // Communication mode is set only after both checks pass, so a failed start() leaves the
        // phone's mode as it was.
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        record.startRecording()
        track.play()
        // Raised before the threads start, because their loops exit at once while it is false.
        running = true
        thread(name = "call-capture") { capture(record) }
        thread(name = "call-playback") { play(track) }
    }

    /**
     * Reads 640 bytes (20 ms at 16 kHz) per loop and hands send its own copy, since buffer is
     * reused by the next read. A short read sends only the bytes read. While muted the loop keeps
     * reading but sends nothing.
     */
    private fun capture(record: AudioRecord) {
        val buffer = ByteArray(IN_CHUNK)
        while (running) {
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                // stop() releasing the recorder also ends a read; only a live call reports it.
                if (running) failed("The microphone stopped working. Please call again.")
                return
            }
            if (read > 0 && !muted) send(buffer.copyOf(read))
        }
    }

    private fun play(track: AudioTrack) {
        while (running) {
            // The 100 ms timeout lets the loop notice stop(), and an empty poll zeroes the level
            // so level() falls to 0 once the queue runs dry.
            val frame = queue.poll(100, TimeUnit.MILLISECONDS)
            if (frame == null) {
                playingLevel = 0.0
                continue
            }
            // Subtracted before the generation check, so stale frames still leave queued balanced.
            queued.addAndGet(-frame.samples.size)
            if (frame.generation != generation) continue
            // A tagged frame starts a new utterance; untagged frames continue the current one.
            if (frame.identity != null) {
                playingIdentity = frame.identity
                since = SystemClock.elapsedRealtime()
            }
            var offset = 0
            // Written in 20 ms windows so the level follows the playback and clear() cuts in soon.
            while (offset < frame.samples.size && running && frame.generation == generation) {
                val count = min(WINDOW, frame.samples.size - offset)
                val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                var sum = 0.0
                for (i in offset until offset + count) {
                    bytes.putShort(frame.samples[i])
                    sum += (frame.samples[i] / 32768.0) * (frame.samples[i] / 32768.0)
                }
                playingLevel = sqrt(sum / count)
                // A negative result is an error code. When stop() has released the track, running
                // is already false and nothing is reported.
                if (track.write(bytes.array(), 0, count * 2) < 0) {
                    if (running) failed("The call audio couldn't play. Please call again.")
                    return
                }
                offset += count
            }
        }
    }

    /**
     * Answers true both for a queued frame and for one that can't be decoded, so false only means
     * the limit was reached. The count is added first and taken back when the total passes
     * MAX_QUEUED (2,880,000 samples). With 2,879,000 queued, a 2,000-sample frame makes 2,881,000,
     * is refused, and queued returns to 2,879,000.
     */
    override fun enqueue(bytes: ByteArray, identity: CallProtocol.Identity?): Boolean {
        // A frame that doesn't decode is skipped, as an unreadable control message is.
        val samples = try {
            CallProtocol.pcm(bytes)
        } catch (_: Exception) {
            return true
        }
        if (queued.addAndGet(samples.size) > MAX_QUEUED) {
            queued.addAndGet(-samples.size)
            return false
        }
        // A frame stamped just before a clear() but added after its drain still carries the old
        // generation, so the player drops it.
        queue.add(Frame(samples, identity, generation))
        return true
    }

    /**
     * Bumps generation first so the player abandons its current frame, then drains the queue and
     * subtracts the drained samples from queued. The tag and level are reset so level() and
     * presentation() stop reporting the cut speech at once.
     */
    override fun clear() {
        generation++
        val dropped = ArrayList<Frame>()
        queue.drainTo(dropped)
        queued.addAndGet(-dropped.sumOf { it.samples.size })
        playingIdentity = null
        playingLevel = 0.0
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /**
     * From Build.VERSION_CODES.S on, the loudspeaker route picks the built-in speaker among the
     * communication devices and returns setCommunicationDevice's answer; if there is no such
     * device the answer is false. Older versions set the speakerphone flag and answer true. Any
     * exception answers false.
     */
    override fun route(speaker: Boolean): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (speaker) {
                manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { manager.setCommunicationDevice(it) } == true
            } else {
                manager.clearCommunicationDevice()
                true
            }
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = speaker
            true
        }
    } catch (_: Exception) {
        false
    }

    // Untagged audio is the call's companion speaking.
    private fun speaks(agentId: String?) = playingIdentity.let { it == null || (it.speakerId == agentId && it.speech) }

    /**
     * Untagged audio counts for every agentId; tagged audio counts only for its own speaker, and
     * only while speech is set.
     */
    override fun level(agentId: String?): Double = if (speaks(agentId)) playingLevel else 0.0

    /**
     * Unlike level(), untagged audio gives the plain activity here. Only audio tagged with agentId
     * gets the cue's expression and laughing state.
     */
    override fun presentation(agentId: String?, activity: CharacterActivity): CharacterPresentation {
        // Read once, so the checks and the cue all use the same tag while the playback thread may
        // replace it.
        val identity = playingIdentity
        if (identity == null || identity.speakerId != agentId) return CharacterPresentation(activity)
        // For example, a tag set 2,500 ms ago gives 2.5 seconds.
        val elapsed = (SystemClock.elapsedRealtime() - since) / 1000.0
        return CharacterPresentation(
            activity,
            identity.cue.expressionAt(elapsed),
            elapsed,
            identity.cue.laughingAt(elapsed),
        )
    }

    /**
     * Lowers running first, so reads and writes that fail because the devices are released are not
     * reported through failed. Exceptions from stop(), pause() and flush() are ignored so
     * release() always runs. The fields are then nulled, so a second stop() releases nothing.
     */
    override fun stop() {
        running = false
        clear()
        record?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        track?.let {
            try {
                it.pause()
                it.flush()
            } catch (_: Exception) {
            }
            it.release()
        }
        record = null
        track = null
        // Takes the loudspeaker off before returning the phone to normal mode.
        route(false)
        manager.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        private const val IN_RATE = 16_000
        private const val OUT_RATE = 24_000
        // 20 ms of 16-bit mono audio at each rate: 640 bytes captured, 480 samples played.
        private const val IN_CHUNK = IN_RATE / 50 * 2
        private const val WINDOW = OUT_RATE / 50
        // Two minutes of audio waiting to play.
        private const val MAX_QUEUED = OUT_RATE * 120
    }
}
