/*
 * Forwards each socket new-message event's raw arguments to NewMessageRunnable on the UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import io.socket.emitter.Emitter

class NewMessageListener(val activity: ChatDetailActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.runOnUiThread(NewMessageRunnable(this, args))
    }
}
