/*
 * Puts one chat dialog into a list row and sends the row's gestures back to the owning
 * ChatFragment. Groupie inflates the layout from getLayout and calls bind for each position, so
 * the texts, badge, avatar and both listeners are rebuilt from the current EricDialog on every
 * bind. Starting the chat screen uses ChatFragment.REQUEST_DIALOG_ID_FOR_UPDATE, and removal goes
 * through deleteSelectedEricDialog, so the fragment owns all changes to its list.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.helper.eric.handlePrivateImage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.senses.chat.ChatDetailActivity
import com.evsavik.apple.evsavik_mis.senses.main.ChatFragment

/**
 * Row of the chat list: avatar, name, last message (system markers stripped), its time and the
 * unread count. A tap opens the chat, or hands the dialog to clickDelegate when one is given; a
 * long press asks to delete the chat (for a group: leave it) through the fragment.
 */
class EricDialogHistoryItem(
    val dialog: EricDialog,
    val context: Context,
    val clickDelegate: ((EricDialog) -> Unit)?,
    val fragment: ChatFragment
) : Item<ViewHolder>() {

    override fun getLayout() = R.layout.chat_dialog_history_row

    /**
     * Both text fields, the time and the badge are set in every case, so a reused row never keeps
     * another dialog's values.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val itemView = viewHolder.itemView
        itemView.findViewById<TextView>(R.id.dialog_history_name_tv).text = dialog.name ?: ""
        // A null message shows as empty; each marker is removed wherever it occurs, then the ends
        // are trimmed, e.g. "-Join- hello" shows "hello".
        itemView.findViewById<TextView>(R.id.dialog_history_last_message_tv).text = (dialog.last_message ?: "")
            .replace("#@#upupdowndownleftleftrightrightabab", "")
            .replace("-Join-", "").replace("-Leave-", "").replace("-Change-", "").trim()
        // A dialog with no send date shows a blank time, not a leftover one.
        itemView.findViewById<TextView>(R.id.dialog_history_time_tv).text =
            dialog.last_message_date_sent?.let { getMessageTimeString(it.time) } ?: ""

        val unread = itemView.findViewById<TextView>(R.id.dialog_history_unread_tv)
        // Counts above 99 are capped, e.g. 150 shows "99+" and 99 shows "99"; a count of zero or
        // less hides the badge.
        unread.text = if (dialog.unread_messages_count > 99) "99+" else dialog.unread_messages_count.toString()
        unread.visibility = if (dialog.unread_messages_count > 0) View.VISIBLE else View.GONE

        val avatar = itemView.findViewById<ImageView>(R.id.dialog_history_avatar)
        // Personal chats get their avatar from handlePrivateImage; every other type goes through
        // Glide, and only while the context is still usable.
        if (dialog.type == DialogType.Personal.typeCode) {
            handlePrivateImage(dialog, avatar, context)
        } else if (context.isValidContextForGlide()) {
            // Only group dialogs pass their photo; other types, such as CEO, pass null, so Glide
            // shows the error picture.
            Glide.with(context)
                .load(if (dialog.type == DialogType.Group.typeCode) dialog.photo else null)
                .error(R.drawable.chat_profilepic_one)
                .into(avatar)
        }

        itemView.setOnClickListener {
            // A given delegate replaces both navigation paths.
            if (clickDelegate != null) {
                clickDelegate.invoke(dialog)
            } else if (dialog.type == DialogType.CEO.typeCode) {
                // CEO dialogs use a separate entry that takes the hosting activity; both entries
                // pass the same request code.
                ChatDetailActivity.startCeoDialogForResult(fragment.requireActivity(), ChatFragment.REQUEST_DIALOG_ID_FOR_UPDATE, dialog)
            } else {
                ChatDetailActivity.startForResult(fragment, ChatFragment.REQUEST_DIALOG_ID_FOR_UPDATE, dialog)
            }
        }

        itemView.setOnLongClickListener {
            // Groups ask to leave, every other type asks to delete; either confirmation calls the
            // same fragment method, and cancel does nothing.
            val question = if (dialog.type == DialogType.Group.typeCode) R.string.chat_leave_confirm else R.string.chat_delete_confirm
            AlertDialog.Builder(context)
                .setTitle(dialog.name ?: "")
                .setMessage(question)
                .setPositiveButton(R.string.dialog_confirm) { _, _ -> fragment.deleteSelectedEricDialog(dialog) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // Returning true consumes the long press, so the click listener does not also run.
            true
        }
    }
}
