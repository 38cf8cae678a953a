/*
 * Shows a RotateLoading spinner and blocks all touches on its Activity's window until stop is
 * called, doing both on the UI thread. Only the last started spinner is remembered, and stop must
 * follow a start, because calling it first reads the uninitialized lateinit view and throws.
 */
package com.evsavik.apple.evsavik_mis.view

import android.app.Activity
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import com.victor.loading.rotate.RotateLoading

object LoadingView {
    private lateinit var view: RotateLoading

    /**
     * Throws when the view's context is not itself an Activity, for example a wrapped context.
     */
    fun getActivity(view: View): Activity {
        view.context ?: throw NullPointerException()
        if (view.context is Activity) {
            return view.context as Activity
        } else throw Exception("這不是Activity")
    }

    fun start(rotateLoading: RotateLoading) {
        this.view = rotateLoading
        getActivity(rotateLoading).runOnUiThread {
            view.start()
            // Block touches while loading
            getActivity(view).window.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE)
        }
    }

    fun stop() {
        getActivity(view).runOnUiThread {
            view.stop()
            getActivity(view).window.clearFlags(FLAG_NOT_TOUCHABLE)
        }
    }
}
