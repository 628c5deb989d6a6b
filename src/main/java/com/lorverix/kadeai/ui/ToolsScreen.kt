/*
 * Shows the More tab as a lazy list built from the fixed TOOLS table: a heading for each section,
 * followed by that section's rows. Each Tool supplies a title, a path, a blurb and a section name.
 * A tap hands the tool to one of four callbacks, chosen by exact path for Import and Settings and
 * by section name for companions. Adding an ordinary page therefore needs only a new Tool entry.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.voice.CharacterMotion

/** The More tab's tools: the app's own screens and the platform pages it opens in-app. */
private val TOOLS = listOf(
    Tool("Work history", "/agent-work", "Saved chat work and coding jobs.", "Your work"),
    Tool("Projects", "/projects", "Project files, instructions and versions.", "Your work"),
    Tool("Import", "/import", "Import your old ChatGPT chats and memories.", "Your work"),
    Tool("Daily brief", "/brief", "Today's brief, to read or listen to.", "Pages"),
    Tool("Your Spotter", "/spotter", "Opens your Spotter.", "Pages"),
    Tool("Transcribe", "/transcribe", "Dictate and transcribe.", "Pages"),
    Tool("Describe", "/describe", "Opens Describe.", "Pages"),
    Tool("The Library", "/library", "The reading room.", "Pages"),
    Tool("Create a character", "/create-a-character", "Build a character.", "Pages"),
    Tool("Matchmaker", "/matchmaker", "Opens the Matchmaker.", "Pages"),
    Tool("The Parlor", "/parlor", "Games.", "Pages"),
    Tool("Sound Booth", "/sound-booth", "Opens the Sound Booth.", "Pages"),
    Tool("Debate Room", "/debate-room", "Debates.", "Pages"),
    Tool("Announcements", "/announcements", "Announcements from the platform.", "Pages"),
    Tool("Notifications", "/notifications", "Your notifications.", "Pages"),
    Tool("Feedback board", "/feedback-dashboard", "Feedback.", "Pages"),
    Tool("Usage dashboard", "/usage-dashboard", "For admins: usage.", "Pages"),
    Tool("Access requests", "/access-requests", "Requests for access.", "Pages"),
    Tool("Settings", "/settings", "Appearance, voice, main agent and account.", "App"),
    // The animated companions, by their ids: each opens a new chat.
    Tool("Della", CharacterMotion.DELLA_ID, "A new chat with Della.", "Companions"),
    Tool("Kiana", CharacterMotion.KIANA_ID, "A new chat with Kiana.", "Companions"),
    Tool("Harley", CharacterMotion.HARLEY_ID, "A new chat with Harley.", "Companions"),
    Tool("Lilly", CharacterMotion.LILLY_ID, "A new chat with Lilly.", "Companions"),
)

/**
 * The More tab. Import and Settings open their screens, a companion opens a new chat with it; every other tool goes through
 * [openWeb], which Root turns into Work history, Projects or an in-app web page.
 */
@Composable
fun ToolsScreen(
    modifier: Modifier = Modifier,
    openWeb: (path: String, title: String) -> Unit,
    openImport: () -> Unit,
    openSettings: () -> Unit,
    openChat: (agentId: String, name: String) -> Unit,
) {
    Column(modifier.fillMaxSize()) {
        KadeTopBar(title = { Text("More") })
        // The tools test tag lets UI tests find this list.
        LazyColumn(Modifier.fillMaxSize().testTag("tools")) {
            // groupBy keeps keys in order of first appearance, so TOOLS sets the section order,
            // here Your work, Pages, App, Companions. An entry placed apart from the rest of its
            // section still joins that section.
            TOOLS.groupBy { it.section }.forEach { (section, tools) ->
                item(key = section) {
                    // Section headings share the settings style and are marked as headings for
                    // screen readers.
                    Text(
                        section,
                        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp).semantics { heading() },
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Keys must be unique across the whole list, headings included: two tools with one
                // path, or a path equal to a section name, would make LazyColumn throw. clickable
                // comes before padding, so the whole row, at least 56dp tall, takes the tap.
                items(tools, key = { it.path }) { tool ->
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .clickable {
                                // The match uses the literal path and section strings, so renaming
                                // "/import", "/settings" or "Companions" in TOOLS needs the same
                                // change here, or that tool falls through to openWeb. A
                                // companion's path is its CharacterMotion id, passed to openChat
                                // as the agent id.
                                when (tool.path) {
                                    "/import" -> openImport()
                                    "/settings" -> openSettings()
                                    else -> if (tool.section == "Companions") openChat(tool.path, tool.title)
                                        else openWeb(tool.path, tool.title)
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        // Title above blurb; clickable merges them, so screen readers read both as
                        // one row.
                        Text(tool.title, style = MaterialTheme.typography.titleMedium)
                        Text(tool.blurb, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
