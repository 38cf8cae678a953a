/*
 * Shows one date string as a section header row in the chat list, binding it into the
 * chat_section_date layout's date view.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.chat_section_date.view.*

class ChatSectionDate(val date: String):Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.date.text = date
    }

    override fun getLayout()=R.layout.chat_section_date

}
