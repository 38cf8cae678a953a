/*
 * Shows a fixed long toast on any upload error; the placeholder row is not removed.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.widget.Toast

class UploadImageErrorRunnable(val callback: UploadImageCallback) : Runnable {
    override fun run() {
        val toast = Toast.makeText(callback.activity, "檔案太大...", Toast.LENGTH_LONG)
        toast.show()
    }
}
