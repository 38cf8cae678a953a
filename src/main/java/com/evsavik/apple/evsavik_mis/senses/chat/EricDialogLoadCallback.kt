/*
 * Receives a loaded EricDialog and, on the UI thread, stores it on the activity. It then updates
 * the dialog's name, taking it either from a title the activity sets or from the loaded dialog.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

class EricDialogLoadCallback(private val activity: ChatDetailActivity) : EricEntityCallback<EricDialog> {
    override fun onError(e: Exception?) {
        e?.printStackTrace()
    }

    override fun onSuccess(ericDialog: EricDialog?) {
        activity.runOnUiThread(object :Runnable{
            override fun run() {

                // The !! throws on a null result, so neither name update runs.
                activity.ericDialog=ericDialog!!
                // When checkTitleName is false, setTitleName supplies the name; otherwise the
                // dialog's own name must be non-null.
                if (!activity.checkTitleName()) {
                    val name=activity.setTitleName()
                    activity.updateDialogWithName(name)
                } else {
                    activity.updateDialogWithName(ericDialog.name!!)
                }

            }

        })


    }

}
