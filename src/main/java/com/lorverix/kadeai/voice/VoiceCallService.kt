/*
 * Runs a voice call as a foreground service. It fetches a ticket over HTTPS, opens a WebSocket to
 * the URL that comes back, streams microphone PCM out, and queues received audio into a
 * CallAudioDevice. Socket callbacks are re-posted to the main looper and checked against epoch, so
 * only the current connection can change state. Call state lives in a companion StateFlow that the
 * UI and the notification share. Drops go through disconnected(), which retries after a growing
 * delay, and finish() tears down the socket, the audio and the foreground notification.
 */
package com.lorverix.kadeai.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.lorverix.kadeai.MainActivity
import com.lorverix.kadeai.R
import com.lorverix.kadeai.net.KadeClient
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * The class is open, and bridge, createAudio and ticket are overridable, so the network and audio
 * can be replaced without changing the call flow.
 */
open class VoiceCallService : Service() {
    internal var audio: CallAudioDevice? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and onDestroy cancels the
     * whole scope, including any pending retry delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    @Volatile private var socket: WebSocket? = null
    /**
     * Set only when the server sends a "ready" control message. It gates outgoing audio and
     * decides whether the 25 s deadline counts as a drop.
     */
    @Volatile private var ready = false
    private var connectJob: Job? = null
    private var deadline: Job? = null
    // Bumped on every connect, drop and finish so callbacks from stale sockets are ignored.
    internal var epoch = 0
    /**
     * Counts consecutive drops and is reset to 0 on "ready". On the fourth drop in a row the call
     * is finished instead of retried.
     */
    private var retries = 0
    // Bytes of incoming audio posted to the main thread but not yet handed to the audio device.
    private val pendingBytes = AtomicInteger()
    /**
     * Set by a "character-audio" message and attached only to the next binary audio frame, then
     * cleared.
     */
    internal var pendingIdentity: CallProtocol.Identity? = null
    /**
     * A read timeout of 0 disables it for the long-lived socket, and dead links are caught by the
     * 20 s pings instead.
     */
    protected open val bridge: OkHttpClient by lazy {
        KadeClient.http.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * START_NOT_STICKY means a killed service is not recreated. A null or unknown action just
     * stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> startCall(intent)
            // A mute tap when no call is active comes from a stale notification, so the service
            // stops.
            MUTE -> if (state.value.active) toggleMute() else stopSelf()
            END -> finish(null)
            else -> stopSelf()
        }
        return Service.START_NOT_STICKY
    }

    private fun startCall(intent: Intent) {
        // A second START while a call is running is ignored and does not restart it.
        if (state.value.active) return
        // current is set first so the companion functions and the failed callback below can see
        // this instance.
        current = this
        mutableState.value = CallState(
            active = true,
            status = "Connecting…",
            agentId = intent.getStringExtra("agentId"),
            name = intent.getStringExtra("name") ?: "Companion",
            conversationId = intent.getStringExtra("conversationId")
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Voice calls", NotificationManager.IMPORTANCE_LOW)
        )
        // If startForeground, audio creation or audio start throws, the call ends with the
        // microphone message.
        try {
            startForeground(NOTIFICATION, notification())
            val service = this
            audio = createAudio(
                send = { pcm ->
                    val current = service.socket
                    if (ready && current != null && (current.queueSize() > 65_536L || !current.send(pcm.toByteString()))) {
                        handler.post {
                            if (service.socket === current) {
                                disconnected()
                            }
                        }
                    }
                },
                failed = { message ->
                    handler.post {
                        // Audio failures end the call only while this instance is still current
                        // and active.
                        if (current === service && state.value.active) {
                            finish(message)
                        }
                    }
                }
            )
            audio?.start()
            connect()
        } catch (_: Exception) {
            finish("Couldn't start call audio. Check microphone access and try again.")
        }
    }

    protected open fun createAudio(
        send: (ByteArray) -> Unit,
        failed: (String) -> Unit,
    ): CallAudioDevice = CallAudio(this, send, failed)

    /**
     * Applies KadeClient.pace, then sends a GET with the agentId query, if one is set, and
     * suspends until the OkHttp callback. Cancelling the coroutine cancels the HTTP call.
     */
    protected open suspend fun ticket(): Pair<String, String> {
        KadeClient.pace()
        val endpoint = HttpUrl.Builder()
            .scheme("https")
            .host("voice-service.example")
            .addPathSegments("api/kade/web-voice/ticket")
            .apply {
                state.value.agentId?.let { addQueryParameter("agentId", it) }
            }
            .build()
        val call = KadeClient.http.newCall(
            KadeClient.builder(endpoint.toString()).get().build()
        )
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        Result.success(response.use {
                            check(it.isSuccessful) { "Check failed." }
                            val source = checkNotNull(it.body) { "Missing ticket" }.source()
                            // Buffers at most 65,537 bytes, so a body over 64 KiB fails the size
                            // check below instead of being read in full.
                            source.request(65_537)
                            check(source.buffer.size <= 65_536L) { "Check failed." }
                            val json = JSONObject(source.readUtf8())
                            val ticket = json.getString("ticket")
                            val wsUrl = json.getString("wsUrl")
                            // A blank ticket, or a URL that CallProtocol.validBridge rejects,
                            // fails the request like any other error.
                            check(ticket.isNotBlank() && CallProtocol.validBridge(wsUrl)) { "Check failed." }
                            ticket to wsUrl
                        })
                    } catch (error: Exception) {
                        Result.failure(error)
                    }
                    // The isActive check keeps a late response from resuming a continuation that
                    // was already cancelled.
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }

    private fun connect() {
        // attempt captures this connection's epoch. Any later connect, drop or finish bumps epoch,
        // so everything this attempt produces afterwards is discarded.
        val attempt = ++epoch
        connectJob = scope.launch {
            try {
                // A ticket fetch that runs past 25 s throws TimeoutCancellationException, and the
                // handler below counts that as a drop.
                val (ticket, wsUrl) = withTimeout(25_000) { ticket() }
                if (!state.value.active || epoch != attempt) return@launch
                val request = Request.Builder()
                    .url(wsUrl)
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
                    )
                    .build()
                socket = bridge.newWebSocket(request, object : WebSocketListener() {
                    // Runs the block on the main thread only if this attempt is still current and
                    // the call is still active.
                    private fun dispatch(block: () -> Unit) {
                        handler.post {
                            if (epoch == attempt && state.value.active) block()
                        }
                    }

                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        dispatch {
                            // The first frame is a hello carrying the ticket and conversationId.
                            // If it can't be queued, the connection counts as dropped.
                            if (!webSocket.send(CallProtocol.hello(ticket, state.value.conversationId))) disconnected()
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // A text frame over 64 Ki characters ends the call instead of being
                        // parsed.
                        if (text.length > 64 * 1024) {
                            dispatch { finish("The call sent an invalid message.") }
                            return
                        }
                        dispatch { control(text) }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        val size = bytes.size
                        // A frame over MAX_AUDIO_BYTES is rejected without being counted. Other
                        // frames are added to pendingBytes, and if the total passes 24 MiB the
                        // addition is undone and the call ends. For example, with 23.9 MiB
                        // pending, a 200 KiB frame is rejected.
                        val queued = size <= CallProtocol.MAX_AUDIO_BYTES && pendingBytes.addAndGet(size) <= 24 * 1024 * 1024
                        if (!queued) {
                            if (size <= CallProtocol.MAX_AUDIO_BYTES) pendingBytes.addAndGet(-size)
                            dispatch { finish("The call audio couldn't keep up. Please call again.") }
                            return
                        }
                        handler.post {
                            // The bytes are released before the stale check, so frames from a
                            // superseded attempt still come off the count.
                            pendingBytes.addAndGet(-size)
                            if (epoch != attempt || !state.value.active) return@post
                            // The identity is consumed by this frame, so later frames carry null
                            // until a new "character-audio" message arrives.
                            val identity = pendingIdentity.also { pendingIdentity = null }
                            if (audio?.enqueue(bytes.toByteArray(), identity) != true) {
                                finish("The call audio couldn't keep up. Please call again.")
                            }
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        dispatch { disconnected() }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Echoing the server's close code completes the close handshake. onClosed
                        // then reports the drop.
                        webSocket.close(code, null)
                    }

                    override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                        dispatch { disconnected() }
                    }
                })
                // If the server does not say "ready" within 25 s of the socket being created, the
                // attempt counts as a drop.
                deadline = scope.launch {
                    delay(25_000)
                    if (epoch == attempt && !ready) disconnected()
                }
            } catch (error: CancellationException) {
                if (error is TimeoutCancellationException && epoch == attempt) disconnected()
                else throw error
            } catch (_: Exception) {
                if (epoch == attempt) disconnected()
            }
        }
    }

    /**
     * Applies one server control message on the main thread. Text that isn't JSON, and unknown
     * types, are ignored.
     */
    internal fun control(text: String) {
        val message = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        when (message.optString("type")) {
            "clear" -> {
                pendingIdentity = null
                // "clear" discards queued playback along with any identity waiting for the next
                // frame.
                audio?.clear()
            }
            "error" -> {
                // The server's error text is cut to 500 characters before it is shown.
                val reason = message.optString("message", "The call couldn't continue.").take(500)
                finish(reason)
                return
            }
            "ready" -> {
                // Reaching ready resets the retry count and cancels the connect deadline.
                ready = true
                retries = 0
                deadline?.cancel()
                update { it.copy(status = "Listening", error = null, activity = CharacterActivity.LISTENING) }
            }
            "state" -> {
                val activity = when (message.optString("state")) {
                    "speaking" -> CharacterActivity.SPEAKING
                    "thinking" -> CharacterActivity.THINKING
                    else -> CharacterActivity.LISTENING
                }
                // The status comes from the enum name, so SPEAKING becomes "Speaking" and an
                // unknown state shows "Listening".
                update { call ->
                    call.copy(status = activity.name.lowercase().replaceFirstChar { it.uppercase() }, activity = activity)
                }
            }
            "caption" -> update {
                val user = message.optString("role") == "user"
                // Captions are cut to 12,000 characters. The role "user" fills userCaption, and
                // any other role fills agentCaption.
                val value = message.optString("text").take(12_000)
                if (user) it.copy(userCaption = value) else it.copy(agentCaption = value)
            }
            "character-audio" -> {
                pendingIdentity = CallProtocol.identity(message)
            }
        }
    }

    /**
     * Does nothing once the call has ended. Bumping epoch makes every in-flight callback from the
     * old socket a no-op before it is cancelled.
     */
    internal fun disconnected() {
        if (!state.value.active) return
        ready = false
        epoch++
        socket?.cancel()
        socket = null
        deadline?.cancel()
        connectJob?.cancel()
        pendingIdentity = null
        audio?.clear()
        // The retry delay grows as 1.5 s times retries, so 1.5, 3 and then 4.5 s. The fourth
        // consecutive drop finishes the call.
        retries++
        if (retries > 3) {
            finish("The call dropped and couldn't reconnect. Please call again.")
            return
        }
        update { it.copy(status = "Reconnecting…", activity = CharacterActivity.IDLE) }
        connectJob = scope.launch {
            delay(1_500L * retries)
            connect()
        }
    }

    /**
     * The notification is re-posted only when status or muted changes on an active call, so
     * caption and activity updates don't touch it.
     */
    private fun update(change: (CallState) -> CallState) {
        val old = state.value
        mutableState.value = change(old)
        if (state.value.active && (old.status != state.value.status || old.muted != state.value.muted)) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification())
        }
    }

    private fun toggleMute() {
        val next = !state.value.muted
        audio?.setMuted(next)
        update { it.copy(muted = next) }
    }

    private fun toggleSpeaker() {
        val next = !state.value.speaker
        if (audio?.route(next) == true) {
            update { it.copy(speaker = next, error = null) }
        } else {
            update { it.copy(error = "That audio route is unavailable.") }
        }
    }

    /**
     * Each action uses its own request code (721 or 722), so the two PendingIntents stay distinct.
     */
    private fun notificationAction(action: String, code: Int): PendingIntent =
        PendingIntent.getService(
            this,
            code,
            Intent(this, VoiceCallService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * While the mic is muted, "Microphone muted" replaces the status text.
     */
    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            NOTIFICATION,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle("Call with ${state.value.name}")
            .setContentText(if (state.value.muted) "Microphone muted" else state.value.status)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(0, if (state.value.muted) "Unmute" else "Mute", notificationAction(MUTE, 721))
            .addAction(0, "Hang up", notificationAction(END, 722))
            .build()
    }

    /**
     * Bumping epoch first makes any queued callback a no-op. Then "bye" is sent before a normal
     * 1000 close, and the error stays in state for the UI to show.
     */
    internal fun finish(error: String?) {
        epoch++
        ready = false
        deadline?.cancel()
        connectJob?.cancel()
        socket?.send("""{"type":"bye"}""")
        socket?.close(1000, "Call ended")
        socket = null
        audio?.stop()
        audio = null
        pendingIdentity = null
        mutableState.value = state.value.copy(
            active = false,
            status = "Call ended",
            error = error,
            activity = CharacterActivity.IDLE
        )
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    override fun onTaskRemoved(intent: Intent?) {
        finish(null)
    }

    /**
     * Only the instance that is still current finishes the call and clears current. An older
     * instance being destroyed leaves a newer call alone.
     */
    override fun onDestroy() {
        if (current === this) {
            if (state.value.active) finish(null)
            current = null
        }
        scope.cancel()
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val START = "com.example.voiceapp.CALL_START"
        const val MUTE = "com.example.voiceapp.CALL_MUTE"
        const val END = "com.example.voiceapp.CALL_END"
        private const val CHANNEL = "voice_calls"
        private const val NOTIFICATION = 720

        /**
         * The state is kept in the companion, so it outlives any one service instance and the UI
         * can still read the last status and error after a call ends.
         */
        private val mutableState = MutableStateFlow(CallState())
        val state: StateFlow<CallState> = mutableState.asStateFlow()
        private var current: VoiceCallService? = null

        fun end() { current?.finish(null) }
        fun mute() { current?.toggleMute() }
        fun speaker() { current?.toggleSpeaker() }
        /**
         * Returns 0.0 when there is no running call or no audio device.
         */
        fun level(): Double = current?.audio?.level(state.value.agentId) ?: 0.0
        fun presentation(): CharacterPresentation =
            current?.audio?.presentation(state.value.agentId, state.value.activity)
                ?: CharacterPresentation.IDLE
    }
}
