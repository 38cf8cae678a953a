// Stand-in for StatusBarUtil (com.jaeger.library.StatusBarUtil): setTransparent lets the activity's
// window background show through a transparent status bar.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

object StatusBarUtil {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setTransparent(activity: Activity) {
        activity.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
    }
}
