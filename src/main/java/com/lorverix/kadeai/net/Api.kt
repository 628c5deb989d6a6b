package com.lorverix.kadeai.net

import android.webkit.CookieManager
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's server API calls. Network work runs on the IO dispatcher so callers can
 * `launch { ... }` or `async { ... }` them straight from the UI scope.
 */
object Api {

    /** Sends one request on the IO dispatcher and returns its status code and body text. */
    internal suspend fun run(req: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        // The body is read inside use() so the response is closed whether or not reading succeeds.
        // A missing body becomes "". Network failures surface as IOException from execute().
        KadeClient.http.newCall(req).execute().use { resp -> resp.code to (resp.body?.string() ?: "") }
    }

    /** A JSON request body from the given pairs; pairs with a null value are left out. */
    private fun json(vararg pairs: Pair<String, Any?>): RequestBody {
        val j = JSONObject()
        for ((key, value) in pairs) {
            // Null values are skipped, so the key is absent from the body rather than sent as JSON
            // null. With no pairs this yields "{}", which lets bodyless POSTs still send a body.
            if (value != null) j.put(key, value)
        }
        return j.toString().toRequestBody("application/json".toMediaType())
    }

    data class UpdateInfo(val versionCode: Int, val versionName: String, val notes: String)

    /** Reads the newest published app version from the server. Null on any failure. */
    suspend fun updateInfo(): UpdateInfo? {
        val (code, body) = try {
            run(KadeClient.builder("Kade-AI.apk.json").build())
        } catch (e: Exception) {
            return null
        }
        if (code != 200) return null
        return try {
            val j = JSONObject(body)
            // Missing fields default to 0 and "", so a malformed file never throws from here.
            UpdateInfo(j.optInt("versionCode", 0), j.optString("versionName", ""), j.optString("notes", ""))
        } catch (e: Exception) {
            null
        }
    }

    suspend fun login(email: String, password: String): KadeUser {
        val req = KadeClient.builder("api/auth/login")
            .post(json("email" to email, "password" to password)).build()
        val (code, body) = run(req)
        if (code != 200) {
            // 401, 403 and 422 are reported as bad credentials. Every other non-200 code is
            // reported as a server problem, with the code shown.
            val msg = if (code in listOf(401, 403, 422)) "That email or password didn't work."
            else "The server had a problem signing you in ($code). Try again."
            throw ApiException(msg, code)
        }
        // A body that isn't JSON, or that lacks a "user" object, throws JSONException rather than
        // ApiException. A missing token passes null to saveToken.
        val j = JSONObject(body)
        KadeClient.saveToken(j.optString("token", null))
        val u = j.getJSONObject("user")
        // The id falls back to "_id" when "id" is absent.
        val user = KadeUser(u.optString("id", u.optString("_id")), u.optString("name"), u.optString("email"), u.optString("role"))
        KadeClient.prefs.edit().putString("userId", user.id).apply()
        return user
    }

    /** Who is signed in right now (uses the stored session), or null on any failure.
     *  Also remembers the user id. */
    suspend fun me(): KadeUser? {
        val (code, body) = try { run(KadeClient.builder("api/user").build()) } catch (e: Exception) { return null }
        if (code != 200) return null
        return try {
            val j = JSONObject(body)
            val user = KadeUser(j.optString("id", j.optString("_id")), j.optString("name"), j.optString("email"), j.optString("role"))
            // A blank id is not stored, so an earlier userId survives a response without one.
            if (user.id.isNotEmpty()) KadeClient.prefs.edit().putString("userId", user.id).apply()
            user
        } catch (e: Exception) { null }
    }

    /** Keeps the login alive. Returns true if still signed in, false only if the
     *  server rejected the session (401). A network failure returns true
     *  so a momentary drop never logs the user out. */
    suspend fun refresh(): Boolean {
        // Any exception, even a body that fails to parse on 200, keeps the session (returns true).
        // Only an explicit 401 returns false.
        val (code, body) = try {
            run(KadeClient.builder("api/auth/refresh").post(json()).build())
        } catch (e: Exception) { return true }
        return try {
            when (code) {
                200 -> {
                    // A fresh token may come back; keep it.
                    val t = JSONObject(body).optString("token", "")
                    if (t.isNotEmpty()) KadeClient.saveToken(t)
                    true
                }
                401 -> false
                else -> true
            }
        } catch (e: Exception) { true }
    }

