/*
 * Groupie row that puts one MeetingList entry's meeting_Subject into name_tv of
 * search_history_row. This is the layout SearchJobHistoryRow uses. The row also holds a
 * DeleteMeetingDelegate.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList
import kotlinx.android.synthetic.main.search_history_row.view.*

class SearchMeetingHistoryRow(val item: MeetingList, val delegate: DeleteMeetingDelegate ):Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.name_tv.text = item.meeting_Subject
    }

    override fun getLayout(): Int {
        return R.layout.search_history_row;
    }
}
