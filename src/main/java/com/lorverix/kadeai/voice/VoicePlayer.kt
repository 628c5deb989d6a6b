package com.lorverix.kadeai.voice

import android.content.Context
import android.media.MediaPlayer
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.ApiException
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Plays agent replies aloud in the voice for that agent, chunk by chunk, on
 * Android's MediaPlayer, with pause/resume/stop control.
 *
 * One active playback at a time: starting a reply replaces whatever else was
 * playing.
 */
class VoicePlayer(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    /** Seams for substituting the voice lookup and synthesis; production
     * wires the real API. */
    private val resolveVoice: suspend (agentId: String) -> Pair<String?, Double?>? =
        { Api.agentVoice(it) },
    private val synthesize: suspend (text: String, voiceId: String?, speed: Double?) -> ByteArray =
        { text, voiceId, speed -> Api.synthesize(text, voiceId, speed) },
    /** When set, replaces local MediaPlayer output. */
    private val playOverride: (suspend (ByteArray) -> Unit)? = null,
) {
    companion object {
        /** Reading speeds offered to the viewer. */
        val RATES = listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

        /** Compact label for the rate button: 1.0 reads "1x", 1.25 "1.25x". */
        fun rateLabel(rate: Float): String {
            val whole = rate.toInt()
            // 2f gives "2"; 0.75f gives "0.75"; trimEnd drops trailing zeros from the float text.
            val text = if (rate == whole.toFloat()) "$whole" else rate.toString().trimEnd('0')
            return "${text}x"
        }

        /** Spoken form for the accessibility announcement: "Normal speed" and
         * "1.25x speed". */
        fun rateSpoken(rate: Float): String {
            if (rate == 1f) return "Normal speed"
            return "${rateLabel(rate)} speed"
        }
    }

    // Reactive read-outs for the UI.
    val state = MutableStateFlow("idle") // idle | loading | playing | paused
    val nowPlayingKey = MutableStateFlow<String?>(null)
    val nowPlayingAgentId = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)

    private var player: MediaPlayer? = null
    private var playback: Job? = null
    // Bumped by every stop(). Coroutines compare their captured copy against it to detect that
    // they were superseded.
    private var generation = 0
    // Read by the chunk loop to hold sequencing. stop() resets it so the next reply starts
    // unpaused.
    private val paused = MutableStateFlow(false)

    /** Reading speed (1.0 = normal). Retunes a playing chunk and applies to
     * the following ones; values outside 0.5..2.0 fall back to 1.0. */
    @Volatile
    var speed: Float = 1.0f
        set(value) {
            // Out-of-range values reset to 1.0 rather than clamping: 2.5 becomes 1.0, not 2.0.
            field = if (value in 0.5f..2.0f) value else 1.0f
            try {
                player?.takeIf { it.isPlaying }?.let {
                    it.playbackParams = it.playbackParams.setSpeed(field)
                }
            } catch (_: Exception) {
                // Nothing audible to retune: the field still applies to the
                // next chunk prepared in playBytes.
            }
        }

    // The analysis of the clip currently playing; `EMPTY` while none has
    // loaded or the clip has no analysis.
    @Volatile
    private var characterEnvelope: CharacterEnvelope = CharacterEnvelope.EMPTY
    // Cue for the chunk now playing. Reset to NEUTRAL by stop().
    @Volatile
    private var playingCue: CharacterCue = CharacterCue.NEUTRAL

    /** The live presentation for the currently-playing clip, or `null` when
     * nothing speaks. */
    fun characterPresentation(): CharacterPresentation? {
        return try {
            val mediaPlayer = player
            val active = mediaPlayer != null && mediaPlayer.isPlaying && !paused.value
            if (!active) {
                null
            } else {
                // currentPosition is in milliseconds: 1500 becomes 1.5 s.
                val position = mediaPlayer.currentPosition / 1000.0
                val cue = playingCue
                CharacterPresentation(
                    CharacterActivity.SPEAKING,
                    cue.expressionAt(position),
                    position,
                    cue.laughingAt(position),
                )
            }
        } catch (e: Exception) {
            // MediaPlayer is a native object whose state transitions can throw
            // mid-call.
            null
        }
    }

    /** The mouth level from the playing clip's envelope at its playhead, or
     * 0 when nothing plays or playback is paused. */
    fun characterLevel(): Double {
        return try {
            val mediaPlayer = player
            val moving = mediaPlayer != null && mediaPlayer.isPlaying && !paused.value
            if (moving) characterEnvelope.level(mediaPlayer.currentPosition / 1000.0) else 0.0
        } catch (e: Exception) {
            0.0 // same mid-transition race characterPresentation absorbs
        }
    }

    /** The playhead of the current clip in seconds, or `0` when there is no
     * player. */
    fun characterTime(): Double {
        return try {
            (player?.currentPosition ?: 0) / 1000.0
        } catch (e: Exception) {
            0.0 // same transient race characterPresentation absorbs
        }
    }

    /** Speak `text` in the voice for the agent behind `agentId`, split into
     * chunks, replacing whatever was playing. `key` identifies the reply for
     * the UI. */
    fun speak(text: String, agentId: String?, key: String) {
        stop()
        // Read after stop() has bumped generation, so this launch owns the new value and every
        // earlier coroutine sees itself as stale.
        val gen = generation
        val chunks = SpeechChunks.split(text)
        error.value = null
        // Empty or unsplittable text launches nothing; state stays "idle" as stop() left it.
        if (chunks.isEmpty()) return
        state.value = "loading"
        nowPlayingKey.value = key
        nowPlayingAgentId.value = agentId

        playback = scope.launch {
            try {
                // With no agent, or when resolveVoice returns null, synthesis gets a null voice
                // and speed.
                val (voiceId, savedRate) = agentId?.let { resolveVoice(it) } ?: (null to null)
                ensureActive()
                if (gen != generation) return@launch
                coroutineScope {
                    // One-chunk look-ahead: fetch chunk N+1 while chunk N plays.
                    var cue = CharacterCue.NEUTRAL
                    // A fetch that throws, such as a 4xx, fails this scope, which also cancels the
                    // look-ahead fetch; the reply ends through the generic catch below.
                    var pending: Deferred<ByteArray?> = async { fetch(chunks[0], voiceId, savedRate) }
                    for (i in chunks.indices) {
                        val bytes = pending.await()
                        ensureActive() // cancelled mid-await must not play a stale chunk
                        if (gen != generation) return@coroutineScope
                        if (i + 1 < chunks.size) {
                            pending = async { fetch(chunks[i + 1], voiceId, savedRate) }
                        }
                        // Suspends until `paused` reads false. If the viewer never resumes, the
                        // loop waits here indefinitely.
                        paused.first { !it } // pause blocks sequencing, not the in-flight fetch
                        ensureActive()
                        // Built from the previous chunk's carried-over cue, so the expression
                        // continues across chunks.
                        val chunkCue = CharacterCue.fromSpeech(chunks[i], cue)
                        // Only the expression carries over to the next chunk.
                        cue = CharacterCue(chunkCue.expression)
                        // A null here means fetch gave up after its retry. Only this chunk is
                        // skipped, and the loop moves on.
                        if (bytes == null) {
                            error.value =
                                "One part of the voice reply couldn't play. Continuing with the remaining parts. The full text is still available."
                        } else {
                            playingCue = chunkCue
                            state.value = "playing"
                            val override = playOverride
                            if (override != null) override(bytes) else playBytes(bytes, gen)
                        }
                        // Skipped while paused, so "paused" is not overwritten by "loading".
                        if (i + 1 < chunks.size && !paused.value) state.value = "loading"
                    }
                }
            } catch (e: CancellationException) {
                // stop() cancels mid-chunk; cancellation must finish quietly.
                throw e
            } catch (e: Exception) {
                if (gen == generation) {
                    error.value =
                        "Voice playback stopped before finishing. Play the reply again to retry. The full text is still available."
                }
            } finally {
                // A replaced or stopped playback must not clear the key and state that the newer
                // reply has already set.
                if (gen == generation) {
                    state.value = "idle"
                    nowPlayingKey.value = null
                    nowPlayingAgentId.value = null
                }
            }
        }
    }

    /** Synthesize one chunk with one retry. A 4xx `ApiException` is rethrown
     * without retrying; any other failure is retried once and then yields
     * `null`, meaning "drop this chunk". Cancellation propagates. */
    private suspend fun fetch(
        chunk: String,
        voiceId: String?,
        savedRate: Double?,
    ): ByteArray? {
        repeat(2) { attempt ->
            try {
                val bytes = synthesize(chunk, voiceId, savedRate)
                // A synthesize that returns without suspending never observes
                // cancellation, so check it here.
                coroutineContext.ensureActive()
                // An empty body counts as a failure, so it gets the same single retry.
                if (bytes.isEmpty()) throw IllegalStateException("Empty audio")
                return bytes
            } catch (e: CancellationException) {
                throw e // stop(): not a failure to retry
            } catch (e: Exception) {
                // Client errors will not succeed on retry, so they end the whole reply instead of
                // dropping one chunk.
                if (e is ApiException && e.code in 400..499) throw e
                if (attempt == 1) return null
            }
        }
        // Never reached: on the second attempt (attempt == 1) every path returns or throws.
        throw IllegalStateException("Unreachable")
    }

    /** Play one chunk to completion (or until generation changes). MediaPlayer
     * callbacks are bridged to a suspension so the chunk walk can await each
     * chunk; the envelope is decoded off-main. */
    private suspend fun playBytes(bytes: ByteArray, gen: Int) {
        // MediaPlayer wants a real source, so the bytes go to a cache file.
        val file = File.createTempFile("kadeclip", ".mp3", context.cacheDir)
        val clipPlayer = MediaPlayer()
        try {
            file.writeBytes(bytes)
            coroutineContext.ensureActive() // cancelled during writeBytes must not arm the player
            // Returning here still runs the finally, which releases the player and deletes the
            // temp file.
            if (gen != generation) return
            val envelope = withContext(Dispatchers.Default) { CharacterEnvelope.decode(bytes) }
            coroutineContext.ensureActive()
            if (gen != generation) return // stopped/replaced mid-decode: never arm it
            characterEnvelope = envelope
            player = clipPlayer
            if (envelope === CharacterEnvelope.EMPTY) {
                // Fall back to decoding the compressed file in the background;
                // the clip plays without an analysis until it finishes.
                scope.launch(Dispatchers.Default) {
                    val decoded = CharacterEnvelope.decodeCompressed(file)
                    // Apply only if this clip is still the current one.
                    if (player === clipPlayer && gen == generation) {
                        characterEnvelope = decoded
                    }
                }
            }
            // Cancellation (stop) resumes this suspension with CancellationException. The finally
            // then releases the player. The isActive checks keep a late callback from resuming
            // twice.
            suspendCancellableCoroutine<Unit> { cont ->
                clipPlayer.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
                clipPlayer.setOnErrorListener { _, _, _ ->
                    if (cont.isActive) cont.resumeWithException(IllegalStateException("Audio playback failed"))
                    true // error consumed
                }
                clipPlayer.setOnPreparedListener {
                    // A chunk prepared while paused is left unstarted. resume() starts it through
                    // `player`.
                    if (cont.isActive && gen == generation && !paused.value) {
                        if (speed != 1f) {
                            try {
                                clipPlayer.playbackParams = clipPlayer.playbackParams.setSpeed(speed)
                            } catch (_: Exception) {
                                // The chunk plays at normal speed instead.
                            }
                        }
                        clipPlayer.start()
                    }
                }
                clipPlayer.setDataSource(file.absolutePath)
                clipPlayer.prepareAsync()
            }
        } finally {
            // Clear the shared fields only if they still point at this clip, so a newer clip's
            // player is left intact.
            if (player === clipPlayer) {
                player = null
                characterEnvelope = CharacterEnvelope.EMPTY
            }
            try {
                clipPlayer.release()
            } catch (_: Exception) {
                // Releasing an already-stopped player must not mask the outcome.
            }
            // Runs on every exit path, including cancellation, so temp clips do not collect in the
            // cache.
            file.delete()
        }
    }

    /** Pause the current reply without advancing `generation`; later chunks
     * wait out `paused` while the pipelined fetch stays alive. */
    fun pause() {
        // No-op when no reply is active.
        if (nowPlayingKey.value == null) return
        paused.value = true
        try {
            if (player?.isPlaying == true) player?.pause()
        } catch (_: Exception) {
            // Natural completion can win the race; the playback loop's own
            // generation check owns the final state.
        }
        state.value = "paused"
    }

    fun resume() {
        // No-op when no reply is active.
        if (nowPlayingKey.value == null) return
        paused.value = false
        try {
            // MediaPlayer native transitions can race this call.
            player?.start()
            // Re-applies the current speed on restart, in case it changed while paused (the
            // setter skips a paused player), normal speed included.
            player?.let { it.playbackParams = it.playbackParams.setSpeed(speed) }
        } catch (_: Exception) {
            // If the chunk completed while paused, the loop advances and
            // writes its own state.
        }
        // Between chunks there is no player yet, so the UI shows "loading" until the next chunk
        // starts.
        state.value =
            if (player != null) "playing" else "loading"
    }

    fun stop() {
        generation += 1
        characterEnvelope = CharacterEnvelope.EMPTY
        playingCue = CharacterCue.NEUTRAL
        playback?.cancel()
        playback = null
        try {
            // Only pauses. Releasing happens in playBytes' finally once the cancelled suspension
            // unwinds.
            player?.pause()
        } catch (_: Exception) {
            // Stop is best-effort teardown.
        }
        paused.value = false
        state.value = "idle"
        nowPlayingKey.value = null
        nowPlayingAgentId.value = null
        error.value = null
    }
}
