/*
 * Receives Firebase Cloud Messaging messages and turns their notification payload into a local
 * system notification. onMessageReceived reads the title and body, compares the title against the
 * shared _chatTitle value from Brook, and calls showNotification only when they differ.
 * showNotification registers the notification channel on Android O and later, then builds and
 * posts the notification under that channel. onNewToken is overridden with an empty body, so a
 * refreshed token is not stored or sent anywhere here.
 */
package com.evsavik.apple.evsavik_mis.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evsavik.apple.evsavik_mis.Brook._chatTitle
import com.evsavik.apple.evsavik_mis.R

/**
 * Every notification is posted with this one ID, so a new message replaces the one already shown
 * instead of stacking.
 */
private const val NOTIFY_ID = 51764

class MyFirebaseMessaginService: FirebaseMessagingService() {
    private val TAG = MyFirebaseMessaginService::class.java.simpleName

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages have no notification part and are ignored entirely.
        remoteMessage.notification?.also { notif ->
            val title = notif.title ?: ""
            val message = notif.body ?: ""

            println(title)
            println(_chatTitle)
            // Skip the notification while the chat with this title is already open
            if(_chatTitle != title){
                println("+++++ showNotification +++++")
                showNotification(title, message)
            }
        }
    }


    private fun showNotification(title: String, message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel whose ID already exists does not
        // change its importance, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "com.evsavik-united.evsavik_world",
                "Notification",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "EVSAVIK World Channel"
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            manager.createNotificationChannel(channel)
        }
        // This channel ID has to match the one registered above, or the notification will not show
        // on API 26 and later.
        val builder =
            NotificationCompat.Builder(this, "com.evsavik-united.evsavik_world")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("info")
        manager.notify(NOTIFY_ID, builder.build())
    }

}
