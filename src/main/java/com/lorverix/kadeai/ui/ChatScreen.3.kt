package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * How an old message's stamp reads: "Today 2:45 PM", "Yesterday 9:10 AM",
 * "Wednesday 3:00 PM" (this week), "May 18, 2:45 PM" (this year),
 * "May 18, 2025, 2:45 PM" (older). UTC instants show in the device zone.
 */
internal fun stampFor(iso: String, now: ZonedDateTime = ZonedDateTime.now()): String {
    if (iso.isBlank()) return ""
    val zoned = try {
        // Instant.parse needs a zone designator, as in "2025-05-18T14:45:00Z"; a bare local time
        // throws.
        Instant.parse(iso).atZone(ZoneId.systemDefault())
    } catch (e: Exception) {
        // Any unparseable stamp shows nothing rather than crashing the list.
        return ""
    }
    val clock = zoned.format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))
    // Days count calendar dates in the device zone, not 24-hour spans, so 11:59 PM yesterday reads
    // "Yesterday" at 12:01 AM. A future stamp gives a negative count and falls to the date
    // branches.
    val daysAgo = ChronoUnit.DAYS.between(zoned.toLocalDate(), now.toLocalDate())
    return when {
        daysAgo == 0L -> "Today $clock"
        daysAgo == 1L -> "Yesterday $clock"
        // "This week" means 2 to 6 days back, not the calendar week: Wednesday's message read on
        // Monday (5 days) shows "Wednesday".
        daysAgo in 2..6 ->
            "${zoned.format(DateTimeFormatter.ofPattern("EEEE", Locale.getDefault()))} $clock"
        zoned.year == now.year ->
            "${zoned.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))}, $clock"
        else ->
            "${zoned.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))}, $clock"
    }
}

@Composable
internal fun FirstChatWelcome(
    botName: String,
    onPick: (String) -> Unit,
) {
    // Pre-packaged first messages: tappable starters so a new user never
    // stares at a blank composer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            "Say hello to $botName",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "Type below, or tap the microphone and talk. " +
                "$botName answers out loud; Voice at the top turns that off.",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        Text(
            "Not sure what to say? Try one:",
            style = MaterialTheme.typography.titleSmall,
        )
        val starters = listOf(
            "What can you do?",
            "Tell me something interesting",
            "Help me plan supper tonight",
        )
        starters.forEach { starter ->
            OutlinedButton(
                onClick = { onPick(starter) },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .heightIn(min = 48.dp),
            ) {
                Text(starter)
            }
        }
    }
}
