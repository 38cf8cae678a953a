/*
 * Forwards each socket retract event's raw arguments to MessageRetractRunnable on the UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import io.socket.emitter.Emitter

class MessageRetractListener(val activity: ChatDetailActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.runOnUiThread(MessageRetractRunnable(this, args))
    }
}
