package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

/**
 * Groupie row showing one date string as a section header; the text comes only from displayDate.
 */
class DateListItem(var displayDate: String) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tagdate_tv).text = displayDate
    }

    /**
     * The layout comes from the evsavik_mis R class, while the view id in bind comes from
     * com.evsavik.apple.R.
     */
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.meeting_section_header
    }
}
