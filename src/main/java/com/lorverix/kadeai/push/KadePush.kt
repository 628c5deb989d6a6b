/*
 * Sets up and checks the app's notification channel, and sends this installation's Firebase push
 * token to the platform. registerAsync runs only while signed in and not yet registered. The
 * registering flag lets one attempt run at a time, and success is recorded in the "fcmRegistered"
 * preference so later calls return at once.
 */
package com.lorverix.kadeai.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.net.KadeClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Push notifications: the app's channel, whether it may post, and this phone's registration. */
object KadePush {
    const val CHANNEL = "kade_notifications"

    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val registering = AtomicBoolean(false)

    fun ensureChannels(context: Context) {
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // start.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Notifications may be posted: the runtime permission from API 33, and the user's switch. */
    fun canPost(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    /** Registers this installation's push token with the platform once per sign-in
     *  ("fcmRegistered", which sign-out clears). */
    fun registerAsync(context: Context) {
        // KadeClient.init must have run first, since both checks read its preferences.
        if (KadeClient.token == null || KadeClient.prefs.getBoolean("fcmRegistered", false)) return
        // compareAndSet lets exactly one caller through; every exit path below sets the flag back
        // to false.
        if (!registering.compareAndSet(false, true)) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = task.result
            if (!task.isSuccessful || token.isNullOrBlank()) { registering.set(false); return@addOnCompleteListener }
            scope.launch {
                try {
                    val body = JSONObject().put("token", token).put("platform", "android").toString()
                    val req = KadeClient.builder("api/kade/push/register")
                        .post(body.toRequestBody("application/json".toMediaType())).build()
                    // Any status other than 200 leaves the preference unset, so a later call
                    // retries.
                    if (Api.run(req).first == 200) KadeClient.prefs.edit().putBoolean("fcmRegistered", true).apply()
                } catch (_: Exception) {
                    // Not registered; the next sign-in or start tries again.
                } finally {
                    // Cleared after the request ends, success or not, so the next attempt is not
                    // locked out.
                    registering.set(false)
                }
            }
        }
    }
}
