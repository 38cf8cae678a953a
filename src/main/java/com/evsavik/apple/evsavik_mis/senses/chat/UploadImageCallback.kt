/*
 * Carries the placeholder row and its position at the start of the upload, so the success handler
 * can remove it. Both outcomes are handled on the UI thread.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat.DummyImageItem

class UploadImageCallback(
    val activity: ChatDetailActivity,
    val dummyPosition: Int,
    val item: DummyImageItem
) : EricEntityCallback<EricMessage> {

    override fun onSuccess(p0: EricMessage?) {
        activity.runOnUiThread(UploadImageSuccessRunnable(this, p0))
    }

    override fun onError(p0: Exception?) {
        if (p0 != null) {
            p0.printStackTrace()
        }
        // On failure a toast is shown and the placeholder row stays.
        activity.runOnUiThread(UploadImageErrorRunnable(this))
    }

}
