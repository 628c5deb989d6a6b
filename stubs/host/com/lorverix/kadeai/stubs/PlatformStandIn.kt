/*
 * Stand-in for the Kade platform server (https://platform.example): every endpoint that net/Api.kt calls and the
 * push registration, with accounts, sessions and all data kept in memory until StandIns.reset().
 * No language model is here: a companion's reply is a plain sentence built from the message it answers, speech to
 * text reads the uploaded audio bytes as text, and text to speech returns a WAV tone shaped by the input text.
 */
package com.lorverix.kadeai.stubs

import com.lorverix.kadeai.voice.CharacterMotion as CM
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipInputStream
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal object PlatformStandIn {
    class Agent(val id: String, val name: String, val description: String, val avatar: String?, val voice: String, val rate: Double)
    class Account(val id: String, val email: String, val password: String, val name: String, val coding: Boolean) {
        val convos = LinkedHashMap<String, Convo>()
        val turns = mutableListOf<Turn>()
        val memories = mutableListOf<JSONObject>()
        val ledger = mutableListOf<JSONObject>()
        val diary = mutableListOf<JSONObject>()
        val jobs = mutableListOf<JSONObject>()
        val imported = LinkedHashMap<String, JSONObject>()
        val pushTokens = mutableSetOf<String>()
        val voicePrefs = JSONObject()
        val names = mutableMapOf<String, String>()
        var share = obj("mode" to "off", "agents" to JSONArray())
        var assigned: JSONObject? = null
        var run: Run? = null
    }
    class Convo(val id: String, val title: String, val agent: Agent, var updated: Instant) { val messages = mutableListOf<JSONObject>() }
    class Turn(val streamId: String, val convo: Convo, val user: JSONObject, val due: Instant, val seq: Int) {
        var state = "running"
        var reply: JSONObject? = null
        val settled = CountDownLatch(1)
    }
    class Run(val queue: ArrayDeque<JSONObject>, val total: Int) { var processed = 0 }
    class Refusal(val code: Int, message: String) : Exception(message)
    private class Part(val file: String?, val type: String?, val bytes: ByteArray)

    val agents = listOf(
        Agent(CM.DELLA_ID, "Della", "A calm planner who keeps your week in order.", "avatars/" + CM.DELLA_FILE, "warm", 1.0),
        Agent(CM.KIANA_ID, "Kiana", "Cooks, travels and asks good questions.", "avatars/" + CM.KIANA_FILE, "bright", 1.1),
        Agent(CM.HARLEY_ID, "Harley", "Quick jokes and honest answers.", "avatars/" + CM.HARLEY_FILE, "deep", 0.95),
        Agent(CM.LILLY_ID, "Lilly", "Gentle, curious and fond of books.", "avatars/" + CM.LILLY_FILE, "soft", 1.0),
        Agent("agent_orin4k2p9x", "Orin", "A patient tutor for maths and code.", "avatars/agent-agent_orin4k2p9x-avatar.png", "clear", 1.05),
        Agent("agent_pax7m3q1z", "Pax", "Talks you through a hard day.", null, "calm", 0.9),
    )
    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    private var seq = 0

    fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun ok(body: Any = obj("ok" to true)) = json(200, body)
    private fun bytes(type: String, data: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
    private fun refuse(code: Int, message: String): Nothing = throw Refusal(code, message)
    private fun id(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(16)
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    private fun count(n: Int, noun: String) = "$n $noun" + if (n == 1) "" else "s"

    fun reset() = synchronized(lock) {
        accounts.clear(); sessions.clear(); seq = 0
        val now = now()
        fun ago(n: Long, unit: ChronoUnit) = now.minus(n, unit)
        val demo = Account("u_demo01", StandIns.DEMO_EMAIL, StandIns.DEMO_PASSWORD, "Demo", coding = true)
        accounts += demo
        accounts += Account("u_rin02", "rin@kade.example", "kade-demo-2", "Rin", coding = false)
        // The demo account's history is made by the same turns that the app starts.
        listOf(CM.DELLA_ID to "Good morning! Can you help me plan my week?", CM.HARLEY_ID to "Tell me something funny about cats.",
            CM.KIANA_ID to "What should I cook tonight with rice and spinach?").forEachIndexed { i, (agent, text) ->
            val at = ago(52L - 24 * i, ChronoUnit.HOURS)
            finish(startTurn(demo, obj("text" to text, "agent_id" to agent), at), at)
        }
        listOf(Triple("favorite_color", "Green", null), Triple("home_city", "Lisbon", null), Triple("morning_routine", "Walks the dog at seven", agents[0]))
            .forEachIndexed { i, (key, value, agent) ->
                val at = ago(if (i == 1) 12L else 2L + i, ChronoUnit.DAYS).toString()
                demo.memories += obj("key" to key, "value" to value, "agentId" to agent?.id, "agentName" to agent?.name, "updated_at" to at)
                demo.ledger += obj("key" to key, "action" to "created", "note" to value, "createdAt" to at)
            }
        listOf("Planned the week together.", "Laughed about cats knocking cups off tables.", "Talked about cooking rice with spinach.")
            .forEachIndexed { i, text ->
                demo.diary += obj("id" to "d${i + 1}", "date" to ago(3L - i, ChronoUnit.DAYS).toString().take(10), "text" to text, "agentName" to agents[i].name, "source" to "keeper")
            }
        // The person's own entry ("user"); the companions' entries come from their keeper.
        demo.diary += obj("id" to "d4", "date" to ago(5, ChronoUnit.DAYS).toString().take(10), "text" to "Ran two laps of the park before work.", "source" to "user")
        listOf("running" to "Write tests for the memory ledger", "failed" to "Make Enter submit the sign-in form", "done" to "Add a dark theme switch to the settings page")
            .forEachIndexed { i, (status, need) -> demo.jobs += job(3 - i, status, need, ago(8L + 6 * i, ChronoUnit.HOURS)) }
        demo.voicePrefs.put(CM.LILLY_ID, "bright")
        demo.names[CM.DELLA_ID] = "Dee"
        demo.assigned = obj("agentId" to CM.DELLA_ID, "stamp" to ago(3, ChronoUnit.DAYS).toString())
    }

    fun session(email: String): String = synchronized(lock) { id("t").also { sessions[it] = accounts.first { a -> a.email == email } } }

    private fun body(req: RecordedRequest) =
        try { JSONObject(req.body.clone().readUtf8().ifBlank { "{}" }) } catch (e: Exception) { refuse(400, "The body isn't JSON.") }

    private fun parts(req: RecordedRequest): Map<String, Part> {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: refuse(400, "Send multipart form data.")
        val out = LinkedHashMap<String, Part>()
        MultipartReader(req.body.clone(), boundary).use { reader ->
            var part = reader.nextPart()
            while (part != null) {
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val file = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }
                if (name != null) out[name] = Part(file, part.headers["Content-Type"], part.body.readByteArray())
                part = reader.nextPart()
            }
        }
        return out
    }

    private fun Map<String, Part>.text(name: String) = this[name]?.bytes?.let { String(it) }

    fun dispatch(req: RecordedRequest): MockResponse = try {
        val path = req.requestUrl?.pathSegments.orEmpty().joinToString("/")
        // The voice bridge carries its ticket, not the platform session.
        if (path == "ws/web-voice") VoiceStandIn.handle(req) ?: refuse(404, "Not found.")
        else public(req, "${req.method} $path") ?: run {
            val account = account(req) ?: refuse(401, "Sign in first.")
            if (req.method == "GET" && path.startsWith("api/agents/chat/final/")) return@run awaitTurn(account, path.substringAfterLast('/'))
            synchronized(lock) { handle(req, account) }
                ?: ProjectsStandIn.handle(req, account.email) ?: VoiceStandIn.handle(req) ?: refuse(404, "Not found.")
        }
    } catch (r: Refusal) {
        json(r.code, obj("error" to r.message))
    } catch (e: Exception) {
        json(500, obj("error" to e.toString()))
    }

    private fun account(req: RecordedRequest): Account? = synchronized(lock) {
        req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
            ?: req.headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("kade_session=") }?.let { sessions[it.substringAfter('=')] }
    }

    private fun user(a: Account) = obj("id" to a.id, "name" to a.name, "email" to a.email, "role" to "user")

    private fun public(req: RecordedRequest, route: String): MockResponse? = when (route) {
        "GET Kade-AI.apk.json" -> {
            val name = "2.15.${StandIns.publishedVersion - 117}"
            ok(obj("versionCode" to StandIns.publishedVersion, "versionName" to name, "notes" to "Version $name is ready to install."))
        }
        "POST api/auth/login" -> {
            val b = body(req)
            val email = b.optString("email").trim().lowercase()
            if (email.isEmpty() || b.optString("password").isEmpty()) refuse(422, "Email and password are required.")
            val account = synchronized(lock) { accounts.firstOrNull { it.email == email && it.password == b.optString("password") } }
                ?: refuse(401, "Email or password is incorrect.")
            ok(obj("token" to session(email), "user" to user(account)))
                .addHeader("Set-Cookie", "kade_session=${session(email)}; Path=/; Secure; HttpOnly; SameSite=Lax")
        }
        else -> null
    }

    private fun handle(req: RecordedRequest, a: Account): MockResponse? {
        val url = req.requestUrl!!
        val segments = url.pathSegments
        val last = segments.last()
        val now = now()
        val size = StandIns.pageSize
        fun query(name: String, default: Int) = url.queryParameter(name)?.let { it.toIntOrNull() ?: refuse(400, "Bad $name.") } ?: default
        if (req.method == "GET" && segments.take(2) == listOf("api", "static")) {
            val path = segments.drop(2).joinToString("/")
            return bytes("image/png", png(agents.firstOrNull { it.avatar == path }?.id ?: refuse(404, "No such file.")))
        }
        return when (req.method + " " + segments.joinToString("/")) {
            "GET api/user" -> ok(user(a))
            "POST api/auth/refresh" -> ok(obj("token" to session(a.email), "user" to user(a)))
            "POST api/kade/push/register" -> {
                a.pushTokens += body(req).optString("token").ifBlank { refuse(400, "A push token is required.") }
                ok()
            }

            // Conversations and turns
            "GET api/convos" -> {
                // Keyset paging: the cursor is the last listed conversation's update time with its offset, "+00:00".
                val before = url.queryParameter("cursor")?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() ?: refuse(400, "Bad cursor.") }
                val all = a.convos.values.filter { before == null || it.updated < before }.sortedByDescending { it.updated }
                val n = size ?: 25
                val next = if (n < all.size) all[n - 1].updated.toString().replace("Z", "+00:00") else null
                val page = all.take(n).map { settle(a, it); convo(it) }
                ok(obj("conversations" to JSONArray(page), "nextCursor" to next))
            }
            "POST api/agents/chat/agents" -> startTurn(a, body(req), now).let { ok(obj("streamId" to it.streamId, "conversationId" to it.convo.id)) }
            "POST api/agents/chat/abort" -> {
                val t = a.turns.firstOrNull { it.streamId == body(req).optString("streamId") } ?: refuse(404, "No such reply.")
                settle(t)
                if (t.state != "running") refuse(404, "That reply already ended.")
                finish(t, now, stopped = true)
                ok()
            }

            // Companions and voices
            "GET api/agents" -> ok(obj("data" to JSONArray(agents.take(query("limit", 25)).map(::agent))))
            "GET api/kade/voice-prefs" -> ok(obj("prefs" to a.voicePrefs))
            "GET api/kade/agent-default" -> {
                val top = a.convos.values.groupingBy { it.agent.id }.eachCount().entries.sortedByDescending { it.value }
                ok(obj("top" to JSONArray(top.map { obj("agentId" to it.key, "conversations" to it.value) }), "assigned" to a.assigned))
            }
            "POST api/files/speech/stt" -> {
                val audio = parts(req)["audio"]?.bytes?.takeIf { it.isNotEmpty() } ?: refuse(400, "No audio was sent.")
                val text = String(audio).takeIf { t -> t.all { it.isLetterOrDigit() || it.isWhitespace() || it in ".,!?'-\"" } }?.trim()
                ok(obj("text" to (text ?: "(${audio.size} bytes without words)")))
            }
            "POST api/files/speech/tts/manual" -> {
                val b = body(req)
                val speed = b.optDouble("speed", 1.0).takeIf { it.isFinite() }?.coerceIn(0.25, 4.0) ?: 1.0
                bytes("audio/wav", wav(b.optString("input").ifBlank { refuse(400, "Nothing to say.") }, b.optString("voice"), speed))
            }
            "POST api/files" -> {
                val p = parts(req)
                val file = p["file"]?.takeIf { it.file != null } ?: refuse(400, "No file was sent.")
                if (file.bytes.size > 20_000_000) refuse(413, "That file is too big.")
                if (file.bytes.isEmpty()) refuse(400, "That file is empty.")
                val fileId = p.text("file_id")?.ifBlank { null } ?: id("f")
                // A PNG's own size wins over the sizes the app sent.
                val (w, h) = if (file.bytes.size > 24 && String(file.bytes, 1, 3) == "PNG") ByteBuffer.wrap(file.bytes, 16, 8).let { it.int to it.int }
                    else p.text("width")?.toIntOrNull() to p.text("height")?.toIntOrNull()
                ok(obj("file_id" to fileId, "filepath" to "uploads/${a.id}/$fileId/${file.file}", "filename" to file.file,
                    "type" to (file.type ?: "application/octet-stream"), "bytes" to file.bytes.size, "width" to w, "height" to h))
            }

            // Memories, week ledger, logbook and sharing
            "GET api/memories" -> ok(obj("memories" to JSONArray(a.memories)))
            "POST api/memories" -> {
                val b = body(req)
                val key = b.optString("key").trim().lowercase().replace(Regex("\\s+"), "_")
                if (key.isEmpty() || b.optString("value").isBlank()) refuse(400, "A memory needs a key and a value.")
                if (memory(a, key, null) != null) refuse(409, "You already have a memory called $key.")
                remember(a, key, b.optString("value"), "created")
                json(201, obj("ok" to true, "key" to key))
            }
            "GET api/memories/ledger" -> {
                val since = now.minus(query("sinceDays", 7).toLong(), ChronoUnit.DAYS)
                val changes = a.ledger.map { Instant.parse(it.optString("createdAt")) to it }.filter { it.first >= since }.sortedByDescending { it.first }
                ok(obj("changes" to JSONArray(changes.take(query("limit", 20)).map { it.second })))
            }
            "GET api/diary" -> ok(obj("entries" to JSONArray(a.diary.sortedByDescending { it.optString("date") }.take(query("limit", 100)))))
            "GET api/kade/memory-share" -> {
                // The companions kept chatted with; companionName is what the person calls one in its chats, when set.
                val kept = agents.filter { g -> a.convos.values.any { it.agent === g } }.sortedBy { it.name }
                ok(JSONObject(a.share.toString()).put("companions", JSONArray(kept.map { obj("agentId" to it.id, "name" to it.name, "companionName" to a.names[it.id]) })))
            }
            "PUT api/kade/memory-share" -> {
                val b = body(req)
                val mode = b.optString("mode")
                if (mode !in listOf("off", "all", "list")) refuse(400, "Choose Off, All or Only these.")
                val picked = b.optJSONArray("agents") ?: JSONArray()
                val ids = (0 until picked.length()).map { picked.optString(it) }
                ids.firstOrNull { id -> agents.none { it.id == id } }?.let { refuse(400, "There is no companion $it.") }
                a.share = obj("mode" to mode, "agents" to JSONArray(if (mode == "list") ids.distinct() else emptyList()))
                ok()
            }

            // Saved work: chat turns and coding jobs
            "GET api/kade/work-options" -> ok(obj("codingJobs" to a.coding))
            "GET api/agents/chat/tasks" -> {
                val before = query("before", Int.MAX_VALUE)
                val older = a.turns.filter { it.seq < before }.sortedByDescending { it.seq }.onEach(::settle)
                val page = older.take(size ?: 50)
                ok(obj("tasks" to JSONArray(page.map(::task)), "nextCursor" to if (older.size > page.size) "${page.last().seq}" else null))
            }
            "GET api/kade/harness/jobs" -> {
                val from = query("offset", 0)
                val page = a.jobs.drop(from).take(size ?: 50)
                ok(obj("jobs" to JSONArray(page), "hasMore" to (from + page.size < a.jobs.size)))
            }

            // Import from ChatGPT: pasted memories, an export zip, and the logbook read of what was imported
            "POST api/kade/gpt-import/memories" -> {
                val lines = body(req).optString("text").lines().map { it.trim().trimStart('-', '*', '•').trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) refuse(400, "Paste your ChatGPT memories first.")
                lines.forEach { line ->
                    val key = line.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.take(4).joinToString("_").ifEmpty { id("m") }
                    memory(a, key, null)?.put("value", line)?.put("updated_at", now.toString()) ?: remember(a, key, line, "imported")
                }
                ok()
            }
            "POST api/kade/gpt-import/zip" -> {
                val zip = (if (req.getHeader("Content-Type").orEmpty().startsWith("multipart/")) parts(req).values.firstOrNull { it.file != null }?.bytes
                    else req.body.clone().readByteArray())?.takeIf { it.isNotEmpty() } ?: refuse(400, "No file was sent.")
                if (zip.size > 200_000_000) refuse(413, "That export is too big to upload.")
                val entries = mutableMapOf<String, ByteArray>()
                ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry }.forEach { entries[it.name.substringAfterLast('/')] = z.readBytes() } }
                if (entries.isEmpty()) refuse(400, "That file isn't a zip.")
                val list = entries["conversations.json"]?.let { JSONArray(String(it)) } ?: refuse(400, "That zip has no conversations.json.")
                val said = mutableListOf<String>()
                val before = a.imported.size
                for (c in (0 until list.length()).map(list::getJSONObject)) {
                    val mapping = c.optJSONObject("mapping") ?: JSONObject()
                    val messages = mapping.keys().asSequence().mapNotNull { mapping.getJSONObject(it).optJSONObject("message") }.toList()
                    val mine = messages.filter { it.optJSONObject("author")?.optString("role") == "user" }
                        .flatMap { m -> m.optJSONObject("content")?.optJSONArray("parts")?.let { p -> (0 until p.length()).map { p.optString(it) } }.orEmpty() }
                    said += mine
                    a.imported.getOrPut(c.optString("conversation_id").ifBlank { c.optString("id") }) {
                        obj("title" to c.optString("title").ifBlank { "Untitled" }, "messages" to messages.size, "said" to JSONArray(mine))
                    }
                }
                val stored = a.imported.size - before
                // Sentences in which the person speaks about themselves become the suggested memory text.
                val facts = said.flatMap { it.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }.filter { it.matches(Regex("(?i)(i am|i'm|my) .+")) }.distinct()
                ok(obj("ok" to true, "conversationsStored" to stored, "alreadyHad" to list.length() - stored,
                    "memoryText" to facts.take(10).joinToString("\n").ifEmpty { null }))
            }
            "POST api/kade/gpt-import/mine" -> {
                if (a.run?.queue?.isNotEmpty() == true) refuse(409, "A logbook read is already running.")
                val unread = a.imported.values.filter { !it.optBoolean("read") }
                if (unread.isEmpty()) refuse(400, "Upload a ChatGPT export first.")
                a.run = Run(ArrayDeque(unread), unread.size)
                ok()
            }
            "GET api/kade/gpt-import/status" -> a.run?.let { run ->
                // Each poll reads one more imported conversation into the logbook.
                run.queue.removeFirstOrNull()?.let { c ->
                    c.put("read", true)
                    run.processed++
                    val first = c.optJSONArray("said")?.optString(0).orEmpty()
                    a.diary += obj("id" to id("d"), "date" to now.toString().take(10), "source" to "import",
                        "text" to "Read “${c.optString("title")}”: ${count(c.optInt("messages"), "message")}." + if (first.isEmpty()) "" else " You wrote: ${first.take(100)}")
                }
                ok(obj("run" to obj("running" to run.queue.isNotEmpty(), "processed" to run.processed, "total" to run.total, "entriesLogged" to run.processed)))
            } ?: ok(JSONObject())
            else -> when (req.method + " " + (segments.dropLast(1) + "*").joinToString("/")) {
                "GET api/convos/*" -> ok(convo(a.convos[last] ?: refuse(404, "No such conversation.")))
                "GET api/messages/*" -> (a.convos[last] ?: refuse(404, "No such conversation.")).let { settle(a, it); ok(JSONArray(it.messages)) }
                "GET api/agents/*" -> ok(agent(agents.firstOrNull { it.id == last } ?: refuse(404, "No such companion.")))
                "PATCH api/memories/*" -> {
                    val b = body(req)
                    val m = memory(a, last, b.optString("agentId").ifBlank { null }) ?: refuse(404, "No such memory.")
                    val value = b.optString("value").ifBlank { refuse(400, "A memory needs a value.") }
                    a.ledger += obj("key" to last, "action" to "updated", "note" to "was: " + m.optString("value"), "createdAt" to now.toString())
                    m.put("value", value).put("updated_at", now.toString())
                    ok()
                }
                "DELETE api/memories/*" -> {
                    val m = memory(a, last, url.queryParameter("agentId")) ?: refuse(404, "No such memory.")
                    a.memories.remove(m)
                    a.ledger += obj("key" to last, "action" to "deleted", "note" to m.optString("value"), "createdAt" to now.toString())
                    ok()
                }
                "PATCH api/diary/*" -> {
                    val e = a.diary.firstOrNull { it.optString("id") == last } ?: refuse(404, "No such entry.")
                    e.put("text", body(req).optString("text").ifBlank { refuse(400, "An entry needs text.") })
                    ok()
                }
                "DELETE api/diary/*" -> if (a.diary.removeAll { it.optString("id") == last }) ok() else refuse(404, "No such entry.")
                "GET api/kade/harness/jobs/*" -> ok(a.jobs.firstOrNull { it.optString("runId") == last } ?: refuse(404, "No such job."))
                else -> null
            }
        }
    }

    private fun memory(a: Account, key: String, agentId: String?) =
        a.memories.firstOrNull { it.optString("key") == key && it.optString("agentId", "") == (agentId ?: "") }

    private fun remember(a: Account, key: String, value: String, action: String) {
        val now = now().toString()
        a.memories += obj("key" to key, "value" to value, "updated_at" to now)
        a.ledger += obj("key" to key, "action" to action, "note" to value, "createdAt" to now)
    }

    private fun agent(g: Agent) = obj("id" to g.id, "name" to g.name, "description" to g.description,
        "avatar" to g.avatar?.let { obj("filepath" to it) }, "tts" to obj("voiceId" to g.voice, "speakingRate" to g.rate))

    private fun convo(c: Convo) = obj("conversationId" to c.id, "title" to c.title, "agent_id" to c.agent.id, "agentName" to c.agent.name,
        "updatedAt" to c.updated.toString(), "lastMessageAt" to c.messages.lastOrNull()?.optString("createdAt"),
        "lastMessageSnippet" to c.messages.lastOrNull()?.optString("text")?.take(80))

    /** Starts a turn: stores the person's message at once; the reply follows when the turn is due (or is stopped). */
    private fun startTurn(a: Account, b: JSONObject, now: Instant): Turn {
        val messageId = b.optString("messageId").ifBlank { UUID.randomUUID().toString() }
        // The same send repeated (same messageId) gets its first turn back instead of a second one.
        a.turns.firstOrNull { it.user.optString("messageId") == messageId }?.let { return it }
        val text = b.optString("text").trim()
        val files = b.optJSONArray("files")
        if (text.isEmpty() && (files?.length() ?: 0) == 0) refuse(400, "Nothing to send.")
        val convo = b.optString("conversationId").ifBlank { null }?.let { a.convos[it] ?: refuse(404, "No such conversation.") } ?: run {
            val agentId = b.optString("agent_id").ifBlank { refuse(400, "Choose a companion first.") }
            val agent = agents.firstOrNull { it.id == agentId } ?: refuse(404, "No such companion.")
            Convo(UUID.randomUUID().toString(), text.split(Regex("\\s+")).take(6).joinToString(" "), agent, now).also { a.convos[it.id] = it }
        }
        val user = obj("messageId" to messageId, "conversationId" to convo.id, "isCreatedByUser" to true, "parentMessageId" to b.optString("parentMessageId").ifBlank { null },
            "text" to text, "files" to files, "createdAt" to now.toString(), "unfinished" to false, "error" to false)
        convo.messages += user
        convo.updated = now
        return Turn(id("s"), convo, user, now.plusMillis(StandIns.replyDelayMs), ++seq).also { a.turns += it }
    }

    private fun settle(t: Turn) { if (t.state == "running" && !now().isBefore(t.due)) finish(t, t.due) }
    private fun settle(a: Account, c: Convo) = a.turns.filter { it.convo === c }.forEach(::settle)

    /** The reply, made from the message with no language model: what was said, counted and echoed back. */
    private fun finish(t: Turn, at: Instant, stopped: Boolean = false) {
        val text = t.user.optString("text")
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val files = t.user.optJSONArray("files")?.let { f -> (0 until f.length()).map { f.getJSONObject(it).optString("filepath").substringAfterLast('/') } }.orEmpty()
        var reply = "${t.convo.agent.name} here. " +
            (if (words.isEmpty()) "" else (if (text.endsWith("?")) "You asked" else "You said") + " “$text”, ${count(words.size, "word")}. ") +
            (if (files.isEmpty()) "" else "I got ${files.joinToString(", ")}. ") +
            "Longest word: ${words.map { w -> w.trim { !it.isLetterOrDigit() } }.maxByOrNull { it.length } ?: "none"}."
        if (stopped) reply = reply.split(' ').let { it.take((it.size / 2).coerceAtLeast(1)) }.joinToString(" ")
        val think = "Counting ${count(words.size, "word")} and ${count(files.size, "file")}."
        val content = JSONArray().put(obj("type" to "text", "think" to think)).put(obj("type" to "text", "text" to reply))
        t.reply = obj("messageId" to UUID.randomUUID().toString(), "conversationId" to t.convo.id, "parentMessageId" to t.user.optString("messageId"),
            "isCreatedByUser" to false, "sender" to t.convo.agent.name, "text" to reply, "content" to content, "createdAt" to at.toString(),
            "unfinished" to stopped, "error" to false, "agent_id" to t.convo.agent.id, "model" to t.convo.agent.id)
        t.convo.messages += t.reply!!
        t.convo.updated = at
        t.state = if (stopped) "stopped" else "completed"
        t.settled.countDown()
    }

    private fun awaitTurn(a: Account, streamId: String): MockResponse {
        val t = synchronized(lock) { a.turns.firstOrNull { it.streamId == streamId } } ?: refuse(404, "No such reply.")
        t.settled.await(Duration.between(now(), t.due).toMillis().coerceAtLeast(0), TimeUnit.MILLISECONDS)
        return synchronized(lock) {
            settle(t)
            val done = t.state == "completed"
            ok(obj("streamId" to t.streamId, "conversationId" to t.convo.id, "kind" to if (done) "final" else "aborted", "statusCode" to if (done) 200 else 499,
                "message" to t.reply?.let { JSONObject(it.toString()).put("content", it.optString("text")) }))
        }
    }

    private fun task(t: Turn): JSONObject {
        val asked = t.user.optString("text")
        val answer = t.reply?.optString("text").orEmpty()
        return obj("taskId" to "task_" + t.streamId, "conversationId" to t.convo.id, "conversationTitle" to t.convo.title, "title" to asked.take(60),
            "status" to t.state, "createdAt" to t.user.optString("createdAt"), "updatedAt" to (t.reply ?: t.user).optString("createdAt"),
            "lastError" to if (t.state == "stopped") "Stopped before the reply finished." else "", "needsAttention" to (t.state == "stopped"),
            "canOpenConversation" to true, "result" to obj("answer" to answer, "summary" to "${count(asked.split(' ').size, "word")} asked, ${answer.split(' ').size} answered."))
    }

    private fun job(n: Int, status: String, need: String, created: Instant): JSONObject {
        val rounds = need.split(' ').size % 4 + 1
        val spending = obj("confirmedUsd" to rounds * 0.42, "limitUsd" to 5.0, "complete" to (status != "running"), "reservedUsd" to if (status == "running") 1.0 else 0.0)
        return obj("runId" to "r%010d".format(n), "task" to need, "requirementSummary" to need, "status" to status, "state" to status,
            "createdAt" to created.toString(), "updatedAt" to created.plus(rounds * 7L, ChronoUnit.MINUTES).toString(), "rounds" to rounds,
            "models" to "Coder and Reviewer", "needsAttention" to (status == "failed"), "error" to if (status == "failed") "Checks failed in round $rounds." else "",
            "result" to obj("summary" to "$rounds rounds on: $need.", "spokenDiff" to "Changed ${need.length % 5 + 1} files.", "spending" to spending))
    }

    /** A small portrait: one light square on a colour taken from the companion id. */
    private fun png(seed: String, size: Int = 64): ByteArray {
        val h = seed.hashCode()
        val raw = ByteArrayOutputStream()
        for (y in 0 until size) {
            raw.write(0)
            for (x in 0 until size) {
                val inside = x in size / 4 until size * 3 / 4 && y in size / 4 until size * 3 / 4
                listOf(h ushr 16, h ushr 8, h).forEach { raw.write(if (inside) 255 - (it and 0xff) / 4 else it) }
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte()) + "PNG\r\n\u001a\n".toByteArray())
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** 8 kHz 16-bit mono WAV: one short tone per character (pitch from the voice and the letter), silence for spaces. */
    private fun wav(text: String, voice: String, speed: Double): ByteArray {
        val rate = 8000
        val each = (rate * 0.06 / speed).toInt()
        val said = text.take(2000)
        val pcm = ByteBuffer.allocate(said.length * each * 2).order(ByteOrder.LITTLE_ENDIAN)
        said.forEach { c ->
            val f = 160 + (voice.hashCode() and 0x7f) + c.code % 32 * 9
            repeat(each) { i -> pcm.putShort(if (c.isWhitespace()) 0 else (sin(2 * PI * f * i / rate) * 9000).toInt().toShort()) }
        }
        val n = pcm.capacity()
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
            .put(pcm.array()).array()
    }
}
