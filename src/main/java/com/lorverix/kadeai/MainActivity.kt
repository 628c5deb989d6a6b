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

class MainActivity : ComponentActivity() {
    // Notification tapped from the tray → where to navigate.
    // Persisted through savedInstanceState.
    internal var notificationRoute by mutableStateOf<NotificationRoute?>(null)

    private fun consumeNotificationIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        // Any one of these keys marks a notification launch; otherwise the current route is kept.
        if (!(extras.containsKey("kade_notification")
                || extras.containsKey("google.message_id")
                || extras.containsKey("kadeRoute")
                || extras.containsKey("kade_kadeRoute"))) return
        // Prefixed keys win over bare ones, each looked up on its own, so route and runId may come
        // from different forms.
        val route = extras.getString("kade_kadeRoute")
            ?: extras.getString("kadeRoute")
        val runId = extras.getString("kade_kadeRunId")
            ?: extras.getString("kadeRunId")
        notificationRoute = NotificationRoute.from(route, runId)
        // One-shot: clear so a re-launch can't replay a stale route.
        intent.replaceExtras(android.os.Bundle())
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        notificationRoute?.let {
            // These keys must match the ones read back in onCreate.
            outState.putString("pendingNotification", it.name)
            outState.putString("pendingRunId", it.runId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the intent property and the extras cleared below refer to
        // this one.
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
        consumeNotificationIntent(intent)
        // A route from the launch intent takes precedence; the saved one is restored only when the
        // intent carried none.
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
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !KadePush.canPost(applicationContext)
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // One player per activity instance, stopped when the composition is disposed.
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
                // Dynamic color schemes need API 31 (S).
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ->
                    if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            MaterialTheme(colorScheme = scheme) {
                CompositionLocalProvider(
                    LocalKadeMotion provides motion,
                    LocalKadeFaceMotion provides faceMotion,
                ) {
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
