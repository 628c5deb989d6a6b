// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging needs Google Play
// services and Google's servers, which are not here): only what the app's own service overrides. The push
// service would hand each received message to onMessageReceived; here the host does (a test starts the
// service through Robolectric and hands it a RemoteMessage).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
