/*
 * Shows one project event as a Groupie row: bind writes the subject as the title, the project name
 * as the content, and a start-to-end date span.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.calendar

import android.content.Context
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getReadableDuration
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DateEvent
import kotlinx.android.synthetic.main.event_project_list.view.*

class ProjectEventList(val item:DateEvent,val context: Context):Item<ViewHolder>() {
    override fun getLayout() = R.layout.event_project_list

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.project_title.text = item.subject
        viewHolder.itemView.project_content.text = item.proj_Name
        // The span is the start date and the end date, each passed through getReadableDuration,
        // joined by a bare hyphen.
        viewHolder.itemView.project_duration.text = getReadableDuration(item.startDate) + "-" + getReadableDuration(item.endDate)
    }
}
