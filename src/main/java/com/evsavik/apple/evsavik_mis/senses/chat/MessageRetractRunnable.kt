/*
 * Handles a retract event on the UI thread. It parses the second event argument as an
 * EricComposed. When the retracted message came from someone else in the open dialog, it finds
 * that message's received row and swaps it for a retract notice. selectedposition is overwritten
 * for each match, because retractMessage replaces the row at that index.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log
import com.google.gson.GsonBuilder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricComposed
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricFrom
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricFromFile
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricFromImage
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

class MessageRetractRunnable(val listener: MessageRetractListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        Log.d(listener.activity.TAG, "someone retract the message")
        // Only two-argument events are handled, and others are ignored. Any parse or lookup error
        // is printed and swallowed.
        if (args.size == 2) {
            try {
                Log.d(listener.activity.TAG, "${args[0]}")
                val gson = GsonBuilder().create()
                Log.d(listener.activity.TAG, args[1].toString())
                val composedMessage =
                    gson.fromJson(args[1].toString(), EricComposed::class.java)
                Log.d(listener.activity.TAG, "$composedMessage")
                val message = composedMessage.message
                // The user's own messages and messages of other dialogs are skipped, so only
                // received rows of this screen change.
                if (message.user_id != MainActivity.currentEricUser.id
                    && message.dialog_id == listener.activity.ericDialog.id
                ) {
                    for (i in 0 until listener.activity.messageAdapter.itemCount) {
                        val item = listener.activity.messageAdapter.getItem(i)
                        // Only received text, image and file rows are checked. The scan does not
                        // stop at a match. A successful retractMessage puts the notice back at the
                        // same index, so the item count and later indices stay unchanged.
                        if (item is ChatEricFrom) {
                            if (item.message.id == message.id) {
                                listener.activity.selectedposition = i
                                listener.activity.retractMessage(item.message)
                            }
                        } else if (item is EricFromImage) {
                            if (item.message.id == message.id) {
                                listener.activity.selectedposition = i
                                listener.activity.retractMessage(item.message)
                            }
                        } else if (item is ChatEricFromFile) {
                            if (item.message.id == message.id) {
                                listener.activity.selectedposition = i
                                listener.activity.retractMessage(item.message)
                            }
                        }

                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
