/*
 * Logs that the read mark was accepted; the screen is not changed.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log

class SetReadMessageRunnable(val callback: SetReadMessageCallback) : Runnable {
    override fun run() {
        Log.d(callback.activity.TAG, "put message read")
    }
}
