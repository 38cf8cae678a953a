/*
 * Shows a status notice row: the message body with its marker text removed, and the creation time
 * formatted by the status time helper.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeStringForStatus
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

import kotlinx.android.synthetic.main.chat_notice.view.*

class ChatEricNotice(
    val message: EricMessage
) : Item<ViewHolder>(){

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // strip the notice marker before showing the body
        viewHolder.itemView.status.text =
            message.body
                .replace("#@#upupdowndownleftleftrightrightabab", "")
        // Uses the status variant of the time formatter rather than the one the chat message rows
        // use.
        viewHolder.itemView.status_time.text =
            getMessageTimeStringForStatus(message.created_at.time)
    }

    override fun getLayout(): Int {
        return R.layout.chat_notice
    }

}
