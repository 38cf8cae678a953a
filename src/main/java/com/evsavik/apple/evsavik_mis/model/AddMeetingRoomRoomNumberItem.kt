/*
 * Groupie row that reuses the add_meeting_row layout to show a company and a room number, joined
 * by a bullet operator, in white text.
 */
package com.evsavik.apple.evsavik_mis.model

import android.graphics.Color
import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R

class AddMeetingRoomRoomNumberItem(var companyName: String, var roomNumber: String): Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // For companyName A and roomNumber 101, the text reads A ∙ 101.
        viewHolder.itemView.findViewById<TextView>(R.id.site_tv).text = "${companyName} \u2219 ${roomNumber}"
        viewHolder.itemView.findViewById<TextView>(R.id.site_tv).setTextColor(Color.WHITE)
    }

    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.add_meeting_row
    }
}
