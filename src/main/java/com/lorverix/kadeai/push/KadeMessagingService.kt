/*
 * Posts one notification per received push message and skips the message entirely when
 * KadePush.canPost says no. The message's data map gives both the notification id and the request
 * code of the tap's PendingIntent.
 */
package com.lorverix.kadeai.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorverix.kadeai.MainActivity
import com.lorverix.kadeai.R

/**
 * A received push message becomes a notification on [KadePush.CHANNEL] when notifications may be posted.
 * Its tap opens MainActivity with the marker "kade_notification" and each data entry under a "kade_"
 * prefix, so the route and run id arrive as "kade_kadeRoute" and "kade_kadeRunId".
 */
class KadeMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (!KadePush.canPost(this)) return
        // One notification per distinct message; each keeps its own PendingIntent extras.
        val id = message.data.hashCode()
        // SINGLE_TOP delivers the tap to a MainActivity already on top instead of stacking a new
        // one.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("kade_notification", "1")
        message.data.forEach { (key, value) -> open.putExtra("kade_$key", value) }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val notification = NotificationCompat.Builder(this, KadePush.CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(message.notification?.title ?: getString(R.string.app_name))
            .setContentText(message.notification?.body)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setAutoCancel(true)
            .build()
        // Messages with equal data share an id. A later one replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT on the same request code refreshes its extras.
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}
