/*
 * Shares appearance settings with the composable tree. Composition locals carry the motion
 * switches and the icon size. rememberAppearancePreference keeps a Compose state in step with a
 * boolean in KadeClient's preferences, through a change listener that stays registered while the
 * caller is composed. highContrastColors gives fixed Material color schemes for the high-contrast
 * look.
 */
package com.lorverix.kadeai.ui

import android.content.SharedPreferences
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorverix.kadeai.net.KadeClient

/** Whether decorative motion (the app's flourishes) may run; Settings turns it off. */
val LocalKadeMotion = staticCompositionLocalOf { true }

/** Whether companion faces may move; Settings turns it off. */
val LocalKadeFaceMotion = staticCompositionLocalOf { true }

/** The size of an icon set beside a button's label. */
val LocalIconSize = staticCompositionLocalOf { 18.dp }

/** An on/off appearance choice from the app's preferences, following every change Settings makes. */
@Composable
fun rememberAppearancePreference(key: String, default: Boolean = false): State<Boolean> {
    // KadeClient.init must have run before the first composition that calls this.
    val prefs = KadeClient.prefs
    // Keyed by key, so a different key starts from that key's stored value instead of keeping the
    // old state.
    val state = remember(key) { mutableStateOf(prefs.getBoolean(key, default)) }
    DisposableEffect(key) {
        // This effect holds the listener until it is disposed. SharedPreferences keeps only weak
        // references to listeners, so one created inline and dropped could stop firing.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, changed ->
            if (changed == key) state.value = sharedPreferences.getBoolean(key, default)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose, or when the key changes, stops updates to a state that is no
        // longer read.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state
}

/** Whether decorative motion ("decorativeMotion"), or with [face] face motion ("faceMotion"), is on. */
@Composable
fun rememberDecorativeMotion(face: Boolean = false): Boolean =
    rememberAppearancePreference(if (face) "faceMotion" else "decorativeMotion", true).value

/** Black and white with strong accents, for the high-contrast appearance. */
fun highContrastColors(dark: Boolean): ColorScheme = if (dark) darkColorScheme(
    primary = Color(0xFFFFEB3B), onPrimary = Color.Black, background = Color.Black, onBackground = Color.White,
    surface = Color.Black, onSurface = Color.White, surfaceVariant = Color(0xFF202020), onSurfaceVariant = Color.White,
    error = Color(0xFFFF8A80), onError = Color.Black, outline = Color.White,
) else lightColorScheme(
    primary = Color(0xFF0000B0), onPrimary = Color.White, background = Color.White, onBackground = Color.Black,
    surface = Color.White, onSurface = Color.Black, surfaceVariant = Color(0xFFEDEDED), onSurfaceVariant = Color.Black,
    error = Color(0xFFB00000), onError = Color.White, outline = Color.Black,
)
