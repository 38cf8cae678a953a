/*
 * Fills a meeting_list_row with one meeting's subject, room, date and time span, plus a separate
 * day-number and weekday badge. Every date part comes from reformatting startDate, which is read
 * with the pattern yyyy/MM/dd.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectMeetingData

import kotlinx.android.synthetic.main.meeting_list_row.view.*

class ProjectMeetingItem(val item: ProjectMeetingData) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.group_list_item_text_meeting_subject.text = item.meeting_Subject

        viewHolder.itemView.group_list_item_text_meetingroom.text = item.MR_NO
        val date = dateFormateTransfer(item.startDate, "yyyy/MM/dd", "M月d日")
        // The date is followed by a space and the start and end times joined by a hyphen, so
        // startTime "09:00" and endTime "10:30" give "<date> 09:00-10:30".
        viewHolder.itemView.group_list_item_during.text = date + " " + item.startTime + "-" + item.endTime

        // The same startDate is reformatted again for the badge. The day of the 7th gives "7",
        // which is padded to "07" below.
        val day = dateFormateTransfer(item.startDate, "yyyy/MM/dd", "d")
        val dayOfWeek = dateFormateTransfer(item.startDate, "yyyy/MM/dd", "E")

        // Pad single-digit days to two characters
        val dayStr = if (day.length <= 1) "0$day" else day
        viewHolder.itemView.group_list_item_text_day.text = dayStr
        viewHolder.itemView.group_list_item_text_weekend.text = dayOfWeek
    }

    override fun getLayout(): Int {
        return R.layout.meeting_list_row
    }


}
