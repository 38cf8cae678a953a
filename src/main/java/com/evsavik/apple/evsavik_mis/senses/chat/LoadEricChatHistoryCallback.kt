/*
 * Takes a fetched list of chat history and reverses its order. On the UI thread it stores the list
 * in EricMessageHolder, then appends each message to the activity's ericMessageList and shows it.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class LoadEricChatHistoryCallback(private val activity: ChatDetailActivity): EricEntityCallback<List<EricMessage>> {
    override fun onError(e: Exception?) {
        e?.printStackTrace()
    }
    override fun onSuccess(history: List<EricMessage>?) {
        activity.runOnUiThread(object: Runnable{
            override fun run() {
                // A null history does nothing.
                history?.let {
                    // asReversed gives a reversed view of the list. For example, a history of [m3,
                    // m2, m1] is stored and shown as m1, m2, m3.
                    val messages= it.asReversed()
                    EricMessageHolder.addMessages(messages)
                    for(message in messages) {
                        activity.ericMessageList.add(message)
                        Log.d(activity.TAG, message.toString())
                        activity.showEricMessage(message)

                    }

                }


            }

        })

    }

}
