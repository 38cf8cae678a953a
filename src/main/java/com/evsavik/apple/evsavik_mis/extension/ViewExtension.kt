/*
 * Toast helpers that post a long or short toast through the given activity's runOnUiThread, so
 * callers may invoke them from any thread; the toast uses the activity, not the receiver Context.
 */
package com.evsavik.apple.evsavik_mis.extension

import android.app.Activity
import android.content.Context
import android.widget.Toast

fun Context.showLongToast(activity: Activity, message: String) {
    activity.runOnUiThread {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * JvmName is required because this wrapper and the extension above compile to the same JVM
 * signature (Context, Activity, String).
 */
@JvmName("showLongToastOf") fun showLongToast(context: Context, activity: Activity, message: String) = context.showLongToast(activity, message)

fun Context.showShortToast(activity: Activity, message: String) {
    activity.runOnUiThread {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
