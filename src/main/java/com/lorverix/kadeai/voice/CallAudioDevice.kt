/*
 * Declares the call audio operations that VoiceCallService drives, as the interface's comment
 * names them, which CallAudio implements. start() opens the devices the other operations work on.
 */
package com.lorverix.kadeai.voice

/**
 * The audio of a voice call as VoiceCallService drives it: the microphone it sends, the bridge
 * audio it plays, and what the portrait reads of that playback.
 */
interface CallAudioDevice {
    /** Starts capture and playback; throws when the microphone or the speaker can't be opened. */
    fun start()

    /**
     * Ends what start() began.
     */
    fun stop()

    /**
     * Queues one bridge frame (decoded by [CallProtocol.pcm]) with the speaker it is tagged with.
     * False when the audio waiting to play is over its limit.
     */
    fun enqueue(bytes: ByteArray, identity: CallProtocol.Identity?): Boolean

    /** Drops the audio that hasn't played yet. */
    fun clear()

    /**
     * Whether captured microphone audio is passed on.
     */
    fun setMuted(muted: Boolean)

    /** Loudspeaker on or off; false when that route is unavailable. */
    fun route(speaker: Boolean): Boolean

    /** The loudness (RMS, 0..1) of [agentId]'s speech now playing, 0 while it is silent. */
    fun level(agentId: String?): Double

    /**
     * How agentId's portrait should show the audio now playing, built on its current activity.
     */
    fun presentation(agentId: String?, activity: CharacterActivity): CharacterPresentation
}
