// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): no push arrives here, so
// FirebaseMessagingService is a plain Service whose callbacks a caller invokes with a RemoteMessage
// holding a notification title and body.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
