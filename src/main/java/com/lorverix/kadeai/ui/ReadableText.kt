package com.lorverix.kadeai.ui

/**
 * Cleans model output into text a screen reader can read.
 *
 * Strips scene and voice tags, game cue tokens, routing cues, citation tokens,
 * special tokens and leftover markdown, then collapses extra whitespace.
 */
object ReadableText {

    fun of(raw: String): String {
        // Empty input comes back unchanged, without running any pattern.
        if (raw.isEmpty()) return raw

        var s = raw
        // Unwrap `[[ scene ]]` to a labelled line and strip `%%%` voice tags,
        // including sloppy ones with 2-4 percent signs.
        if (raw.contains("%%") || raw.contains("[[")) {
            s = sceneTag.replace(raw, "$1: ")
            // Removes the whole span, text between the markers included; it must run before the
            // sloppy pattern or that would claim part of a `%%%`.
            s = voiceTag.replace(s, "")
            s = extraPctVoiceTag.replace(s, "")
        }

        // Game cue tokens: drop them so a braille display never shows the bracket syntax.
        s = gameSound.replace(s, "")
        s = gameTable.replace(s, "")
        // Routing cues.
        s = deepThink.replace(s, "")
        s = instantAgent.replace(s, "")

        // Citation tokens, both as literal escape text and as private-use characters.
        s = literalCitation.replace(s, "")
        s = puaCitation.replace(s, "")

        // Turn-indexed citation ids left without a marker (e.g. `turn7search0`).
        s = orphanAnchor.replace(s, "")
        // `<|...|>` model tokens.
        s = specialToken.replace(s, "")

        // Markdown leakage: strip header and bullet prefixes per line, unwrap
        // emphasis and links, and drop residual runs of 2+ #/*.
        if (s.any { it == '#' || it == '*' || it == '-' || it == '\u2022' } || s.contains("__") || s.contains("~~") || s.contains("](")) {
            // Header and bullet prefixes only match at the start of a line, so each line is
            // handled on its own.
            s = s.lines().joinToString("\n") { line ->
                // Strip a markdown header prefix, then a bullet prefix.
                val noHeader = mdHeader.replace(line, "")
                mdBullet.replace(noHeader, "")
            }
            // Bold must be unwrapped before italic, or the italic pattern would find single stars
            // inside `**` pairs.
            s = mdBold.replace(s, "$1")                // **bold** -> bold
            // A star after a word character is left alone, so `2*3*4` stays as written.
            s = mdItalic.replace(s, "$1$2")            // *italic* -> italic (guards bullets/arithmetic)
            s = mdUnderline.replace(s, "$1")           // __bold__ -> bold
            s = mdStrike.replace(s, "$1")              // ~~x~~ -> x
            s = mdLink.replace(s, "$1")                // [label](url) -> label
            // Runs after the paired patterns, so only unmatched leftovers are removed.
            s = hashRun.replace(s, "")                 // residual ## runs
            s = starRun.replace(s, "")                 // residual ** runs (unclosed bold)
        }

        // Only spaces and tabs collapse; newlines stay, so the line structure survives.
        s = doubledSpace.replace(s, " ")                   // tag removal leaves gaps
        // Indentation left by removed prefixes or tags is cleared from every line.
        s = leadingPerLine.replace(s, "")
        return s.trim()
    }

    // `[[ scene ]]` tag; the label is kept.
    private val sceneTag = Regex("\\[\\[\\s*([^\\[\\]\\n]{1,58}?)[:\\s]*\\]\\][ \\t]*")
    // Canonical voice tag `%%%...%%%`.
    private val voiceTag = Regex("%%%([\\s\\S]*?)%%%")
    // Sloppy voice marker of 2-4 `%`; a lone % never matches.
    private val extraPctVoiceTag = Regex("%{2,4}([a-zA-Z][^%\\n]{0,160}?)%{2,4}")

    private val gameSound = Regex("\\[sound:([a-z0-9_]+)\\]", RegexOption.IGNORE_CASE)
    private val gameTable = Regex("\\[table:([a-z0-9]{1,12})\\]", RegexOption.IGNORE_CASE)
    /**
     * The trailing number is optional, so the bare `[DEEP THINK]` also matches.
     */
    private val deepThink = Regex("\\[DEEP THINK(?:\\s+\\d{10,17})?\\]", RegexOption.IGNORE_CASE)
    private val instantAgent = Regex("\\[INSTANT(?:\\s+\\d{10,17})?\\]", RegexOption.IGNORE_CASE)
    // Literal `\ue20x` escape text, optionally followed by a citation id.
    private val literalCitation = Regex("\\\\+u\\s?e?20[0-9a-f](?:turn\\d{1,3}[a-z]{2,10}\\d{1,3})?", RegexOption.IGNORE_CASE)
    // Private-use marker U+E200-U+E20F, optionally followed by `turn\d{1,3}<kind>\d{1,3}`.
    private val puaCitation = Regex("[\\uE200-\\uE20F](?:turn\\d{1,3}[a-z]{2,10}\\d{1,3})?", RegexOption.IGNORE_CASE)
    // Orphan anchor id: 1-3 digit turn, a known kind, then 1-3 digits.
    private val orphanAnchor = Regex("\\bturn\\d{1,3}(?:search|news|image|ref|view|fetch|video|file|local|tech)\\d{1,3}\\b", RegexOption.IGNORE_CASE)
    // <|...|> token; 1-48 chars excluding | < > so it can't span tokens.
    private val specialToken = Regex("<\\|[^|<>]{1,48}\\|>")

    private val mdHeader = Regex("^#{1,6}\\s+")
    private val mdBullet = Regex("^\\s*[-*\\u2022]\\s+")
    private val mdBold = Regex("\\*\\*([^*]+)\\*\\*")
    private val mdItalic = Regex("(^|[^*\\w])\\*(\\S(?:[^*\\n]{0,58}\\S)?)\\*(?!\\*)")
    private val mdUnderline = Regex("__([^_]+)__")
    private val mdStrike = Regex("~~([^~]+)~~")
    private val mdLink = Regex("\\[([^\\]]+)\\]\\(([^)]*)\\)")
    private val hashRun = Regex("#{2,}")
    private val starRun = Regex("\\*{2,}")
    private val doubledSpace = Regex("[ \\t]{2,}")
    private val leadingPerLine = Regex("(?m)^[ \\t]+")
}
