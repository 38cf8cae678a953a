/*
 * Sends the push for a created reply, with the same body, recipients and subject as for a plain
 * message; a null message sends nothing.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class SendEricReplyMessageRunnable(val callback: SendEricReplyMessageCallback, val message: EricMessage?) : Runnable {
    override fun run() {
        Log.d(callback.activity.TAG, "$message")
        try {
            if (message != null) {
                callback.activity.callPushNotification(
                    message.body,
                    getQbIdsFromEricDialog(callback.activity.ericDialog),
                    callback.activity.resources.getString(R.string.send_message_push)
                )
            }
        } catch (e: Exception) {
            // Failures such as a dialog with no other member are logged here and do not reach the
            // caller.
            e.printStackTrace()
            Log.d(callback.activity.TAG, "call push notification failed")
        }
    }
}
