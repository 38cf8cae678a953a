// Stand-in for MultiImageSelector (me.nereo.multi_image_selector): create()...start(activity, code)
// opens MultiImageSelectorActivity, which stands in for the device's gallery. It writes a small PNG
// into the app's cache and returns RESULT_OK with its path in the "select_result" list.
@file:Suppress("UNUSED_PARAMETER")

package me.nereo.multi_image_selector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import java.io.File

class MultiImageSelector private constructor() {
    fun count(count: Int) = this

    fun multi() = this

    fun showCamera(show: Boolean) = this

    fun start(activity: Activity, requestCode: Int) =
        activity.startActivityForResult(Intent(activity, MultiImageSelectorActivity::class.java), requestCode)

    companion object {
        @JvmStatic
        fun create() = MultiImageSelector()
    }
}

class MultiImageSelectorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(cacheDir, "IMG_${System.currentTimeMillis()}.png")
        // a 1x1 PNG
        file.writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", Base64.DEFAULT))
        setResult(RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(file.path)))
        finish()
    }
}
