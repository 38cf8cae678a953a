/*
 * Reacts to the result of a dialog deletion request. On success it switches to the UI thread,
 * removes the dialog given to the constructor from EricDialogHolder, and then calls the activity's
 * sendDialogId. A failure only prints its stack trace.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

/**
 * The Void result carries no data, so the dialog to remove must be passed in when the callback is
 * built.
 */
class DeleteEricDialogCallback(private val activity: ChatDetailActivity, private val dialog: EricDialog) : EricEntityCallback<Void> {
    override fun onError(e: Exception?) {
        activity.runOnUiThread(object: Runnable{
            override fun run() {
                e?.printStackTrace()
            }

        })

    }

    override fun onSuccess(value: Void?) {
        activity.runOnUiThread(object: Runnable{
            override fun run() {
                EricDialogHolder.deleteDialog(dialog)
                activity.sendDialogId()
            }

        })

    }
}
