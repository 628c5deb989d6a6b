// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging needs Google Play
// services and Google's servers, which are not here): only the token call that KadePush makes. Each
// installation gets its own random token, kept for as long as the installation (this process) lives.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installationToken = "stand-in-" + UUID.randomUUID()

    val token: Task<String> get() = Task(installationToken)

    companion object {
        private val installation by lazy { FirebaseMessaging() }

        // This getInstance needs no FirebaseApp, whereas the library's throws
        // IllegalStateException when the default FirebaseApp is not initialised.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = installation
    }
}
