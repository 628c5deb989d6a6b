/*
 * Lays out one scrolling column of headed sections under a fixed top bar whose back button calls
 * onBack. Switch rows read each boolean through rememberAppearancePreference and write a tap
 * straight back to KadeClient.prefs, keeping no copy of their own. The speed chips keep a local
 * copy, save it, and push it to the live VoicePlayer. The account line is filled once by Api.me,
 * and the main-agent row follows MainAgent.store.current.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.voice.VoicePlayer

/**
 * Settings. Every choice is written to KadeClient.prefs, where the rest of the app reads it:
 * the theme and motion through rememberAppearancePreference, portraits, reading aloud and the
 * playback speed where a chat starts.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    openChooseMain: () -> Unit,
    player: VoicePlayer,
) {
    // collectAsState on this StateFlow recomposes the screen whenever the main agent changes, so
    // the name shown below stays current after a new choice.
    val main by MainAgent.store.current.collectAsState()
    // Read from prefs once, when first composed, with 1.0 when the key was never written; after
    // that only the chips change it.
    var speed by remember { mutableFloatStateOf(KadeClient.prefs.getFloat("playbackSpeed", 1.0f)) }
    // null while Api.me is asked; it answers null on any failure.
    var account by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so Api.me runs once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val user = Api.me()
        // Blank parts are dropped before joining; for example, name A and a blank email give
        // "Signed in as A."
        account = if (user == null) "Your account couldn't be checked right now."
        else "Signed in as " + listOf(user.name, user.email).filter { it.isNotBlank() }.joinToString(", ") + "."
    }
    Column(modifier.fillMaxSize()) {
        KadeTopBar(
            title = { Text("Settings") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to More")
                }
            },
        )
        // Only this inner column scrolls, so the top bar stays in place above it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SettingsHeading("Appearance")
            // Each switch names its preference key and the value used while that key is unset:
            // these two start off, and the motion and reading switches start on.
            SettingSwitch("High contrast", "highContrast", false)
            SettingSwitch("Hide portraits", "hideVoicePortraits", false)
            SettingSwitch("Decorative motion", "decorativeMotion", true)
            SettingSwitch("Face motion", "faceMotion", true)
            SettingsHeading("Voice")
            SettingSwitch("Read replies aloud", "speakReplies", true)
            Text("Playback speed", style = MaterialTheme.typography.bodyLarge)
            // The chip row scrolls sideways, so any number of rates fits.
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // One chip per rate. Selection compares floats exactly, so a stored speed that
                // equals none of RATES leaves every chip unselected.
                VoicePlayer.RATES.forEach { rate ->
                    FilterChip(
                        selected = rate == speed,
                        onClick = {
                            speed = rate
                            KadeClient.prefs.edit().putFloat("playbackSpeed", rate).apply()
                            // Retunes a reply that is playing now; chats read the preference.
                            player.speed = rate
                        },
                        label = { Text(VoicePlayer.rateLabel(rate)) },
                        modifier = Modifier.semantics { contentDescription = VoicePlayer.rateSpoken(rate) },
                    )
                }
            }
            SettingsHeading("Main agent")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name the leftover width, which keeps Choose at the end of
                // the row.
                Text(main.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                OutlinedButton(onClick = openChooseMain) { Text("Choose") }
            }
            SettingsHeading("Account")
            // Placeholder until the LaunchedEffect above sets account.
            Text(account ?: "Checking your account...", style = MaterialTheme.typography.bodyLarge)
            // Only calls onSignOut; this screen clears nothing itself.
            Button(onClick = onSignOut, Modifier.padding(vertical = 8.dp)) { Text("Sign out") }
        }
    }
}

/**
 * Section title marked as a heading, so screen readers can move between sections.
 */
@Composable
private fun SettingsHeading(text: String) {
    Text(
        text,
        Modifier.padding(top = 16.dp).semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** One on/off choice kept under [key]; the whole row, at least 48dp tall, is the switch. */
@Composable
private fun SettingSwitch(label: String, key: String, default: Boolean) {
    // The shown value comes only from rememberAppearancePreference, and a tap only writes the new
    // value to prefs.
    val on by rememberAppearancePreference(key, default)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(
                value = on,
                onValueChange = { KadeClient.prefs.edit().putBoolean(key, it).apply() },
                role = Role.Switch,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null onCheckedChange keeps the Switch from taking clicks itself, so taps and the
        // Role.Switch semantics belong to the row.
        Switch(checked = on, onCheckedChange = null)
    }
}
