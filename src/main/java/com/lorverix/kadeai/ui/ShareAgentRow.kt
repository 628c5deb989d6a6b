package com.lorverix.kadeai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.lorverix.kadeai.net.Api

@Composable
private fun LazyItemScope.ShareAgentRow(
    items: List<Api.Companion>,
    index: Int,
    shareAgents: MutableState<Set<String>>,
) {
    // The index must be within items, or this throws.
    val agent = items[index]
    // The set holds agentId values, so membership decides the checked state.
    val checked = agent.agentId in shareAgents.value
    val onCheckedChange =
        remember(agent) {
            shareAgentToggle(agent, shareAgents)
        }
    // ListItem with a leading checkbox plus a toggleable row
    // modifier with the Checkbox role: the whole row is one
    // toggle target.
    ListItem(
        headlineContent = {
            ShareAgentHeadline(agent)
        },
        leadingContent = {
            ShareAgentCheckbox(checked)
        },
        modifier =
            Modifier.toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
    )
}

// As in MemoriesScreen's companion rows: the set holds agentIds, and the row's toggleable is the
// only click handler.
private fun shareAgentToggle(agent: Api.Companion, shareAgents: MutableState<Set<String>>): (Boolean) -> Unit =
    { shareAgents.value = if (it) shareAgents.value + agent.agentId else shareAgents.value - agent.agentId }

@Composable
private fun ShareAgentHeadline(agent: Api.Companion) = Text(agent.agentName)

@Composable
private fun ShareAgentCheckbox(checked: Boolean) = Checkbox(checked = checked, onCheckedChange = null)
