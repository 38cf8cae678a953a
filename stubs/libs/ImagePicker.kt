// Stand-in for ImagePicker (com.github.dhaval2404.imagepicker): with(activity)...start(code) opens
// ImagePickerActivity, which stands in for the camera and the gallery. It writes a small PNG into
// the app's cache and returns it as RESULT_OK with a file:// Uri in data.data.
// The ImageProvider enum is in ImagePickerProvider.kt (its own package).
@file:Suppress("UNUSED_PARAMETER")

package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import java.io.File

object ImagePicker {
    const val RESULT_ERROR = 64

    @JvmStatic
    fun with(activity: Activity) = Builder(activity)

    @JvmStatic
    fun getError(data: Intent?): String = data?.getStringExtra("extra.error") ?: "Unknown Error"

    class Builder(private val activity: Activity) {
        fun provider(provider: ImageProvider) = this

        fun galleryOnly() = this

        fun maxResultSize(width: Int, height: Int) = this

        fun compress(maxSizeKb: Int) = this

        fun start(requestCode: Int) =
            activity.startActivityForResult(Intent(activity, ImagePickerActivity::class.java), requestCode)
    }
}

class ImagePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(cacheDir, "IMG_${System.currentTimeMillis()}.png")
        // a 1x1 PNG: one opaque blue pixel, so what shows it can be seen
        file.writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNwav0CAALIAbyWt4nEAAAAAElFTkSuQmCC", Base64.DEFAULT))
        setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        finish()
    }
}
