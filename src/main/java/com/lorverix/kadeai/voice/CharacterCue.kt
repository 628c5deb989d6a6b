package com.lorverix.kadeai.voice

import java.util.Locale

/**
 * A moment's read for the character, parsed from the `%%%tag%%%` labels a reply leads with.
 *
 * [fromSpeech] maps the tag's vocabulary onto the [CharacterExpression] set:
 * - an **expression** from the first [VOCABULARY] entry that has a word in the tag;
 * - a one-shot **[moment]** when the tag names an action instead (laugh, chuckle, giggle, cackle,
 *   scoff, gasp, sigh, cry, sob), shown only during the first 0.8 seconds of the utterance.
 *
 * A tag that is only a bare sound (see [IGNORED]) leaves the cue as it was; an unreadable or
 * untagged utterance is NEUTRAL.
 */
data class CharacterCue(
    val expression: CharacterExpression = CharacterExpression.NEUTRAL,
    /** A one-shot body cue (mouth beat) for this moment, from an action tag. */
    val moment: CharacterExpression? = null,
) {
    /**
     * The expression to render [elapsed] seconds into the utterance: the [moment] while it is
     * within its 0.8-second window, [expression] otherwise.
     */
    fun expressionAt(elapsed: Double): CharacterExpression {
        // The moment window is [0, 0.8) seconds. Negative, infinite or NaN elapsed values fall
        // through to the expression.
        if (elapsed.isFinite() && elapsed >= 0 && elapsed < 0.8) {
            // Inside the window a present moment overrides the expression; a null moment falls
            // through to the expression.
            moment?.let { return it }
        }
        return expression
    }

    /** True while the mouth should be showing a body cue (a laugh) at this elapsed moment. */
    fun laughingAt(elapsed: Double): Boolean =
        elapsed.isFinite() && elapsed >= 0 && elapsed < 0.8 &&
            moment == CharacterExpression.AMUSED

    /**
     * NEUTRAL is the default-constructed cue, with a NEUTRAL expression and no moment.
     */
    companion object {
        val NEUTRAL = CharacterCue()

        /** The one-shot body moments a bare action tag names, and the look each shows. */
        private val MOMENTS: Map<String, CharacterExpression> = mapOf(
            "laugh" to CharacterExpression.AMUSED,
            "chuckle" to CharacterExpression.AMUSED,
            "giggle" to CharacterExpression.AMUSED,
            "cackle" to CharacterExpression.AMUSED,
            "scoff" to CharacterExpression.SKEPTICAL,
            "gasp" to CharacterExpression.SURPRISED,
            "sigh" to CharacterExpression.CONCERNED,
            "cry" to CharacterExpression.CONCERNED,
            "sob" to CharacterExpression.CONCERNED,
        )

        /** Sounds that carry no emotion: a tag that is only one of these leaves the cue unchanged. */
        private val IGNORED: Set<String> = setOf(
            "breath", "pant", "huff", "grunt", "groan",
            "moan", "snort", "wail", "whimper", "whine",
            "sniffle", "sniff", "shriek", "squeal", "howl",
            "clear throat", "cough", "sneeze", "hiccup", "yawn",
            "burp", "snore", "choke", "gag", "swallow",
            "gulp", "spit", "tongue click", "mouth click", "mouth sound",
            "lip smack", "kiss", "shush", "raspberry", "whistle",
            "bleh", "chew", "slurp", "babble", "beatbox",
            "growl",
        )

        /** Words that void the word right after them ("not gentle" does not read as TENDER). */
        private val NEGATIONS: Set<String> = setOf(
            "not", "never", "without", "no", "hardly", "zero",
        )

        /**
         * Whole-word emotion vocabulary per expression, checked in order: the first expression
         * with a word in the tag wins.
         */
        val VOCABULARY: List<Pair<CharacterExpression, Set<String>>> = listOf(
            CharacterExpression.ANGRY to setOf(
                "angry", "anger", "mad", "furious", "fury", "livid", "seething",
                "fuming", "rage", "raging", "enraged", "irate", "hot", "heated",
                "snarling", "growling", "outraged", "pissed", "venomous", "spitting",
                "hostile", "fierce", "biting", "scathing", "yelling", "shouting",
                "screaming", "roaring", "barking",
            ),
            CharacterExpression.FRUSTRATED to setOf(
                "frustrated", "frustration", "exasperated", "irritated", "annoyed",
                "annoyance", "impatient", "impatience", "clipped", "curt", "terse",
                "snappy", "snapping", "testy", "aggravated", "bristling", "gritted",
            ),
            CharacterExpression.AFRAID to setOf(
                "afraid", "scared", "fear", "fearful", "frightened", "terrified",
                "panicked", "panicky", "alarmed", "nervous", "nervously", "anxious",
                "anxiously", "anxiety", "jittery", "shaky", "shaking", "trembling",
                "uneasy", "spooked", "dread", "rattled",
            ),
            CharacterExpression.SAD to setOf(
                "sad", "sadness", "sadly", "sorrow", "sorrowful", "grief", "grieving",
                "mournful", "heartbroken", "tearful", "teary", "crying", "wounded",
                "hurt", "aching", "bereft", "lonely", "wistful", "melancholy",
                "defeated", "deflated", "crestfallen", "hollow",
            ),
            CharacterExpression.CONCERNED to setOf(
                "worried", "worry", "concerned", "concern", "troubled",
                "protective", "sympathetic", "sympathy", "compassionate", "apologetic",
                "sorry", "regretful", "pained",
            ),
            CharacterExpression.DISGUSTED to setOf(
                "disgusted", "disgust", "revolted", "repulsed", "appalled", "sneering",
                "contempt", "contemptuous", "scornful", "scorn", "disdain", "disdainful",
                "withering",
            ),
            CharacterExpression.SURPRISED to setOf(
                "surprised", "surprise", "astonished", "startled", "shocked",
                "stunned", "amazed", "amazement", "awed", "awestruck",
                "disbelief", "disbelieving", "incredulous", "floored", "blindsided",
                "marveling",
            ),
            CharacterExpression.EXCITED to setOf(
                "excited", "excitedly", "excitement", "thrilled", "elated", "ecstatic",
                "overjoyed", "joyful", "joyous", "joy", "jubilant",
                "delighted", "delight", "giddy", "bubbly", "bright",
                "brightly", "bouncy", "bouncing", "buzzing", "hyped",
                "pumped", "eager", "eagerly", "enthusiastic", "exuberant",
                "gushing", "beaming", "triumphant", "celebrating",
            ),
            CharacterExpression.AMUSED to setOf(
                "amused", "amusement", "laughing", "chuckling", "giggling",
                "cackling", "snickering", "tickled", "funny", "humor",
                "humorous", "grinning", "grin", "mirth", "entertained",
                "wheezing",
            ),
            CharacterExpression.PLAYFUL to setOf(
                "playful", "playfully", "teasing", "teasingly", "tease",
                "mischievous", "mischief", "impish", "cheeky", "sly",
                "slyly", "flirty", "flirting", "flirtatious", "coy",
                "sassy", "sass", "saucy", "silly", "goofy",
                "joking", "kidding", "ribbing", "needling", "conspiratorial",
                "winking",
            ),
            CharacterExpression.SMUG to setOf(
                "smug", "smugly", "proud", "proudly", "gloating",
                "cocky", "superior", "vindicated", "satisfied", "preening",
            ),
            CharacterExpression.SKEPTICAL to setOf(
                "skeptical", "skeptically", "sceptical", "doubtful", "doubting",
                "doubt", "unconvinced", "suspicious", "suspiciously", "dubious",
                "wary", "warily", "unimpressed", "arch", "archly",
                "pointed", "pointedly", "questioning",
            ),
            CharacterExpression.SERIOUS to setOf(
                "serious", "seriously", "solemn", "solemnly", "firm",
                "firmly", "stern", "sternly", "grave", "gravely",
                "sober", "level", "leveling", "measured", "steady",
                "steadily", "direct", "blunt", "bluntly", "resolute",
                "commanding", "authoritative", "warning", "urgent", "urgently",
                "intense", "intensely", "earnest", "earnestly", "sincere",
                "sincerely",
            ),
            CharacterExpression.DRY to setOf(
                "dry", "dryly", "drily", "deadpan", "flat",
                "flatly", "wry", "wryly", "sardonic", "sarcastic",
                "sarcastically", "ironic", "droll", "laconic", "monotone",
                "unbothered", "bored", "unamused",
            ),
            CharacterExpression.TIRED to setOf(
                "tired", "weary", "wearily", "exhausted", "worn",
                "drained", "sleepy", "drowsy", "groggy", "yawning",
                "spent", "fatigued", "sluggish", "raspy", "hoarse",
            ),
            CharacterExpression.THOUGHTFUL to setOf(
                "thoughtful", "thoughtfully", "thinking", "pondering", "musing",
                "mulling", "reflective", "reflecting", "considering", "careful",
                "carefully", "cautious", "cautiously", "contemplative", "deliberate",
                "deliberately",
            ),
            CharacterExpression.CURIOUS to setOf(
                "curious", "curiously", "curiosity", "intrigued", "interested",
                "inquisitive", "fascinated", "nosy", "probing", "puzzled",
                "perplexed", "confused", "quizzical",
            ),
            CharacterExpression.TENDER to setOf(
                "tender", "tenderly", "soft", "softly", "softer",
                "softening", "gentle", "gently", "quiet", "quietly",
                "quieter", "hushed", "whisper", "whispering", "whispered",
                "murmuring", "intimate", "soothing", "comforting", "loving",
                "lovingly", "affectionate",
            ),
            CharacterExpression.WARM to setOf(
                "warm", "warmly", "warmer", "warming", "warmth",
                "fond", "fondly", "friendly", "kind", "kindly",
                "welcoming", "smiling", "smile", "glad", "happy",
                "happily", "cheerful", "cheerfully", "cheery", "sunny",
                "pleasant", "pleased", "grateful", "appreciative", "encouraging",
                "supportive",
            ),
            CharacterExpression.CONFIDENT to setOf(
                "confident", "confidently", "sure", "certain", "assured",
                "bold", "boldly", "decisive", "strong", "strongly",
                "brisk", "briskly", "crisp", "crisply",
            ),
            CharacterExpression.CALM to setOf(
                "calm", "calmly", "calmer", "calming", "relaxed",
                "easy", "easygoing", "unhurried", "settled", "settling",
                "peaceful", "serene", "mellow", "even", "evenly",
                "patient", "patiently", "reassuring", "grounded",
            ),
        )

        /**
         * Read one reply / stream delta. Up to eight leading tags within the first 1024 characters
         * are read in order: a [MOMENTS] action sets the moment, an [IGNORED] sound changes
         * nothing, and any other tag sets the expression from its first [VOCABULARY] match
         * (NEUTRAL when none), clearing the moment. An empty, unterminated or malformed tag ends
         * the scan.
         */
        fun fromSpeech(text: String): CharacterCue {
            // Only the first 1024 characters are scanned, so a tag cut off at that limit has no
            // closing %%% and ends the scan as unterminated.
            var remaining = text.take(1024)
            var state = NEUTRAL
            // repeat is inline, so each return inside this block leaves fromSpeech itself with the
            // state so far; a ninth leading tag is never read.
            repeat(8) {
                val trimmed = remaining.trimStart()
                // Tags must lead the text: any prose before the first %%% means no tag is read and
                // the result is NEUTRAL.
                if (!trimmed.startsWith("%%%")) return state
                // Searching from index 3 keeps the opening delimiter from matching as its own
                // close; "%%%%%%" finds end = 3 and an empty label.
                val end = trimmed.indexOf("%%%", startIndex = 3)
                if (end < 0) return state
                val label = trimmed.substring(3, end)
                if (label.isEmpty()) return state
                // A real tag label never contains a % and is short; a long body means an
                // unterminated tag swallowed prose — leave the state as it is.
                if (label.contains('%') || '\n' in label || label.length > 160) return state
                // Every run of non-letters, such as digits, hyphens, apostrophes or spaces, splits
                // words, so "Clear-Throat!" gives ["clear", "throat"]. Empty pieces from leading
                // or trailing separators are dropped.
                val words = label.lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
                // The words are joined with single spaces so multi-word entries like "tongue
                // click" match whatever punctuation or case the tag used. MOMENTS and IGNORED need
                // the whole label to equal the key: "laugh softly" is not a moment and reads as
                // TENDER.
                val key = words.joinToString(" ")
                val moment = MOMENTS[key]
                if (moment != null) {
                    // copy keeps the expression already read, so "%%%sad%%% %%%sigh%%%" gives SAD
                    // with a CONCERNED moment.
                    state = state.copy(moment = moment)
                } else if (key !in IGNORED) {
                    // A negation word voids the word right after it.
                    val kept = LinkedHashSet<String>()
                    // A negation consumes the next word even when that word is itself a negation:
                    // "not not happy" keeps "happy" and reads as WARM. A trailing negation voids
                    // nothing.
                    var negated = false
                    for (word in words) {
                        if (negated) {
                            negated = false
                            continue
                        }
                        if (word in NEGATIONS) {
                            negated = true
                            continue
                        }
                        // Word order inside the label does not affect the match; only membership
                        // in kept is checked.
                        kept.add(word)
                    }
                    // Priority follows VOCABULARY order, not the order of words in the tag. "calm
                    // but angry" is ANGRY, and "warm, slightly worried" is CONCERNED because
                    // CONCERNED is listed before WARM.
                    val match = VOCABULARY.firstOrNull { (_, cues) -> cues.any { it in kept } }
                    // A new cue drops any moment read earlier, so "%%%laugh%%%%%%warm%%%" gives
                    // WARM with no moment. A moment survives only if it comes after the last
                    // emotion tag.
                    state = CharacterCue(match?.first ?: CharacterExpression.NEUTRAL)
                }
                // This skips past the closing %%%; whitespace before the next tag is trimmed at
                // the top of the loop.
                remaining = trimmed.substring(end + 3)
            }
            return state
        }

        /**
         * [fromSpeech], continuing [carrying] across an emotionless reply: an untagged reply keeps
         * [carrying]'s expression, and a reply whose tags named only a moment shows that moment
         * over [carrying]'s expression. A reply that named its own emotion always wins.
         */
        fun fromSpeech(text: String, carrying: CharacterCue): CharacterCue {
            val speech = fromSpeech(text)
            // The raw text is tested rather than the parsed result, so any leading %%%, even a
            // malformed or unreadable tag, counts as tagged and takes the parsed result. Only
            // untagged text carries the previous expression. The carried moment is dropped so a
            // one-shot beat does not replay on the next reply.
            if (!text.trimStart().startsWith("%%%"))
                return CharacterCue(carrying.expression, null)
            // NEUTRAL with a moment arises when moment tags follow no readable emotion, for
            // example "%%%laugh%%%" alone, or "%%%hmm%%%%%%laugh%%%". The moment is then layered
            // over the carried expression.
            if (speech.expression == CharacterExpression.NEUTRAL && speech.moment != null)
                return CharacterCue(carrying.expression, speech.moment)
            // Any other tagged reply stands on its own, including a NEUTRAL one with no moment.
            return speech
        }
    }
}
