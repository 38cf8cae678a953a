/*
 * Keeps an in-memory registry of chat dialogs keyed by the string form of each dialog id, held in
 * a TreeMap so plain iteration runs in ascending id-string order. Writers such as addDialog and
 * updateDialog fill or change entries. Readers such as allDialogs and getDialogList copy matching
 * entries into a second TreeMap ordered by LastMessageDateSentComparator. That comparator looks
 * each key up in the same dialogsMap, and the readers return the copy's values as a new list,
 * newest last message first.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser

import java.util.TreeMap

object EricDialogHolder {
    private val dialogsMap: MutableMap<String, EricDialog> = TreeMap()

    val allDialogs: List<EricDialog>
        get() {
            val chats = TreeMap<String, EricDialog>(LastMessageDateSentComparator(dialogsMap))
            chats.putAll(dialogsMap)
            return ArrayList(chats.values)
        }

    fun getDialogList(chatRoomTypeType: ChatRoomType): List<EricDialog> {
        val chatDialogSortedMap = TreeMap<String, EricDialog>(LastMessageDateSentComparator(dialogsMap))
        for ((key, value) in dialogsMap) {
            // For the Anonymous room type a dialog must match one of its dialog types, have more
            // than one occupant and carry a non-null last message that does not contain the fixed
            // marker string; other room types filter on type alone.
            if (chatRoomTypeType == ChatRoomType.Anonymous) {
                chatRoomTypeType.dialogTypes.forEach {
                    if (value.type == it.typeCode){
                        if (value.occupant.size > 1
                            && (value.last_message != null && !value.last_message!!.contains(
                                "#@#upupdowndownleftleftrightrightabab"))){
                            chatDialogSortedMap[key] = value
                        }
                    }
                }
            } else {
                chatRoomTypeType.dialogTypes.forEach {
                    if (value.type == it.typeCode){
                        chatDialogSortedMap[key] = value
                    }
                }
            }
        }
        return ArrayList(chatDialogSortedMap.values)
    }

    fun getChatDialogById(dialogId: String): EricDialog? {
        return dialogsMap[dialogId]
    }

    fun clear() {
        dialogsMap.clear()
    }

    fun addDialog(dialog: EricDialog?) {
        if (dialog != null) {
            // A dialog whose id is already present replaces the stored one, and a null dialog is
            // ignored.
            dialogsMap[dialog.id.toString()] = dialog
        }
    }

    fun addDialogs(dialogs: List<EricDialog>) {
        for (dialog in dialogs) {
            addDialog(dialog)
        }
    }

    fun deleteDialogs(dialogsIds: ArrayList<String>) {
        for (dialogId in dialogsIds) {
            deleteDialog(dialogId)
        }
    }

    fun deleteDialog(chatDialog: EricDialog) {
        dialogsMap.remove(chatDialog.id.toString())
    }

    private fun deleteDialog(dialogId: String) {
        dialogsMap.remove(dialogId)
    }

    fun hasDialogWithId(dialogId: String): Boolean {
        return dialogsMap.containsKey(dialogId)
    }

    fun hasPrivateDialogWithUser(user: EricUser): Boolean {
        return getPrivateDialogWithUser(user) != null
    }

    fun getPrivateDialogWithUser(user: EricUser): EricDialog? {
        var comparedOccupant: Int
        var result: EricDialog? = null
        // The break only leaves the occupant loop, so scanning goes on and the last matching
        // Personal dialog in id-string order is the one returned.
        for (dialog in dialogsMap.values) {
            if (DialogType.Personal.typeCode == dialog.type) {
                for (occupantId in dialog.occupant) {
                    comparedOccupant = occupantId!!.user_id
                    if (comparedOccupant == user.id) {
                        result = dialog
                        break
                    }
                }
            }
        }
        return result
    }

    fun updateDialog(dialogId: String, ericMessage: EricMessage) {
        val dialog = getChatDialogById(dialogId)
        if (dialog != null) {
            dialog.last_message = ericMessage.body
            dialog.last_message_date_sent = ericMessage.created_at
            // Each incoming message raises the unread count by one and moves the dialog's
            // last-message text, date and sender to that message.
            dialog.unread_messages_count = dialog.unread_messages_count + 1
            dialog.last_message_user_id = ericMessage.user_id
            dialogsMap[dialog.id.toString()] = dialog
        }
    }

    class LastMessageDateSentComparator(var map: Map<String, EricDialog>) :
        Comparator<String> {
        /**
         * Never returns 0: it gives 1, placing keyA after keyB, when both dates exist and B's is
         * the same or later, and -1 otherwise; with dates 5 under keyA and 9 under keyB,
         * 9.compareTo(5) >= 0 gives 1, so the newer dialog comes first.
         */
        override fun compare(keyA: String, keyB: String): Int {
            val valueA = map[keyA];
            val valueB = map[keyB];
            return if(valueA != null && valueA.last_message_date_sent != null &&
                valueB != null && valueB.last_message_date_sent != null && valueB.last_message_date_sent!!.compareTo(valueA.last_message_date_sent!!)  >= 0) 1 else -1
        }

    }
}
