/*
 * Row that shows only a meeting room name, binding the constructor string straight into the place
 * text view.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import kotlinx.android.synthetic.main.meeting_block_place.view.*

class PlaceItem(
    val meetingRoomName: String
) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.place_tv.text = meetingRoomName
    }

    override fun getLayout(): Int {
        return R.layout.meeting_block_place
    }
}
