/*
 * On upload success, removes the placeholder only if it is still at its original position. It then
 * drops the finished file and uploads the next one, so gallery images go up one at a time.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.util.Log
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

class UploadImageSuccessRunnable(val callback: UploadImageCallback, val message: EricMessage?) : Runnable {
    override fun run() {
        Log.d(callback.activity.TAG, "file upload success: $message")

        // A null message stops the chain, leaving the placeholder and the remaining files in
        // place.
        if (message != null) {
            if (callback.dummyPosition == callback.activity.messageAdapter
                    .getAdapterPosition(callback.item)
            ) {
                callback.activity.messageAdapter.removeGroup(callback.dummyPosition)
                callback.activity.messageAdapter.notifyDataSetChanged()
            }
            if (callback.activity.fileList.isNotEmpty())
                callback.activity.fileList.removeAt(0)
            if (callback.activity.fileList.isNotEmpty()) {
                callback.activity.uploadImageToEricServer(callback.activity.fileList[0])
            }
        }

    }

}
