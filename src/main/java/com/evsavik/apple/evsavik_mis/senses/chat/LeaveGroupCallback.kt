/*
 * Finishes leaving a group chat in two chained asynchronous steps. When the leave request returns
 * the dialog, it posts a system message carrying the given text to that dialog. When that message
 * is created, it removes the dialog from EricDialogHolder. It then sends a push notification with
 * the group-changed string to the ids from getQbIdsFromEricDialog, and calls sendDialogId. Each
 * result is handled on the UI thread, and a failure at either step only prints its stack trace.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.getQbIdsFromEricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

/**
 * The same message text is used for the system message and passed to callPushNotification.
 */
class LeaveGroupCallback(val activity: ChatDetailActivity,
                         val message: String) : EricEntityCallback<EricDialog> {


    override fun onError(e: java.lang.Exception?) {
        e?.printStackTrace()
    }

    override fun onSuccess(dialog: EricDialog?) {
        activity.runOnUiThread(object :Runnable{
            override fun run() {
                Log.d(activity.TAG, "Leaving Dialog Successful: ${dialog?.id}")
                // A null dialog skips the system message and every step after it.
                dialog?.let {
                    EricChatHelper.createDialogSystemMessage(it, message, object :EricEntityCallback<EricMessage>{
                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                        }

                        override fun onSuccess(systemMessage: EricMessage?) {
                            activity.runOnUiThread(object :Runnable{
                                override fun run() {
                                    // If an IndexOutOfBoundsException is thrown, it is caught and
                                    // printed. Steps after the throwing one, such as sendDialogId,
                                    // then do not run.
                                    try {
                                        EricDialogHolder.deleteDialog(it)
                                        val pushMessage = activity.resources.getString(R.string.group_changed_push)
                                        activity.callPushNotification(message, getQbIdsFromEricDialog(it), pushMessage)
                                        activity.sendDialogId()
                                    } catch (e: java.lang.IndexOutOfBoundsException) {
                                        e.printStackTrace()
                                    }
                                }

                            })


                        }

                    })

                }


            }

        })



    }
}
