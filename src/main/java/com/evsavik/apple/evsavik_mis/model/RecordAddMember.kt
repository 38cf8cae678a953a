/*
 * Shows one participant name and a status button in a participant_row_2 row. updateStatue changes
 * the button text and asks Groupie to rebind the row. Tapping the button passes this row's
 * position to the popup menu of the owning CreateMeetingRecordActivity.
 */
package com.evsavik.apple.evsavik_mis.model

import android.view.View

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.meeting.CreateMeetingRecordActivity

import kotlinx.android.synthetic.main.participant_row_2.view.*

class RecordAddMember(val name: String, val activity: CreateMeetingRecordActivity) : Item<ViewHolder>() {

    // Starts as the participated string and is read again on each bind, so the status survives
    // view recycling.
    private var bindStatus = activity.resources.getString(R.string.participated)
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.member1_tv.text = name
    viewHolder.itemView.member1_btn.text = bindStatus
        viewHolder.itemView.member1_btn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(it: View) {
            // An empty status turns off the popup. Otherwise selectedCharactor is set to MEMBER
            // before showPopupMenu runs, and the popup gets the position from this bind.
            if (bindStatus != "") {
                activity.selectedCharactor = activity.MEMBER
                activity.showPopupMenu(it, position)
            }
        }
    })
    }

    // notifyChanged makes the adapter call bind again, so the button shows the new text.
    fun updateStatue(text: String) {
        bindStatus = text
        notifyChanged()
    }

    override fun getLayout(): Int {
        return R.layout.participant_row_2
    }
}
