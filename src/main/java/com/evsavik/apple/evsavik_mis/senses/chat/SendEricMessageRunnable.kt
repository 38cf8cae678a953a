/*
 * After a message is sent, pushes its body to the dialog's members with the localized push
 * subject; a null message sends nothing.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class SendEricMessageRunnable(val callback: SendEricMessageCallback, val message: EricMessage?) : Runnable {
    override fun run() {
        Log.d(callback.activity.TAG, "$message")
        try {
            if (message != null) {
                // callPushNotification drops the current user from the ids. Errors raised before
                // its request, such as a dialog with no other member, are caught here and logged.
                callback.activity.callPushNotification(
                    message.body,
                    getQbIdsFromEricDialog(callback.activity.ericDialog),
                    callback.activity.resources.getString(R.string.send_message_push)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(callback.activity.TAG, "call push notification failed")
        }
    }
}
