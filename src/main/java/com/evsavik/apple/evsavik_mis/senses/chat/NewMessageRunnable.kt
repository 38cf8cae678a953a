/*
 * Handles a new-message event on the UI thread. The second argument is parsed as an EricMessage,
 * and messages of other dialogs are ignored. For the open dialog, membership or name tags trigger
 * a dialog reload. The message is then shown, appended to ericMessageList and cached, unless it
 * repeats the last one.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log
import com.google.gson.GsonBuilder
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageHolder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class NewMessageRunnable(val listener: NewMessageListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        Log.d(listener.activity.TAG, "Received message")
        // Events without exactly two arguments are dropped; parse errors are printed and
        // swallowed.
        if (args.size == 2) {
            try {
                Log.d(listener.activity.TAG, "${args[0]}")
                val gson = GsonBuilder().create()
                Log.d(listener.activity.TAG, args[1].toString())
                val message =
                    gson.fromJson(args[1].toString(), EricMessage::class.java)
                Log.d(listener.activity.TAG, "$message")


                if (message.dialog_id == listener.activity.ericDialog.id) {
                    // Join and leave tags reload the dialog except for type 3 dialogs, while a
                    // -Change- tag reloads it for any type.
                    if (listener.activity.ericDialog.type != 3) {
                        if (message.body.contains("-Join-") || message.body.contains("-Leave-")) {
                            listener.activity.getEricDialogById(listener.activity.ericDialog.id)
                        }
                    }
                    if (message.body.contains("-Change-")) {
                        listener.activity.getEricDialogById(listener.activity.ericDialog.id)
                    }
                    // lastOrNull: the first message of an empty chat is shown too.
                    if (message.id == listener.activity.ericMessageList.lastOrNull()?.id) {
                        // the same message, do nothing
                    } else {
                        // showEricMessage also adds any needed date header and sends a read mark
                        // for other people's messages.
                        listener.activity.showEricMessage(message)
                        listener.activity.ericMessageList.add(message)
                        // add in message holder
                        EricMessageHolder.addMessage(message)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
