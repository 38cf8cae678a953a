/*
 * Static Groupie row that inflates add_meeting_row and binds nothing, so the layout's own content
 * shows as is.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class AddMeetingRoomItem: Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

    }

    override fun getLayout(): Int {
        return R.layout.add_meeting_row
    }
}
