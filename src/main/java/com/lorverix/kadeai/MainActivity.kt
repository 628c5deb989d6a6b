/*
 * Runs the app's single activity and a navigator built on Compose state: Root keeps one saveable
 * Screen value, and every screen's callbacks replace it, which swaps what the Scaffold shows.
 * MainActivity turns notification-tap extras into a NotificationRoute held in Compose state. The
 * extras come from the launch intent, a later intent or saved state. Root navigates to that route
 * once signed in and not on a call, then clears it through a callback. Effects in Root follow
 * VoiceCallService for an active call, open the main agent on launch, register for push, refresh
 * the session every fifteen minutes and check once for an update. talkToMainAgent shares a busy
 * flag with the Talk bar, so taps made while a lookup runs are ignored.
 */
package com.lorverix.kadeai

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.push.KadePush
import com.lorverix.kadeai.push.NotificationRoute
import com.lorverix.kadeai.ui.LocalKadeFaceMotion
import com.lorverix.kadeai.ui.LocalKadeMotion
import com.lorverix.kadeai.ui.highContrastColors
import com.lorverix.kadeai.ui.rememberAppearancePreference
import com.lorverix.kadeai.ui.rememberDecorativeMotion
import com.lorverix.kadeai.voice.VoicePlayer
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.ui.AgentWorkScreen
import com.lorverix.kadeai.ui.CallScreen
import com.lorverix.kadeai.ui.ChatScreen
import com.lorverix.kadeai.ui.ConversationListScreen
import com.lorverix.kadeai.ui.AgentPickerScreen
import com.lorverix.kadeai.ui.ImportScreen
import com.lorverix.kadeai.ui.LoginScreen
import com.lorverix.kadeai.ui.MainAgent
import com.lorverix.kadeai.ui.TalkBar
import com.lorverix.kadeai.ui.MemoriesScreen
import com.lorverix.kadeai.ui.ProjectsScreen
import com.lorverix.kadeai.ui.SettingsScreen
import com.lorverix.kadeai.ui.ToolsScreen
import com.lorverix.kadeai.ui.WebPageScreen
import com.lorverix.kadeai.voice.VoiceCallService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

class MainActivity : ComponentActivity() {
    // Notification tapped from the tray → where to navigate.
    // Persisted through savedInstanceState.
    internal var notificationRoute by mutableStateOf<NotificationRoute?>(null)

    /**
     * Reads a tapped notification's target from the intent extras and stores it in
     * notificationRoute, where Root picks it up.
     */
    private fun consumeNotificationIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        // Intents with none of these four marker keys, such as an ordinary launcher start, leave
        // notificationRoute as it was.
        if (!(extras.containsKey("kade_notification")
                || extras.containsKey("google.message_id")
                || extras.containsKey("kadeRoute")
                || extras.containsKey("kade_kadeRoute"))) return
        // The prefixed key wins over the plain one, for both the route and the run id; either may
        // be null.
        val route = extras.getString("kade_kadeRoute")
            ?: extras.getString("kadeRoute")
        val runId = extras.getString("kade_kadeRunId")
            ?: extras.getString("kadeRunId")
        notificationRoute = NotificationRoute.from(route, runId)
        // One-shot: clear so a re-launch can't replay a stale route.
        intent.replaceExtras(Bundle())
    }

    /**
     * Keeps a route that Root has not consumed yet, so it survives rotation or process death.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        notificationRoute?.let {
            outState.putString("pendingNotification", it.name)
            outState.putString("pendingRunId", it.runId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one the activity was
        // created with.
        setIntent(intent)
        consumeNotificationIntent(intent)
    }

    // Whatever the permission answer, register for push when signed in.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (KadeClient.token != null) KadePush.registerAsync(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fresh intent is read before saved state, so a new notification tap wins over a route
        // saved earlier.
        consumeNotificationIntent(intent)
        if (notificationRoute == null && savedInstanceState != null &&
            savedInstanceState.containsKey("pendingNotification")
        ) {
            notificationRoute = NotificationRoute.from(
                savedInstanceState.getString("pendingNotification"),
                savedInstanceState.getString("pendingRunId")
            )
        }
        enableEdgeToEdge()
        // Channels must exist before any push could need them, then ask.
        KadePush.ensureChannels(applicationContext)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !KadePush.canPost(applicationContext)
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // One player per activity instance; the DisposableEffect below stops playback when the
        // composition goes away.
        val player = VoicePlayer(applicationContext)
        setContent {
            DisposableEffect(player) {
                onDispose { player.stop() }
            }
            val dark = isSystemInDarkTheme()
            // The high-contrast appearance setting overrides everything;
            // otherwise dynamic color on Android 12+, else the static schemes.
            val context = LocalContext.current
            val highContrast = rememberAppearancePreference("highContrast")
            val motion = rememberDecorativeMotion()
            val faceMotion = rememberDecorativeMotion(true)
            val scheme = when {
                highContrast.value -> highContrastColors(dark)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            MaterialTheme(colorScheme = scheme) {
                CompositionLocalProvider(
                    LocalKadeMotion provides motion,
                    LocalKadeFaceMotion provides faceMotion,
                ) {
                    // Root gets the current route plus a callback that nulls it, which recomposes
                    // Root with no route.
                    Root(
                        player,
                        notificationRoute,
                        { notificationRoute = null },
                    )
                }
            }
        }
    }
}

/**
 * Flattens a Screen into a list whose first element is a tag, and null ids into empty strings,
 * which restore turns back into null with ifBlank. An unknown tag falls back to the conversation
 * list. A call is saved as the conversation list; after recreation, the active-call effect in Root
 * brings the call screen back if VoiceCallService still reports a call.
 */
