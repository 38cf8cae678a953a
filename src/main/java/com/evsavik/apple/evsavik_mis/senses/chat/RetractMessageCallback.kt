/*
 * After a retract request succeeds, logs the returned result on the UI thread. It then has the
 * activity retract the message passed to the constructor, not the returned one. Errors are only
 * printed.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class RetractMessageCallback(private val message: EricMessage,
                             private val activity: ChatDetailActivity) : EricEntityCallback<EricMessage> {
    override fun onError(e: java.lang.Exception?) {
        e?.printStackTrace()
    }

    override fun onSuccess(result: EricMessage?) {
        activity.runOnUiThread(object :Runnable{
            override fun run() {
                Log.d(activity.TAG,result.toString())
                activity.retractMessage(message)
            }

        })


    }
}
