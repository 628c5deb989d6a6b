/*
 * Shows a live voice call with a character, rendering state that VoiceCallService publishes as a
 * flow and keeping only a few local flags of its own. Starting a call checks the microphone
 * permission, asking for it through the launcher if it is missing, then sends a START intent with
 * the agent, name and conversation id to the foreground service. The local flags track whether a
 * start is under way, whether the user has tried to call at all, and whether the end-call
 * confirmation is open. Service state clears the starting flag, and a five-second timeout does so
 * if the service never responds.
 */
package com.lorverix.kadeai.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorverix.kadeai.voice.VoiceCallService
import kotlinx.coroutines.delay

@Composable
fun CallScreen(
    modifier: Modifier = Modifier,
    agentId: String?,
    name: String,
    conversationId: String?,
    onHangUp: () -> Unit,
) {
    val context = LocalContext.current
    val call by VoiceCallService.state.collectAsState()
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var starting by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    // Starts true if the screen opens on a call that is already active, so the service's status
    // shows at once; otherwise a status or error left from an earlier call stays hidden until the
    // user tries.
    var attempted by remember { mutableStateOf(call.active) }
    // Sets starting and attempted before contacting the service so the button disables and the
    // status appears straight away, and clears any earlier local error.
    val startCall = {
        starting = true
        attempted = true
        errorMessage = null
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceCallService::class.java)
                    .setAction(VoiceCallService.START)
                    .putExtra("agentId", agentId)
                    .putExtra("name", name)
                    .putExtra("conversationId", conversationId),
            )
        } catch (error: Exception) {
            // Any exception from the start request resets starting, so the button works again
            // alongside the message.
            starting = false
            errorMessage = "Couldn't start the call. Keep the app open and try again."
        }
    }
    // Only a refusal sets a message; a grant goes straight on to startCall, so one tap both asks
    // for permission and starts the call.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCall() else errorMessage = "Microphone access is needed for a live call. You can enable it in Android Settings."
    }
    // Keyed on the whole state object, so it runs again whenever any field changes; starting ends
    // once the service reports an active call or exactly the status "Call ended".
    LaunchedEffect(call) {
        if (call.active || call.status == "Call ended") starting = false
    }
    LaunchedEffect(starting) {
        // Don't leave the screen stuck on the disabled "starting" state
        // when the call never becomes active.
        if (starting) {
            // If starting turns false sooner, this effect is cancelled and restarted with false,
            // which does nothing; otherwise, after 5000 ms with no response, the button is enabled
            // again.
            delay(5_000)
            starting = false
        }
    }
    BackHandler {
        // During an active call, Back opens the confirmation instead of leaving, so leaving needs
        // an explicit choice to end or keep the call.
        if (call.active) confirmEnd = true else onHangUp()
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Call with $name", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
        CharacterPortrait(agentId, name, call.active, null, true, 224.dp, VoiceCallService::presentation, characterLevel = VoiceCallService::level)
        Text(
            if (!attempted) "Ready to call" else call.status,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.titleLarge,
        )
        (errorMessage ?: if (attempted) call.error else null)?.let {
            Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
        }
        if (call.active) {
            Text("You can speak naturally, including while $name is talking.")
            // The labels flip only when the service publishes new state, not on the tap itself.
            FilledTonalButton(
                onClick = VoiceCallService::mute,
                modifier = Modifier.fillMaxWidth().semantics { stateDescription = if (call.muted) "Muted" else "On" },
            ) { Text(if (call.muted) "Unmute microphone" else "Mute microphone") }
            OutlinedButton(
                onClick = VoiceCallService::speaker,
                modifier = Modifier.fillMaxWidth().semantics { stateDescription = if (call.speaker) "On" else "Off" },
            ) { Text(if (call.speaker) "Turn speaker off" else "Turn speaker on") }
            // This button ends the call without confirmation and keeps the screen open, which then
            // offers Call again.
            Button(
                onClick = VoiceCallService::end,
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("End call") }
            if (call.userCaption.isNotBlank()) Text("You: ${call.userCaption}", Modifier.fillMaxWidth())
            if (call.agentCaption.isNotBlank()) Text("$name: ${call.agentCaption}", Modifier.fillMaxWidth())
        } else {
            // Compares against the exact status text, so it must match the string the service
            // sets.
            if (attempted && call.status == "Call ended") {
                Text("Your call transcript may take a moment to appear in Chats.")
            }
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        startCall()
                    } else {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !starting,
            ) { Text(if (starting) "Starting…" else if (attempted) "Call again" else "Start call") }
            TextButton(onClick = onHangUp) { Text("Back") }
        }
    }
    // Confirming ends the call and then leaves the screen; dismissing or Keep call only closes the
    // dialog.
    if (confirmEnd) AlertDialog(
        onDismissRequest = { confirmEnd = false },
        confirmButton = { TextButton(onClick = { VoiceCallService.end(); confirmEnd = false; onHangUp() }) { Text("End call") } },
        dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text("Keep call") } },
        title = { Text("End call?") },
        text = { Text("Your transcript will be saved in chats.") },
    )
}
