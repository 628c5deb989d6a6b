package com.lorverix.kadeai.ui

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Rejects path separators and control characters; extension match ignores case.
 */
fun validProjectFilename(name: String): Boolean =
    name.isNotBlank() && name.length <= 120 &&
        name.none { it == '/' || it == '\\' || it < ' ' } &&
        name.matches(Regex(""".*\.(txt|md|csv|json)$""", RegexOption.IGNORE_CASE))
