/*
 * Static row: Groupie inflates event_project_title, and the empty bind leaves the layout unchanged
 * at every position.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.calendar

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class ProjectEventTitleItem:Item<ViewHolder>() {
    override fun getLayout() = R.layout.event_project_title
    override fun bind(viewHolder: ViewHolder, position: Int) {

    }
}
