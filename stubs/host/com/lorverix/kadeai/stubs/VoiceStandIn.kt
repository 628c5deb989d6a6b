/*
 * Returns mock responses: handle issues a random single-use ticket stored with the requested
 * agentId, and the WebSocket route attaches a fresh Bridge whose hello must present that ticket,
 * which removes it, so a repeated hello with it gets an error and close code 1008. Each Bridge
 * keeps its own voiced and quiet sample counts across binary frames; once speech has been counted,
 * 8000 quiet samples (half a second at 16 kHz) trigger a reply that resets both, with heard speech
 * capped at ten seconds. The shared sockets set lets reset close every open bridge and lets the
 * delayed listening message skip closed sockets.
 */
package com.lorverix.kadeai.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Stand-in for the voice service at https://voice-service.example: the call ticket
 * (GET api/kade/web-voice/ticket?agentId=...) and the WebSocket bridge at /ws/web-voice that
 * VoiceCallService and CallProtocol speak. No speech model is here: the bridge answers hello with
 * ready, hears the 16 kHz 16-bit microphone audio the app sends, and when a stretch of speech is
 * followed by half a second of quiet it captions the turn, reports thinking and speaking, and
 * plays back a 440 Hz tone as long as the speech it heard (raw "LIVE" PCM at 24 kHz), then
 * reports listening.
 */
object VoiceStandIn {
    const val BRIDGE = "wss://voice-service.example/ws/web-voice"
    private const val RATE_IN = 16_000
    private const val RATE_OUT = 24_000

    // Tickets not yet used, each with the companion it was issued for ("" for none).
    private val tickets = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()
    private val timer = Timer("voice-stand-in", true)

    fun handle(request: RecordedRequest): MockResponse? {
        val host = (request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(':')
        if (host != "voice-service.example") return null
        val url = request.requestUrl ?: return null
        return when (url.encodedPath) {
            "/api/kade/web-voice/ticket" -> {
                if (request.method != "GET") return MockResponse().setResponseCode(405)
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = url.queryParameter("agentId").orEmpty()
                MockResponse()
                    .setHeader("Content-Type", "application/json")
                    .setBody(JSONObject().put("ticket", ticket).put("wsUrl", BRIDGE).toString())
            }
            "/ws/web-voice" -> MockResponse().withWebSocketUpgrade(Bridge())
            else -> null
        }
    }

    fun reset() {
        tickets.clear()
        sockets.forEach { it.close(1001, "Reset") }
        sockets.clear()
    }

    private class Bridge : WebSocketListener() {
        private var ready = false
        private var agentId: String? = null
        private var voiced = 0
        private var quiet = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = try {
                JSONObject(text)
            } catch (_: Exception) {
                return
            }
            when (message.optString("type")) {
                "hello" -> {
                    val agent = tickets.remove(message.optString("ticket"))
                    if (agent == null) {
                        webSocket.send(JSONObject().put("type", "error").put("message", "That call ticket isn't valid.").toString())
                        webSocket.close(1008, "Bad ticket")
                        return
                    }
                    agentId = agent.ifBlank { null }
                    ready = true
                    webSocket.send("""{"type":"ready"}""")
                }
                "bye" -> webSocket.close(1000, "Bye")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Audio before hello is not heard.
            if (!ready) return
            val samples = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val count = samples.remaining()
            if (count == 0) return
            var sum = 0.0
            while (samples.hasRemaining()) {
                val s = samples.get() / 32768.0
                sum += s * s
            }
            if (sqrt(sum / count) > 0.02) {
                voiced += count
                quiet = 0
            } else if (voiced > 0) {
                quiet += count
                if (quiet >= RATE_IN / 2) reply(webSocket)
            }
        }

        private fun reply(webSocket: WebSocket) {
            val seconds = minOf(voiced, RATE_IN * 10).toDouble() / RATE_IN
            voiced = 0
            quiet = 0
            val heard = String.format(Locale.ROOT, "%.1f", seconds)
            webSocket.send(caption("user", "($heard seconds of speech)"))
            webSocket.send(state("thinking"))
            webSocket.send(caption("assistant", "I heard $heard seconds from you."))
            webSocket.send(state("speaking"))
            agentId?.let {
                webSocket.send(
                    JSONObject().put("type", "character-audio").put("version", 1).put("speakerId", it)
                        .put("speech", true).put("expression", "warm").toString()
                )
            }
            val total = (seconds * RATE_OUT).toInt()
            // Frames of at most 200 ms: "LIVE" and little-endian 16-bit samples.
            for (start in 0 until total step RATE_OUT / 5) {
                val frame = ByteBuffer.allocate(4 + minOf(RATE_OUT / 5, total - start) * 2).order(ByteOrder.LITTLE_ENDIAN)
                frame.put("LIVE".toByteArray(Charsets.US_ASCII))
                var i = start
                while (frame.hasRemaining()) {
                    frame.putShort((sin(2 * PI * 440 * i++ / RATE_OUT) * 0.3 * Short.MAX_VALUE).toInt().toShort())
                }
                webSocket.send(frame.array().toByteString())
            }
            timer.schedule((seconds * 1000).toLong()) {
                if (webSocket in sockets) webSocket.send(state("listening"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }

        private fun state(value: String) = JSONObject().put("type", "state").put("state", value).toString()

        private fun caption(role: String, text: String) =
            JSONObject().put("type", "caption").put("role", role).put("text", text).toString()
    }
}
