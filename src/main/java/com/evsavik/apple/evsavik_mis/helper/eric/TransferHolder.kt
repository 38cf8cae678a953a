/*
 * Process-wide singleton list of TransferChatContent entries, read and removed by index, that
 * keeps content until removeContent or clearAll drops it.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import com.evsavik.apple.evsavik_mis.model.data.eric.TransferChatContent

object TransferHolder {
    private val transferContentContainer = mutableListOf<TransferChatContent>()

    fun itemCount(): Int {
        return transferContentContainer.size
    }

    /**
     * An out-of-range index prints the stack trace and returns null instead of throwing.
     */
    fun getContent(index: Int): TransferChatContent? {
        return try {
            transferContentContainer[index]
        } catch (ex: IndexOutOfBoundsException) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * contains uses equals, so an equal entry is not added again and false is returned.
     */
    fun addContent(content: TransferChatContent): Boolean {
        if (!transferContentContainer.contains(content)) {
            transferContentContainer.add(content)
            return true
        }
        return false
    }

    fun removeContent(index: Int) {
        try {
            transferContentContainer.removeAt(index)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAll() {
        transferContentContainer.clear()
    }
}
