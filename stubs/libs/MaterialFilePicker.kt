// Stand-in for MaterialFilePicker (com.nbsp.materialfilepicker): the builder opens
// FilePickerActivity (in MaterialFilePickerActivity.kt), which stands in for the device's storage.
@file:Suppress("UNUSED_PARAMETER")

package com.nbsp.materialfilepicker

import android.app.Activity
import android.content.Intent
import com.nbsp.materialfilepicker.ui.FilePickerActivity

class MaterialFilePicker {
    private lateinit var activity: Activity
    private var requestCode = 0

    fun withActivity(activity: Activity) = apply { this.activity = activity }

    fun withRequestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun withHiddenFiles(show: Boolean) = this

    fun withTitle(title: String) = this

    fun start() = activity.startActivityForResult(Intent(activity, FilePickerActivity::class.java), requestCode)
}
