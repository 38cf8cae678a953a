/*
 * Socket listener for read receipts. On the UI thread, it parses the second event argument as JSON
 * into an EricReadComposed and takes the first message. If that message belongs to the activity's
 * current dialog, it scans the adapter for ChatEricTo, EricToImage and ChatEricToFile rows with
 * the same message id. For each match it stores the row position in selectedposition and calls
 * updateReadMessage with a per-type code.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log

import com.google.gson.GsonBuilder
import com.evsavik.apple.evsavik_mis.model.data.eric.EricReadComposed
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricTo
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.ChatEricToFile
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.EricToImage

import io.socket.emitter.Emitter

class MessageReadListener(private val activity: ChatDetailActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.runOnUiThread(object :Runnable {
            override fun run() {
                Log.d(activity.TAG, "someone read the message")
                // Only events with exactly two arguments are handled, and the payload is args[1].
                // Any other argument count is ignored.
                if (args.size == 2) {

                    try {
                        val gson = GsonBuilder().create()
                        val read = gson.fromJson(args[1].toString(), EricReadComposed::class.java)
                        // first throws on an empty messages list. That exception, like a JSON
                        // parse failure, is caught below and only printed.
                        val message = read.messages.toList().first()
                        if (message.dialog_id == activity.ericDialog.id) {
                            //update message read value
                            val messageCount = activity.messageAdapter.itemCount

                            // The loop does not stop at the first match. Every row with the id is
                            // updated, and selectedposition is left at the last match.
                            for (i in 0 until messageCount) {
                                val item = activity.messageAdapter.getItem(i)
                                if (item is ChatEricTo) {
                                    if (item.message.id == message.id) {
                                        // selectedposition is set before each updateReadMessage
                                        // call, so it holds the matched row while that call runs.
                                        activity.selectedposition = i
                                        Log.d(activity.TAG, "go to updateREadMessage")

                                        // Code 1 marks a ChatEricTo row; codes 2 and 3 below mark
                                        // EricToImage and ChatEricToFile rows.
                                        activity.updateReadMessage(message, 1)
                                    }
                                } else if (item is EricToImage) {
                                    if (item.message.id == message.id) {
                                        activity.selectedposition = i
                                        activity.updateReadMessage(message, 2)
                                    }
                                } else if (item is ChatEricToFile) {
                                    if (item.message.id == message.id) {
                                        activity.selectedposition = i
                                        activity.updateReadMessage(message, 3)
                                    }
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })


    }
}
