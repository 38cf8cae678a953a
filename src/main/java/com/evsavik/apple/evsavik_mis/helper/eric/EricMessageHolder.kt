/*
 * Holds one shared in-memory list of chat messages, and messages exposes that same backing list,
 * so later adds, removals and body updates show through it. addMessages prepends a batch in its
 * given order while addMessage appends one. Lookups rely on EricMessage equality.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

object EricMessageHolder {
    private var chatMessages: MutableList<EricMessage> = ArrayList()


    fun addMessages(items: List<EricMessage>) {
        chatMessages.addAll(0, items)
    }
    fun count() = chatMessages.size

    fun isExist(items: List<EricMessage>): Boolean {
        for (item in items) {
            if (chatMessages.contains(item)) return true
        }
        return false
    }

    fun setMessages(items: List<EricMessage>) {
        chatMessages.clear()
        chatMessages.addAll(items)
    }

    fun addMessage(item: EricMessage) {
        chatMessages.add(item)
    }

    val messages: List<EricMessage>
        get() = chatMessages

    fun removeMessage(item: EricMessage) {
        chatMessages.remove(item)
    }

    fun updateMessagesBody(items: List<EricMessage>) {
        for (messages in items) {
            // Each item must already be in the list, since indexOf returns -1 otherwise and the
            // index access then throws.
            val index = chatMessages.indexOf(messages)
            chatMessages[index].body = (messages.body)
        }
    }
}
