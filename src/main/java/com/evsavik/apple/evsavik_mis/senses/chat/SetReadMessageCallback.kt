/*
 * Receives the result of marking a message read. Success only logs on the UI thread, and errors
 * are printed without a retry.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback

class SetReadMessageCallback(val activity: ChatDetailActivity) : EricEntityCallback<Void> {
    override fun onSuccess(p0: Void?) {
        activity.runOnUiThread(SetReadMessageRunnable(this))
    }

    override fun onError(p0: Exception?) {
        if (p0 != null) {
            p0.printStackTrace()
        }
    }
}