private val screenSaver = listSaver<Screen, Any>(
    save = {
        when (it) {
            is Screen.Conversations -> listOf("conversations")
            is Screen.Chat -> listOf("chat", it.conversationId ?: "", it.agentId ?: "", it.title, it.sessionKey)
            is Screen.Call -> listOf("conversations")
            is Screen.Work -> listOf("work", it.runId ?: "")
            is Screen.Web -> listOf("web", it.path, it.title)
            Screen.Login -> listOf("login")
            Screen.Agents -> listOf("agents")
            Screen.Memories -> listOf("memories")
            Screen.Tools -> listOf("tools")
            Screen.Import -> listOf("import")
            Screen.Projects -> listOf("projects")
            Screen.ChooseMainAgent -> listOf("main-agent")
            Screen.Settings -> listOf("settings")
        }
    },
    restore = {
        when (it[0] as String) {
            "chat" -> Screen.Chat(
                (it[1] as String).ifBlank { null },
                (it[2] as String).ifBlank { null },
                it[3] as String,
                it[4] as String
            )
            "web" -> Screen.Web(it[1] as String, it[2] as String)
            "work" -> Screen.Work((it[1] as String).ifBlank { null })
            "agents" -> Screen.Agents
            "memories" -> Screen.Memories
            "tools" -> Screen.Tools
            "import" -> Screen.Import
            "projects" -> Screen.Projects
            "main-agent" -> Screen.ChooseMainAgent
            "settings" -> Screen.Settings
            "login" -> Screen.Login
            else -> Screen.Conversations
        }
    }
)

