/*
 * Shows one task event as a Groupie row: bind writes only the event's subject and a start-to-end
 * date span into the task layout.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.calendar

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getReadableDuration
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DateEvent
import kotlinx.android.synthetic.main.event_task_list.view.*

class TaskEventList(val item:DateEvent,val context: Context):Item<ViewHolder>() {
    override fun getLayout() = R.layout.event_task_list
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.task_title.text = item.subject
        // The span uses the same format as the project row, with both dates passed through
        // getReadableDuration and joined by "-".
        viewHolder.itemView.task_duration.text = getReadableDuration(item.startDate) + "-" + getReadableDuration(item.endDate)
    }
}
