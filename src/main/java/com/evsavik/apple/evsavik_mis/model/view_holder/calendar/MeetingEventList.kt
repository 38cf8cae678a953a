/*
 * Shows one meeting as a Groupie row: bind fills the time, length, subject and site views from the
 * event, and the context serves only to read the hour string.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.calendar

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getReadableStartTimeString
import com.evsavik.apple.evsavik_mis.extension.hourSubtract
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DateEvent
import kotlinx.android.synthetic.main.event_meeting_list.view.*

class MeetingEventList(val item:DateEvent,val context: Context):Item<ViewHolder>() {
    override fun getLayout() = R.layout.event_meeting_list
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.meeting_time.text = getReadableStartTimeString(item.startTime)
        // hourSubtract's result for the start and end times gets the R.string.hour text appended
        // directly, with no separator added here.
        viewHolder.itemView.total_hours.text = hourSubtract(item.startTime, item.endTime) + context.resources.getString(R.string.hour)
        viewHolder.itemView.meeeting_subject.text = item.subject
        viewHolder.itemView.meeting_site.text = item.MR_NO
    }
}