@Composable
fun Root(player: VoicePlayer, route: NotificationRoute? = null, consumeNotification: () -> Unit = {}) {
    // The first screen depends on whether a token exists; after that, screenSaver restores the
    // screen across recreation.
    var screen by rememberSaveable(stateSaver = screenSaver) {
        mutableStateOf<Screen>(if (KadeClient.token != null) Screen.Conversations else Screen.Login)
    }
    // A call keeps running in VoiceCallService; while it is active, show the call screen.
    val activeCall by VoiceCallService.state.collectAsState()
    // Keyed on the active flag, so it runs on first composition and again each time a call starts
    // or ends; ending a call does not navigate here.
    LaunchedEffect(activeCall.active) {
        if (activeCall.active) {
            val c = activeCall
            screen = Screen.Call(c.conversationId, c.agentId, c.name)
        }
    }
    // A tapped notification opens its destination, once signed in and not on a call.
    LaunchedEffect(route, screen is Screen.Login, activeCall.active) {
        if (route != null && !activeCall.active && screen !is Screen.Login && KadeClient.token != null) {
            player.stop()
            // Known destinations map to native screens; for example "agent-work" with run id "r1"
            // opens Work("r1"). Any other destination opens the route's path as a web page.
            screen = when (route.destination) {
                "conversations" -> Screen.Conversations
                "settings" -> Screen.Settings
                "projects" -> Screen.Projects
                "agent-work" -> Screen.Work(route.runId)
                else -> Screen.Web(route.path, route.title)
            }
            // Clearing the route re-keys this effect, which then runs with a null route and does
            // nothing.
            consumeNotification()
        }
    }
    val scope = rememberCoroutineScope()

    // Screens reached from a tab get the phone's back gesture back one level,
    // instead of closing the app out from under you.
    val hasParent = screen is Screen.Chat || screen is Screen.Work || screen is Screen.Web ||
        screen is Screen.Import || screen is Screen.Settings || screen is Screen.ChooseMainAgent ||
        screen is Screen.Projects
    // Enabled only for the screens listed in hasParent, so on the tab screens the system back
    // gesture keeps its default behaviour.
    BackHandler(hasParent) {
        player.stop()
        // A chat goes back to the conversation list and main-agent choice goes back to Settings.
        // Work, Web, Import, Settings and Projects all go back to the More tab (Tools).
        screen = when (screen) {
            is Screen.Chat -> Screen.Conversations
            Screen.ChooseMainAgent -> Screen.Settings
            else -> Screen.Tools
        }
    }

    // Opening the app with a main agent chosen lands in that chat.
    // Once per launch, so tabbing away and back does not snap you in again.
    var talkBusy by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per composition of Root; without a token it does nothing.
    LaunchedEffect(Unit) {
        if (KadeClient.token != null) scope.launch {
            MainAgent.sync()
            val agent = MainAgent.resolve()
            // A start whose refresh was rejected has signed out meanwhile: it stays on sign-in.
            if (agent != null && KadeClient.token != null) screen = Screen.Chat(null, agent.id, agent.name)
        }
    }

    // Register this phone for push once signed in.
    val appContext = LocalContext.current.applicationContext
    // Re-keyed on each change into or out of Login, so every new sign-in registers this phone
    // again.
    LaunchedEffect(screen is Screen.Login) {
        if (screen !is Screen.Login && KadeClient.token != null) KadePush.registerAsync(appContext)
    }
    // Keeps the session alive while the app runs signed in; only a rejected session (401) returns
    // to sign-in, signed out so that the next sign-in starts clean (and registers for push again).
    LaunchedEffect(screen is Screen.Login) {
        // Leaving Login restarts this loop through its key; it ends when a refresh fails or the
        // screen becomes Login. A successful refresh waits 15 × 60 × 1000 = 900,000 ms before the
        // next one.
        while (screen !is Screen.Login && KadeClient.token != null) {
            // A failed refresh signs out and shows Login, which flips the loop condition and ends
            // the loop.
            if (!Api.refresh()) {
                Api.signOut()
                screen = Screen.Login
            } else delay(15 * 60 * 1000L)
        }
    }

    val context = LocalContext.current
    // Check for an update once on launch. No answer, no dialog.
    var update by remember { mutableStateOf<Api.UpdateInfo?>(null) }
    // Only a strictly newer build shows the dialog: versionCode 42 against a built VERSION_CODE of
    // 41 does, while 41 does not; a null answer leaves update null.
    LaunchedEffect(Unit) {
        val info = Api.updateInfo()
        if (info != null && info.versionCode > BuildConfig.VERSION_CODE) update = info
    }
    // Copied to a local value so it smart-casts to non-null; the delegated `update` property
    // cannot be.
    val info = update
    if (info != null) {
        AlertDialog(
            onDismissRequest = { update = null },
            title = { Text("An update is available") },
            text = {
                Text(
                    "Version ${info.versionName} is on the site; you have ${BuildConfig.VERSION_NAME}. " +
                        (if (info.notes.isNotBlank()) info.notes + " " else "") +
                        "Update opens the download in your browser; when it finishes, tap it " +
                        "and Android installs it over this one. Nothing is lost."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    update = null
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app-downloads.example/app.apk"))
                    )
                }) { Text("Update") }
            },
            dismissButton = {
                TextButton(onClick = { update = null }) { Text("Not now") }
            },
        )
    }

    // Each tab pairs a label and an icon with the screen it opens; the same list feeds both bar
    // layouts below.
    val tabs = listOf(
        Triple("Chats", Icons.AutoMirrored.Filled.Chat, Screen.Conversations),
        Triple("Companions", Icons.Filled.Face, Screen.Agents),
        Triple("Memories", Icons.Filled.Lightbulb, Screen.Memories),
        Triple("More", Icons.Filled.Menu, Screen.Tools),
    )
    // The tab bar shows only on the four tab screens; everything else is a child screen with back
    // navigation.
    val showBar = screen is Screen.Conversations || screen is Screen.Agents ||
        screen is Screen.Memories || screen is Screen.Tools
    // The Talk bar is hidden where a chat or call is already open, on sign-in, and while choosing
    // the main agent.
    val showTalk = screen !is Screen.Login && screen !is Screen.Chat && screen !is Screen.Call &&
        screen !is Screen.ChooseMainAgent

    Scaffold(
        bottomBar = {
            // The Talk bar sits above the tab bar, to reach the main agent from most screens.
            Column {
                // The third argument tells the Talk bar whether the tab bar is hidden beneath it.
                if (showTalk) TalkBar(
                    { talkToMainAgent(scope, { talkBusy }, { talkBusy = it }, player) { screen = it } },
                    talkBusy,
                    !showBar,
                )
                // For example, a font scale of 1.3 or more uses the growing Row, while 1.15 keeps
                // the standard NavigationBar.
                val tall = showBar && LocalDensity.current.fontScale >= 1.3f
                if (tall) {
                    // At large font scales the standard bar's fixed height clips the labels,
                    // so the same items go in a row that grows to fit the big text.
                    Surface(tonalElevation = 3.dp) {
                        Row {
                            // Selection compares classes, so a tab stays highlighted whenever the
                            // current screen is of its type.
                            tabs.forEach { (label, icon, target) ->
                                NavigationBarItem(
                                    selected = screen::class == target::class,
                                    onClick = { screen = target },
                                    icon = { Icon(icon, null) },
                                    label = { Text(label) },
                                )
                            }
                        }
                    }
                } else if (showBar) {
                    NavigationBar {
                        // Same items and selection rule as the large-font row above.
                        tabs.forEach { (label, icon, target) ->
                            NavigationBarItem(
                                selected = screen::class == target::class,
                                onClick = { screen = target },
                                icon = { Icon(icon, null) },
                                label = { Text(label) },
                            )
                        }
                    }
                }
            }
        },
    ) { pad ->
        val inner = Modifier.padding(pad)
            .consumeWindowInsets(pad)
        // Binding screen to s lets the data-class branches read their fields through a stable
        // smart cast.
        when (val s = screen) {
            // A successful sign-in lands on the conversation list first, then syncs the main agent
            // and, through talkToMainAgent, moves on to its chat or to the agent list.
            Screen.Login -> LoginScreen(inner) {
                // A new sign-in must not inherit the previous account's main agent.
                MainAgent.forget()
                screen = Screen.Conversations
                scope.launch { MainAgent.sync(); talkToMainAgent(scope, { talkBusy }, { talkBusy = it }, player) { screen = it } }
            }
            // Opening a conversation passes its id, agent and title to a Chat screen; the second
            // callback goes to the Companions tab.
            Screen.Conversations -> ConversationListScreen(inner, { id, agent, title ->
                screen = Screen.Chat(id, agent, title)
            }, { screen = Screen.Agents })
            is Screen.Chat -> ChatScreen(
                inner, s.conversationId, s.agentId, s.title, player,
                onBack = { player.stop(); screen = Screen.Conversations },
                sessionKey = s.sessionKey,
                onCall = { convId, agent, title ->
                    player.stop(); screen = Screen.Call(convId, agent, title)
                },
            )
            is Screen.Call -> CallScreen(
                inner, s.agentId, s.title, s.conversationId,
                onHangUp = {
                    screen = if (s.conversationId != null) {
                        // A fresh session key makes the chat load anew.
                        Screen.Chat(s.conversationId, s.agentId, s.title, UUID.randomUUID().toString())
                    } else Screen.Conversations
                },
            )
            // Picking a companion starts a chat with no conversation id for that agent.
            Screen.Agents -> AgentPickerScreen(inner) { agent ->
                screen = Screen.Chat(null, agent.id, agent.name)
            }
            Screen.Memories -> MemoriesScreen(inner)
            // Two paths open native screens instead of web pages; every other path goes to the web
            // view.
            Screen.Tools -> ToolsScreen(
                inner,
                openWeb = { path, title ->
                    screen = when (path) {
                        "/agent-work" -> Screen.Work()
                        "/projects" -> Screen.Projects
                        else -> Screen.Web(path, title)
                    }
                },
                openImport = { screen = Screen.Import },
                openSettings = { screen = Screen.Settings },
                openChat = { agentId, name -> screen = Screen.Chat(null, agentId, name) },
            )
            // From Projects, back returns to the More tab.
            Screen.Projects -> ProjectsScreen(
                inner,
                onBack = { screen = Screen.Tools },
                openWeb = { path, title -> screen = Screen.Web(path, title) },
            )
            is Screen.Work -> key(s.runId) {
                // The key wraps this screen so that a different run id gets fresh screen state
                // instead of reusing the previous run's.
                AgentWorkScreen(
                    inner, s.runId,
                    onBack = { screen = Screen.Tools },
                    // A coding job ("coding", its summary, its run id) opens in its own view.
                    openChat = { id, agent, title -> screen = if (id == "coding") Screen.Work(title) else Screen.Chat(id, agent, title) },
                )
            }
            is Screen.Web -> key(s.path) {
                // The key on path discards the old page's state when a different path is opened.
                WebPageScreen(inner, s.path, s.title) { screen = Screen.Tools }
            }
            Screen.Import -> ImportScreen(inner) { screen = Screen.Tools }
            // Signing out clears the session and the stored main agent before showing Login, which
            // also stops the refresh loop through its key.
            Screen.Settings -> SettingsScreen(
                inner,
                onBack = { screen = Screen.Tools },
                onSignOut = {
                    Api.signOut()
                    MainAgent.forget()
                    screen = Screen.Login
                },
                openChooseMain = { screen = Screen.ChooseMainAgent },
                player = player,
            )
            // The same picker as the Companions tab, here choosing the agent that the Talk bar
            // opens.
            Screen.ChooseMainAgent -> AgentPickerScreen(
                inner,
                title = "Choose your main agent",
                description = "Your main agent is who Talk to opens, from anywhere in the app. " +
                    "You can change it any time.",
                onBack = { screen = Screen.Settings },
            ) { agent ->
                MainAgent.store.set(agent)
                screen = Screen.Settings
            }
        }
    }
}

/**
 * The Talk bar: go straight to your chosen main agent, or to the agent list when none is chosen.
 */
private fun talkToMainAgent(
    scope: CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    player: VoicePlayer,
    go: (Screen) -> Unit,
) {
    // The busy flag is read through a lambda to get its current value; while a lookup runs,
    // further taps return here.
    if (busy()) return
    setBusy(true)
    scope.launch {
        try {
            // Stops playback only after the lookup, then opens the main agent's new chat, or the
            // agent list when none resolves.
            val agent = MainAgent.resolve()
            player.stop()
            go(if (agent != null) Screen.Chat(null, agent.id, agent.name) else Screen.Agents)
        } finally {
            // In finally, so the Talk bar becomes usable again even when the lookup throws or the
            // coroutine is cancelled.
            setBusy(false)
        }
    }
}
