/*
 * Receives the result of sending a reply. On success it moves to the UI thread to send the same
 * push as for a plain message, and errors are only printed.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class SendEricReplyMessageCallback(val activity: ChatDetailActivity) : EricEntityCallback<EricMessage> {
    override fun onSuccess(p0: EricMessage?) {
        activity.runOnUiThread(SendEricReplyMessageRunnable(this, p0))
    }

    override fun onError(p0: Exception?) {
        if (p0 != null) {
            p0.printStackTrace()
        }
    }

}
