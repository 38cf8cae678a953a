/*
 * Reports the status bar height and the display width and height for an activity. Each value is
 * read in pixels from resources or display metrics, then converted to dp with toDp, which
 * truncates.
 */
package com.evsavik.apple.evsavik_mis.Brook

import android.util.DisplayMetrics

class Brook_Device {

    fun getStatusBarSizeH(_activity: androidx.appcompat.app.AppCompatActivity): Int {
        var height = 0
        //获取status_bar_height资源的ID
        val resourceId:Int = _activity.resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, so the height then stays 0.
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            height = _activity.resources.getDimensionPixelSize(resourceId);
        }
        // Converted with system density, so the result is in dp, not pixels.
        return height.toDp()
    }

    fun getDisplaySizeW(_activity: androidx.appcompat.app.AppCompatActivity): Int {
        // 屏幕宽度（像素）
        var dm = DisplayMetrics()
        // The default display's metrics are written into dm. width and height then come from its
        // pixel fields.
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm)
        var width = dm.widthPixels

        return width.toDp()
    }

    fun getDisplaySizeH(_activity: androidx.appcompat.app.AppCompatActivity): Int {
        // 屏幕高度（像素）
        var dm = DisplayMetrics()
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm)
        var height = dm.heightPixels

        return height.toDp()
    }
}
