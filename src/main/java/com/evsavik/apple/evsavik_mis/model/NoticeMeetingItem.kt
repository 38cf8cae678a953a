/*
 * Groupie list row for one meeting notice. bind splits the meeting date into a reformatted day and
 * the raw time, then fills in the subject and notify type. It loads the employee avatar with Glide
 * and shows the creation time.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingNotice
import kotlinx.android.synthetic.main.task_notice_row.view.*

class NoticeMeetingItem(
    val item: MeetingNotice,
    val context: Context
): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        var dateTitle = ""
        var timeTitle = ""
        // An empty meetingDate skips parsing, so the row shows only the space between two blank
        // parts. Otherwise the string needs at least 11 characters, or substring throws.
        if (item.meetingDate.isNotEmpty()) {
            val date = item.meetingDate.substring(0, 10)
            timeTitle = item.meetingDate.substring(11, item.meetingDate.count())
            // The first ten characters are read as yyyy/MM/dd and shown as M/d, with leading zeros
            // dropped.
            dateTitle = date.dateFormateTransfer("yyyy/MM/dd", "M/d")
        }

        with(viewHolder.itemView){
            task_row_project_tv.text =  "$dateTitle $timeTitle"
            // An empty subject falls back to a fixed label.
            task_row_item_tv.text = if (item.meeting_Subject != "") item.meeting_Subject else "會議通知"
            task_row_content_tv.text = item.notifyType
        }
        // When this context check fails, the avatar is not loaded and the image view is left
        // untouched.
        if (context.isValidContextForGlide()) {

            Glide.with(context)
                .load(item.empImg)
                .apply(getRequestOptions())
                .into(viewHolder.itemView.task_row_avatar)
        }
        viewHolder.itemView.task_row_time_tv.text = item.createdDate.dateFormateTransfer("yyyy/MM/dd HH:mm","M/d HH:mm")
    }

    override fun getLayout(): Int {
        return R.layout.task_notice_row
    }

}
