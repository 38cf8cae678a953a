/*
 * Handles an EricDialog request result: a failure prints its stack trace, and a success only
 * prints a blank line.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

class ComposeImageCallback : EricEntityCallback<EricDialog> {
    override fun onError(exception: Exception?) {
        exception?.printStackTrace()
    }

    override fun onSuccess(value: EricDialog?) {
        println("")
    }
}
