/*
 * Callback for a click on a message item's read-text action, passing the clicked message.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

interface EricMessageItemListener {
    fun onReadTextClick(ericMessage: EricMessage)
}
