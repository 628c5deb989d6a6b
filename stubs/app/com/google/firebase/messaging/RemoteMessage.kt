// Stand-in for Firebase Cloud Messaging's received message: only what the app's service reads, the data
// entries and, when the message has one, its notification part's title and body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
