package com.lorverix.kadeai.voice

// Splits spoken replies into chunks and carries %%%tone%%% tags across them.
object SpeechChunks {
    // Sound tags that mark a pause or vocal noise rather than a tone. Includes plural and
    // past-tense forms like "chuckles".
    private val SOUNDS = setOf(
        "breathe", "breathes", "breathing", "breathed",
        "sigh", "sighs", "sighing", "sighed",
        "gasp", "gasps", "gasping", "gasped",
        "pant", "pants", "panting", "panted",
        "huff", "huffs", "huffing", "huffed",
        "grunt", "grunts", "grunting", "grunted",
        "groan", "groans", "groaning", "groaned",
        "moan", "moans", "moaning", "moaned",
        "laugh", "laughs", "laughing", "laughed",
        "chuckle", "chuckles", "chuckling", "chuckled",
        "giggle", "giggles", "giggling", "giggled",
        "cackle", "cackles", "cackling", "cackled",
        "snort", "snorts", "snorting", "snorted",
        "scoff", "scoffs", "scoffing", "scoffed",
        "cry", "cries", "crying", "cried",
        "sob", "sobs", "sobbing", "sobbed",
        "wail", "wails", "wailing", "wailed",
        "whimper", "whimpers", "whimpering", "whimpered",
        "whine", "whines", "whining", "whined",
        "sniffle", "sniffles", "sniffling", "sniffled",
        "sniff", "sniffs", "sniffing", "sniffed",
        "shriek", "shrieks", "shrieking", "shrieked",
        "squeal", "squeals", "squealing", "squealed",
        "howl", "howls", "howling", "howled",
        "clear throat", "clears throat", "clearing throat", "cleared throat",
        "throat clear", "throat clears", "throat clearing", "throat cleared",
        "cough", "coughs", "coughing", "coughed",
        "sneeze", "sneezes", "sneezing", "sneezed",
        "hiccup", "hiccups", "hiccuping", "hiccuped",
        "yawn", "yawns", "yawning", "yawned",
        "burp", "burps", "burping", "burped",
        "snore", "snores", "snoring", "snored",
        "choke", "chokes", "choking", "choked",
        "gag", "gags", "gagging", "gagged",
        "swallow", "swallows", "swallowing", "swallowed",
        "gulp", "gulps", "gulping", "gulped",
        "spit", "spits", "spitting", "spat",
        "tongue click", "tongues click", "tonguing click", "tongued click",
        "click tongue", "click tongues", "click tonguing", "click tongued",
        "mouth click", "mouths click", "mouthing click", "mouthed click",
        "click mouth", "click mouths", "click mouthing", "click mouthed",
        "mouth sound", "mouths sound", "mouthing sound", "mouthed sound",
        "sound mouth", "sound mouths", "sound mouthing", "sound mouthed",
        "lip smack", "lips smack", "liping smack", "liped smack",
        "smack lip", "smack lips", "smack liping", "smack liped",
        "kiss", "kissing", "kissed",
        "shush", "shushes", "shushing", "shushed",
        "raspberry", "raspberries", "raspberrying", "raspberryed",
        "whistle", "whistles", "whistling", "whistled",
        "bleh", "blehs", "blehing", "blehed",
        "chew", "chews", "chewing", "chewed",
        "slurp", "slurps", "slurping", "slurped",
        "babble", "babbles", "babbling", "babbled",
        "beatbox", "beatboxes", "beatboxing", "beatboxed",
        "growl", "growls", "growling", "growled",
    )
    // Full %%%...%%% tags, capturing the inner text.
    private val TAG = Regex("%%%([^%]+)%%%")
    // A whole tag or a run of non-whitespace, so tags are never split.
    private val TOKENS = Regex("%%%[^%]+%%%|[^\\s]+")

    private fun isSound(raw: String): Boolean {
        // Keeps only lowercase letters and spaces, so "Sighs." and " CHUCKLES! " both match. A
        // hyphenated "clear-throat" becomes "clearthroat" and does not.
        val cleaned = raw.lowercase().replace(Regex("[^a-z ]"), "").trim()
        return cleaned in SOUNDS
    }

    // Split AI prose into sentence-ish chunks (~target chars) that never break inside
    // a %%%tag%%% token. Blank lines / markdown paragraph breaks are hard boundaries so each
    // chunk stays within one paragraph-or-shorter block.
    fun split(text: String, target: Int = 250): List<String> {
        // Blank or whitespace-only lines split paragraphs, so a chunk never spans two of them. A
        // leading or trailing break yields an empty paragraph, which adds no chunk.
        val paragraphs = Regex("\\n\\s*\\n+").split(text, limit = 0)
        val chunks = mutableListOf<String>()
        for (para in paragraphs) {
            var cur = ""
            for (tok in TOKENS.findAll(para).map { it.value }) {
                // Soft break: adding the token plus its joining space would pass target and the
                // text so far ends a sentence, optionally followed by a quote or parenthesis. With
                // target 250, 245 chars ending in "." plus a 5-char token gives 251, so it breaks.
                // Hard break: past max(2*target, 600), which is 600 by default. A single token
                // longer than that still stays whole.
                if (cur.isNotBlank() &&
                    (cur.length + tok.length + 1 > target && Regex("[.!?][\"')]?$").containsMatchIn(cur) ||
                        cur.length + tok.length + 1 > maxOf(target * 2, 600))
                ) {
                    chunks.add(cur)
                    cur = ""
                }
                val sep = if (cur.isBlank()) "" else " "
                cur += sep + tok
            }
            // Flushes the paragraph's remainder so the next paragraph starts a fresh chunk.
            if (cur.isNotBlank()) chunks.add(cur)
        }
        // Tone carry. A chunk that does not start with a tag inherits the last tone, but only
        // for up to two chunks and fewer than 600 characters of words; after that the tone is
        // dropped.
        val out = mutableListOf<String>()
        // Tone and its budget persist across paragraph boundaries.
        var tone: String? = null
        var carried = 0
        var carriedChars = 0
        for (chunk in chunks) {
            val tags = TAG.findAll(chunk).toList()
            val words = TAG.replace(chunk, "")
            val spoken = words.any { ch -> ch.isLetterOrDigit() }
            // A tag at the start of a chunk means the chunk sets its own tone.
            val startsWithTag = tags.isNotEmpty() && tags[0].range.first == 0
            // Computed before this chunk's own tags are read, so a tone set here only affects
            // later chunks.
            val prefix = if (tone != null && !startsWithTag && carried < 2 && carriedChars < 600) {
                carried += 1
                carriedChars += words.length
                "%%%$tone%%% "
            } else ""
            // Cleared before scanning this chunk's tags, so a tone tag in the same chunk still
            // takes effect and refills the budget.
            if (carried >= 2 || carriedChars >= 600) tone = null
            for (m in tags) {
                val inner = m.groupValues[1].trim()
                // "reset" is not a sound, so it also restarts the budget below.
                if (inner.equals("reset", ignoreCase = true)) tone = null
                else if (!isSound(inner)) tone = inner
                // A tone or reset tag restarts the carry budget; sounds leave it running.
                if (!isSound(inner)) {
                    carried = 0
                    carriedChars = 0
                }
            }
            // A chunk without spoken words is dropped unless it carries a sound tag.
            if (!spoken && tags.none { isSound(it.groupValues[1]) }) continue
            out.add(prefix + chunk)
        }
        return out
    }
}
