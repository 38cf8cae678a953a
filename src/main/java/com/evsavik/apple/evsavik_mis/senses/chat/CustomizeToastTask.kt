/*
 * Timer task that hands banner hiding to the activity's UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import java.util.TimerTask

class CustomizeToastTask(val activity: ChatDetailActivity) : TimerTask(){
    override fun run() {
        activity.runOnUiThread(CustomizeToastRunnable(this))
    }
}