    fun signOut() {
        KadeClient.saveToken(null)
        KadeClient.cookieJar.clear()
        // Both cookie stores are cleared: the OkHttp jar and the WebView's CookieManager. flush()
        // writes the cleared WebView store to disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        // The "fcmRegistered" flag is removed as well as "userId".
        KadeClient.prefs.edit().remove("userId").remove("fcmRegistered").apply()
    }

    // ---- Conversations ----------------------------------------------------------

    /** One page of conversations; pass the returned cursor for the next page. */
    suspend fun conversations(cursor: String? = null): Pair<List<Convo>, String?> {
        val path = if (cursor != null) "api/convos?cursor=${URLEncoder.encode(cursor, "UTF-8")}" else "api/convos"
        val (code, body) = run(KadeClient.builder(path).build())
        if (code != 200) throw ApiException("Couldn't load conversations ($code).", code)
        val j = JSONObject(body)
        val list = mutableListOf<Convo>()
        val arr = j.optJSONArray("conversations") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            // A blank title shows as "Untitled conversation". A missing agent_id stays null.
            list.add(Convo(c.optString("conversationId"), c.optString("title").ifBlank { "Untitled conversation" }, c.optString("agent_id", null), c.optString("updatedAt"), c.optString("agentName"), c.optString("lastMessageAt"), c.optString("lastMessageSnippet")))
        }
        // The cursor is null when "nextCursor" is absent, which is the signal that there are no
        // more pages.
        return list to j.optString("nextCursor", null)
    }

    // ---- Messages ---------------------------------------------------------------

    /** The messages of one conversation. The companion's reasoning (`think`) is kept
     *  apart from its reply, along with the message flags. */
    suspend fun messages(conversationId: String): List<ChatMessage> {
        val (code, body) = run(KadeClient.builder("api/messages/$conversationId").build())
        if (code != 200) throw ApiException("Couldn't load that conversation ($code).", code)
        val arr = JSONArray(body)
        val list = mutableListOf<ChatMessage>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            var text = m.optString("text", "")
            var think: String? = null

            // The `text` field can be empty, so gather the "text" parts of `content`:
            // their text is the reply, their think is the reasoning, kept separate so
            // it never reads as something the companion said.
            val content = m.optJSONArray("content")
            if (content != null) {
                val said = StringBuilder()
                val thought = StringBuilder()
                for (k in 0 until content.length()) {
                    // Entries that are not JSON objects are skipped. So are parts of any type
                    // other than "text".
                    val part = content.optJSONObject(k) ?: continue
                    if (part.optString("type") == "text") {
                        val t = part.optString("text", "")
                        val th = part.optString("think", "")
                        if (t.isNotEmpty()) said.append(t)
                        if (th.isNotEmpty()) thought.append(th)   // hidden, kept separate
                    }
                }
                // Parts are joined with no separator, so parts "Hel" and "lo" give "Hello". The
                // top-level `text` is replaced only when at least one part has text.
                if (said.isNotEmpty()) text = said.toString()
                if (thought.isNotEmpty()) think = thought.toString()
            }

            // If the reply is still empty, say so instead of inventing a sentence.
            if (text.isBlank() && !m.optBoolean("isCreatedByUser")) {
                text = "(No text in this reply — it looks like tool activity only.)"
            }

            list.add(
                ChatMessage(
                    messageId = m.optString("messageId"),
                    isUser = m.optBoolean("isCreatedByUser"),
                    sender = m.optString("sender").ifBlank { if (m.optBoolean("isCreatedByUser")) "You" else "Companion" },
                    text = text, think = think, createdAt = m.optString("createdAt"),
                    unfinished = m.optBoolean("unfinished"),
                    error = m.optBoolean("error"),
                    parentMessageId = m.optString("parentMessageId", "").takeIf { it.isNotBlank() },
                    // Which companion answered, when the message names one.
                    speakerAgentId = m.optString("agent_id").takeIf { it.startsWith("agent_") }
                        ?: m.optString("model").takeIf { it.startsWith("agent_") },
                )
            )
        }
        return list
    }

    // ---- Companions -------------------------------------------------------------

    /** The companions this user can talk to, sorted by name. */
    suspend fun agents(): List<Agent> {
        val (code, body) = run(KadeClient.builder("api/agents?limit=1000").build())
        if (code != 200) throw ApiException("Couldn't load your companions ($code).", code)
        val j = JSONObject(body)
        // The list may arrive under "data" or under "agents". If neither is present, the result is
        // an empty list.
        val arr = j.optJSONArray("data") ?: j.optJSONArray("agents") ?: JSONArray()
        val list = mutableListOf<Agent>()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            list.add(Agent(a.optString("id"), a.optString("name").ifBlank { "Unnamed" }, a.optString("description"), a.optJSONObject("avatar")?.optString("filepath")))
        }
        // Names are compared in lowercase, so the sort ignores case.
        return list.sortedBy { it.name.lowercase() }
    }

    /** One companion's portrait: its MIME type and raw bytes. The avatar filepath is
     *  either a full URL or a path served from api/static with the session attached.
     *  Throws when the companion has no avatar. */
    suspend fun characterPortrait(agentId: String): Pair<String, ByteArray> = withContext(Dispatchers.IO) {
        val (code, body) = run(KadeClient.builder("api/agents/$agentId").build())
        if (code != 200) throw ApiException("That companion isn't available ($code).", code)
        val avatar = JSONObject(body).optJSONObject("avatar")
        val filepath = avatar?.optString("filepath")?.takeIf { it.isNotBlank() }
            ?: throw ApiException("No portrait for this companion.")

        // A full URL is fetched as is; anything else goes through the static route.
        val candidates = mutableListOf<String>()
        // There is only ever one candidate. A path starting with "http" is fetched directly; any
        // other path goes through the static route.
        if (filepath.startsWith("http")) candidates.add(filepath)
        else candidates.add("api/static/$filepath?manual=true")

        var lastCode = 0
        for (path in candidates) {
            val req = (if (path.startsWith("http")) Request.Builder().url(path).build()
                       else KadeClient.builder(path).build())
            // run() reads the body as a string, which would garble image bytes, so this call is
            // made directly and reads raw bytes. An empty 2xx body counts as a failure and falls
            // through to the throw below.
            val (pc, bytes) = KadeClient.http.newCall(req).execute().use { it.code to (it.body?.bytes() ?: ByteArray(0)) }
            lastCode = pc
            if (pc in 200..299 && bytes.isNotEmpty()) {
                val mime = when {
                    // The type is sniffed from the leading bytes because the path may carry no
                    // usable extension. PNG starts with 0x89, GIF with "GIF", and WebP has "WEBP"
                    // at offset 8 after the RIFF header. Anything else is labelled JPEG.
                    bytes.size > 3 && bytes[0] == 0x89.toByte() -> "image/png"
                    bytes.size > 2 && bytes[0] == 'G'.code.toByte() -> "image/gif"
                    bytes.size > 11 && bytes[8] == 'W'.code.toByte() -> "image/webp"
                    else -> "image/jpeg"
                }
                return@withContext mime to bytes
            }
        }
        // lastCode holds the status of the final attempt. That status is the one reported.
        throw ApiException("That portrait isn't available ($lastCode).", lastCode)
    }

    /** The default-companion hints the server reports: the top companion ids and the
        assigned one with its stamp. Null on any failure except cancellation. */
    suspend fun agentDefaults(): AgentDefaults? {
        val (code, body) = try {
            run(KadeClient.builder("api/kade/agent-default").build())
        } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
        if (code != 200) return null
        return try {
            val j = JSONObject(body)
            val top = j.optJSONArray("top") ?: JSONArray()
            val assigned = j.optJSONObject("assigned")
            AgentDefaults(
                top = (0 until top.length()).mapNotNull { top.optJSONObject(it)?.optString("agentId")?.takeIf { id -> id.isNotBlank() } },
                assignedId = assigned?.optString("agentId")?.takeIf { id -> id.isNotBlank() },
                assignedStamp = assigned?.optString("stamp"),
            )
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }

    data class AgentDefaults(val top: List<String>, val assignedId: String?, val assignedStamp: String?)

    /** A companion's voice id and speaking rate, both from the server: the
        account-level voice choice wins, otherwise the companion's own tts settings. */
    suspend fun agentVoice(agentId: String): Pair<String?, Double?> {
        // 1. The account-level voice choice for this companion.
        val (pc, pb) = run(KadeClient.builder("api/kade/voice-prefs").build())
        if (pc != 200) throw ApiException("Couldn't load your voice selection. Try playback again.", pc)
        val account = JSONObject(pb).optJSONObject("prefs")?.optString(agentId)?.takeIf { it.isNotBlank() }
        // 2. The companion's own tts block (its saved voice + its speaking rate).
        val (cc, cb) = run(KadeClient.builder("api/agents/$agentId").build())
        if (cc != 200) throw ApiException("Couldn't load this companion's voice. Try playback again.", cc)
        val tts = JSONObject(cb).optJSONObject("tts")
        /**
         * The account-level choice wins over the companion's voiceId. The rate always comes from
         * the companion's tts block, even when the account voice is used. Both requests must
         * succeed, or this throws.
         */
        val voiceId = account ?: tts?.optString("voiceId")?.takeIf { it.isNotBlank() }
        /**
         * A speakingRate that is present but not numeric comes back as NaN, not null.
         */
        val rate = if (tts != null && tts.has("speakingRate")) tts.optDouble("speakingRate") else null
        return voiceId to rate
    }

    // ---- Files (chat attachments) ------------------------------------------------

    /** Uploads one chat attachment via POST api/files, streaming the file from disk.
     *  Throws ApiException with a plain-language message on failure (e.g. 413 too big). */
    suspend fun uploadChatFile(
        file: File, mimeType: String, fileName: String,
        conversationId: String?, agentId: String?, width: Int?, height: Int?,
    ): ChatAttachment? {
        // The file name is sent percent-encoded, with spaces as %20.
        val safeName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("endpoint", "agents")
            .addFormDataPart("endpointType", "")
            .addFormDataPart("file_id", UUID.randomUUID().toString())
            .addFormDataPart("message_file", "true")
        if (agentId != null) multipart.addFormDataPart("agent_id", agentId)
        if (conversationId != null) multipart.addFormDataPart("conversationId", conversationId)
        if (width != null && height != null) {
            multipart.addFormDataPart("width", width.toString())
            multipart.addFormDataPart("height", height.toString())
        }
        // The file part goes last, after all the text fields. The width and height fields are sent
        // only when both are known.
        multipart.addFormDataPart("file", safeName, OneShotFileBody(file, mimeType.toMediaType()))
        val req = KadeClient.builder("api/files").post(multipart.build()).build()
        val (code, body) = run(req)
        // Both 200 and 201 count as success.
        if (code !in 200..201) {
            val msg = when (code) {
                401 -> "Your sign-in expired. Sign in again, then attach the file again."
                403, 429 -> "The server paused this connection ($code). Wait a minute, then attach again."
                413 -> "That file is too big to attach."
                else -> "The file didn't attach ($code). Try again."
            }
            throw ApiException(msg, code)
        }
        // The server's width, height and type win when present. Otherwise the values passed in are
        // used.
        return try {
            val j = JSONObject(body)
            val fileId = j.optString("file_id")
            if (fileId.isBlank()) throw ApiException("The server didn't confirm the attachment. Try again.")
            ChatAttachment(
                id = fileId, filepath = j.optString("filepath"),
                type = j.optString("type").ifBlank { mimeType },
                width = if (j.has("width")) j.optInt("width") else width,
                height = if (j.has("height")) j.optInt("height") else height,
                displayName = fileName,
            )
        } catch (e: ApiException) {
            // Rethrown so the general catch below does not replace this ApiException.
            throw e
        } catch (e: Exception) {
            throw ApiException("The server didn't confirm the attachment. Try again.")
        }
    }

    /** Loads one saved conversation by its id; the server must answer for that same id. */
    suspend fun savedConversation(id: String): Convo {
        // The id is restricted to 1 to 100 letters, digits, "_" or "-". That way it cannot add
        // path segments or a query string. Any other id throws IllegalArgumentException before a
        // request is sent.
        require(id.matches(Regex("^[A-Za-z0-9_-]{1,100}$")))
        val req = KadeClient.builder("api/convos/$id").build()
        val (code, body) = run(req)
        if (code != 200) throw ApiException("Couldn't open the saved chat.", code)
        val json = JSONObject(body)
        // If the server answers for a different id, check() throws IllegalStateException instead
        // of returning a mismatched conversation.
        check(json.optString("conversationId") == id)
        return Convo(
            conversationId = id,
            title = json.optString("title", "Saved chat"),
            agentId = json.optString("agent_id").takeIf { it.isNotBlank() },
            updatedAt = json.optString("updatedAt"),
        )
    }

    /** Fetches one saved-work object, only from the allowed work paths, without
     *  interpreting it. */
    suspend fun workObject(path: String): JSONObject {
        // Any other path throws IllegalArgumentException before a request is made. Only the first
        // path must match exactly; the other two are prefixes.
        require(
            path == "api/kade/work-options" ||
                path.startsWith("api/agents/chat/tasks") ||
                path.startsWith("api/kade/harness/jobs")
        )
        val req = KadeClient.builder(path).build()
        val (code, body) = run(req)
        if (code != 200) throw ApiException("Couldn't load saved work.", code)
        return JSONObject(body)
    }

    data class StartedTurn(val streamId: String, val conversationId: String)

    /** Starts one turn at api/agents/chat/agents with a fresh messageId per send by
     *  default. Returns the stream id to await and the conversation id. */
    suspend fun startTurn(
        text: String,
        conversationId: String?,
        parentMessageId: String?,
        agentId: String?,
        messageId: String = UUID.randomUUID().toString(),
        files: List<ChatAttachment> = emptyList(),
    ): StartedTurn {
        /**
         * A caller retrying the same send can pass the earlier messageId. The default creates a
         * new one on every call.
         */
        val b = JSONObject()
        b.put("text", text)
        b.put("messageId", messageId)
        b.put("endpoint", "agents")
        if (parentMessageId != null) b.put("parentMessageId", parentMessageId)
        if (conversationId != null) b.put("conversationId", conversationId)
        if (agentId != null) b.put("agent_id", agentId)
        if (files.isNotEmpty()) {
            b.put("files", JSONArray().apply { files.forEach { put(it.payload()) } })
        }

        val req = KadeClient.builder("api/agents/chat/agents")
            .post(b.toString().toRequestBody("application/json".toMediaType())).build()
        val (code, body) = run(req)

        if (code != 200) {
            val msg = when (code) {
                401 -> "Your sign-in expired. Your message is kept; sign in again."
                403, 429 -> "The server paused this connection ($code). Your message is kept. Wait before trying again."
                else -> "The server couldn't confirm this send ($code). Check Chats before sending again."
            }
            throw ApiException(msg, code)
        }
        val j = JSONObject(body)
        val streamId = j.optString("streamId")
        val convoId = j.optString("conversationId")
        /**
         * A 200 without both ids is still treated as unconfirmed.
         */
        if (streamId.isBlank() || convoId.isBlank()) {
            throw ApiException("The server didn't confirm this send. Check Chats before sending again.")
        }
        return StartedTurn(streamId, convoId)
    }

    /** Waits until the server reports the turn as finished with a reply. Throws when
     *  the result can't be read or confirmed. */
    suspend fun awaitTurn(streamId: String) {
        withContext(Dispatchers.IO) {
            val req = KadeClient.builder("api/agents/chat/final/$streamId").build()
            // Only IOException is turned into an ApiException here. Any other exception from run()
            // propagates unchanged, including cancellation.
            val (code, body) = try { run(req) } catch (e: java.io.IOException) {
                throw ApiException("Couldn't reconcile this turn. Check Chats before sending again.")
            }
            if (code != 200) {
                throw ApiException("Couldn't reconcile this turn ($code). Check Chats before sending again.", code)
            }
            val json = try { JSONObject(body) } catch (e: Exception) {
                throw ApiException("Couldn't read this turn's result. Check Chats before sending again.")
            }
            // All four checks must pass: the echoed streamId matches, kind is "final", statusCode
            // is in 200..299, and message.content is present and non-blank. A missing message
            // makes the safe-call chain yield null, and `!= false` treats that as a failure too.
            if (json.optString("streamId") != streamId ||
                json.optString("kind") != "final" ||
                json.optInt("statusCode") !in 200..299 ||
                json.optJSONObject("message")?.optString("content")?.isBlank() != false
            ) throw ApiException("This turn did not return a result. Check Chats before sending again.")
        }
    }

    /** Stops an in-flight turn by its stream id. */
    suspend fun abortTurn(streamId: String) {
        val req = KadeClient.builder("api/agents/chat/abort")
            .post(json("streamId" to streamId)).build()
        val code = run(req).first
        // 404 means the turn had already ended.
        if (code !in 200..299 && code != 404) {
            throw ApiException("Couldn't stop the reply ($code). It may still be running.", code)
        }
    }

    // ---- Speech -----------------------------------------------------------------

    suspend fun transcribe(bytes: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", "recording.m4a", bytes.toRequestBody("audio/mp4".toMediaType()))
            .build()
        val req = KadeClient.builder("api/files/speech/stt").post(body).build()
        val (code, resp) = run(req)
        if (code != 200) throw ApiException("Couldn't understand that. Try again.", code)
        // The result is "" when the response has no text field.
        return JSONObject(resp).optString("text", "")
    }

    /** Speak [text] in [voice], returning raw audio bytes. [voice] and [speed] are sent when
     *  given; null lets the server pick. */
    suspend fun synthesize(text: String, voice: String?, speed: Double?): ByteArray = withContext(Dispatchers.IO) {
        val body = JSONObject().put("input", text).put("voice", voice).put("response_format", "mp3")
            .put("stream", false)
        if (speed != null) body.put("speed", speed)
        val req = KadeClient.builder("api/files/speech/tts/manual")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val (code, bytes) = KadeClient.http.newCall(req).execute().use { it.code to (it.body?.bytes() ?: ByteArray(0)) }
        // A 200 with an empty body is treated as a failure.
        if (code != 200 || bytes.isEmpty()) throw ApiException("Playback didn't work ($code).", code)
        bytes
    }

    // ---- Import (GPT ZIP) -------------------------------------------------------

    /** The outcome of a ChatGPT export upload: how many conversations were stored and
     *  how many were already here, or an error. */
    data class GptZipResult(val stored: Int, val alreadyHad: Int, val memoryText: String?, val error: String?)

    // ---- Import runs (background logbook + memory builds) ------------------------

    /** Uploads a ChatGPT export .zip to api/kade/gpt-import/zip, reporting progress. */
    suspend fun gptImportZip(file: File, progress: (Int) -> Unit): GptZipResult {
        val req = KadeClient.builder("api/kade/gpt-import/zip").post(ExportUpload.body(file, progress)).build()
        KadeClient.pace()
        val call = KadeClient.http.newCall(req)
        val (code, body) = ExportUpload.execute(call)
        // A rate limit or an expired session must never read as "this export is bad."
        if (code in listOf(401, 403, 429)) {
            throw ApiException("The server refused this upload. Check your sign-in and wait before trying again.", code)
        }
        /**
         * A body that isn't JSON becomes an empty object, so the fallback error message below is
         * used.
         */
        val j = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        return if (code == 200 && j.optBoolean("ok", false)) {
            GptZipResult(
                j.optInt("conversationsStored", 0),
                j.optInt("alreadyHad", 0),
                j.optString("memoryText", "").takeIf { it.isNotBlank() },
                null,
            )
        } else {
            // The server's "error" text is shown when it sends one.
            GptZipResult(0, 0, null, j.optString("error", "The upload didn't go through ($code). Try again."))
        }
    }

    /** Sends pasted text to the GPT import's memories step. Null on success, otherwise
     *  an error message. */
    suspend fun gptImportMemories(text: String): String? {
        val req = KadeClient.builder("api/kade/gpt-import/memories")
            .post(json("text" to text)).build()
        val (code, body) = run(req)
        if (code == 200) return null
        return try { JSONObject(body).optString("error", "That didn't work. Try again.") }
            catch (e: Exception) { "That didn't work. Try again." }
    }

    /** Kicks off the logbook read of the imported conversations. Null on success,
     *  otherwise an error message. */
    suspend fun gptImportMine(): String? {
        val req = KadeClient.builder("api/kade/gpt-import/mine").post(json()).build()
        val (code, body) = run(req)
        if (code == 200) return null
        return try { JSONObject(body).optString("error", "Couldn't start the logbook read.") }
            catch (e: Exception) { "Couldn't start the logbook read." }
    }

    data class GptRunStatus(val running: Boolean, val processed: Int, val total: Int, val entriesLogged: Int)
    /** Null on any failure, so a flaky poll never looks like "the build stopped." */
    suspend fun gptImportStatus(): GptRunStatus? {
        val (code, body) = try { run(KadeClient.builder("api/kade/gpt-import/status").build()) } catch (e: Exception) { return null }
        if (code != 200) return null
        return try {
            // A missing "run" object also yields null.
            val r = JSONObject(body).optJSONObject("run") ?: return null
            GptRunStatus(r.optBoolean("running"), r.optInt("processed"), r.optInt("total"), r.optInt("entriesLogged"))
        } catch (e: Exception) { null }
    }

    // ---- Diary ------------------------------------------------------------------

    data class DiaryEntry(val id: String, val date: String, val text: String, val agentName: String?, val author: String)

    /** The companion's logbook. */
    suspend fun diary(): List<DiaryEntry> {
        val (code, body) = run(KadeClient.builder("api/diary?limit=400").build())
        if (code != 200) throw ApiException("Couldn't load the logbook ($code).", code)
        val arr = JSONObject(body).optJSONArray("entries") ?: JSONArray()
        val list = mutableListOf<DiaryEntry>()
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            list.add(DiaryEntry(
                e.optString("id"), e.optString("date"), e.optString("text"),
                e.optString("agentName", null)?.ifBlank { null },
                e.optString("source", "keeper"),
            ))
        }
        return list
    }

    suspend fun updateDiary(id: String, text: String) {
        val req = KadeClient.builder("api/diary/${URLEncoder.encode(id, "UTF-8")}")
            .patch(json("text" to text)).build()
        val code = run(req).first
        if (code != 200) throw ApiException("Couldn't save that entry ($code).", code)
    }

    suspend fun deleteDiary(id: String) {
        val req = KadeClient.builder("api/diary/${URLEncoder.encode(id, "UTF-8")}").delete().build()
        val code = run(req).first
        if (code != 200) throw ApiException("Couldn't forget that entry ($code).", code)
    }

    // ---- Safety -----------------------------------------------------------------

    data class ShareSetting(val mode: String, val agents: List<String>, val companions: List<Companion>)
    data class Companion(val agentId: String, val agentName: String, val companionName: String?)

    suspend fun share(): ShareSetting {
        val (code, body) = run(KadeClient.builder("api/kade/memory-share").build())
        if (code != 200) throw ApiException("Couldn't read the sharing setting ($code).", code)
        val j = JSONObject(body)
        val agents = mutableListOf<String>()
        val aa = j.optJSONArray("agents") ?: JSONArray()
        for (i in 0 until aa.length()) agents.add(aa.getString(i))
        val companions = mutableListOf<Companion>()
        val ca = j.optJSONArray("companions") ?: JSONArray()
        for (i in 0 until ca.length()) ca.getJSONObject(i).let { companions.add(Companion(it.optString("agentId"), it.optString("name"), it.optString("companionName", null))) }
        /**
         * The mode defaults to "off" when the server omits it.
         */
        return ShareSetting(j.optString("mode", "off"), agents, companions)
    }

    suspend fun setShare(mode: String, agents: List<String>) {
        val body = JSONObject().put("mode", mode).put("agents", JSONArray(agents))
        val req = KadeClient.builder("api/kade/memory-share")
            .put(body.toString().toRequestBody("application/json".toMediaType())).build()
        val (code, rb) = run(req)
        if (code != 200) {
            // The server's own "error" text is used when the body provides one.
            val msg = try { JSONObject(rb).optString("error", "Couldn't save that.") } catch (e: Exception) { "Couldn't save that." }
            throw ApiException(msg, code)
        }
    }

    // ---- Memories ---------------------------------------------------------------

    /** Your saved memories, one card each. */
    suspend fun memories(): List<MemoryCard> {
        val (code, body) = run(KadeClient.builder("api/memories").build())
        if (code != 200) throw ApiException("Couldn't load memories ($code).", code)
        val arr = JSONObject(body).optJSONArray("memories") ?: JSONArray()
        val list = mutableListOf<MemoryCard>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            list.add(MemoryCard(
                m.optString("key"), m.optString("value"),
                m.optString("agentId", null),
                m.optString("agentName", null),
                m.optString("updated_at", null),
            ))
        }
        return list
    }

    /** Adds one of your own memories. */
    suspend fun createMemory(key: String, value: String) {
        val req = KadeClient.builder("api/memories")
            .post(json("key" to key, "value" to value)).build()
        val code = run(req).first
        if (code !in 200..201) throw ApiException("Couldn't save that memory ($code).", code)
    }

    /** Edit the value of one memory. Scoped by key and, when it has one, the
        companion's id. */
    suspend fun updateMemory(card: MemoryCard, newValue: String) {
        val agent = card.agentId?.takeIf { it.isNotBlank() }
        val req = KadeClient.builder("api/memories/${URLEncoder.encode(card.key, "UTF-8")}")
            .patch(json("value" to newValue, "agentId" to agent)).build()
        val code = run(req).first
        if (code != 200) throw ApiException("Couldn't update that memory ($code).", code)
    }

    /** Forget a single memory, scoped to its companion when it has one. */
    suspend fun deleteMemory(card: MemoryCard) {
        // The query parameter is added only for a non-blank companion id.
        val agentParam = card.agentId?.takeIf { it.isNotBlank() }?.let { "?agentId=${card.agentId}" } ?: ""
        val req = KadeClient.builder("api/memories/${URLEncoder.encode(card.key, "UTF-8")}$agentParam")
            .delete().build()
        val code = run(req).first
        if (code != 200) throw ApiException("Couldn't forget that memory ($code).", code)
    }

    // ---- Week changes ------------------------------------------------------------

    /** Memory changes from the last seven days, at most 20. Returns an empty list on
        any failure. */
    suspend fun weekChanges(): List<LedgerChange> {
        // Every failure path here returns an empty list, never an exception.
        val (code, body) = try { run(KadeClient.builder("api/memories/ledger?sinceDays=7&limit=20").build()) } catch (e: Exception) { return emptyList() }
        if (code != 200) return emptyList()
        return try {
            val arr = JSONObject(body).optJSONArray("changes") ?: return emptyList()
            val list = mutableListOf<LedgerChange>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(LedgerChange(
                    o.optString("key"), o.optString("action"),
                    o.optString("note", null),
                    o.optString("createdAt", null),
                ))
            }
            list
        } catch (e: Exception) { emptyList() }
    }
}
