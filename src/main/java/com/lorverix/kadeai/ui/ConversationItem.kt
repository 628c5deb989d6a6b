/*
 * Renders one conversation as a tappable row of a lazy list. The invoke operator looks up the
 * conversation by index and builds a modifier that passes it to openChat. It fills a ListItem from
 * the headline and supporting composables, then draws a divider.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics

import com.lorverix.kadeai.net.Convo

private class ConversationItem(
    private val items: List<Convo>,
    private val openChat: (Convo) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val convo = items[index]
        val modifier =
            Modifier.clickable(
                onClickLabel = "Open conversation",
                role = Role.Button
            ) { openChat(convo) }
                .semantics(true) { }
        ListItem(
            headlineContent = {
                ConversationHeadline(convo)
            },
            modifier = modifier,
            supportingContent = {
                ConversationSupporting(convo)
            },
        )
        // Drawn after every row, the last one included.
        HorizontalDivider()
    }
}

/** The row's title, as ConversationListScreen shows it. */
@Composable
private fun ConversationHeadline(convo: Convo) = Text(convo.title, style = MaterialTheme.typography.titleSmall)

/** The companion and day, then the last message, as ConversationListScreen shows them. */
@Composable
private fun ConversationSupporting(convo: Convo) = Column {
    Text(convo.agentName + "  ·  " + niceDay(convo.lastMessageAt), style = MaterialTheme.typography.labelMedium)
    // The snippet is capped at two lines.
    Text(convo.lastMessageSnippet, maxLines = 2)
}
