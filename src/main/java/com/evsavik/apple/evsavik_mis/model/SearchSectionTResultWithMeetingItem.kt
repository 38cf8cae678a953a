/*
 * Groupie result row that shows one MeetingList entry's meeting_Subject in section_text of
 * search_result_row. The job result row uses the same layout.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList
import kotlinx.android.synthetic.main.search_result_row.view.*

class SearchSectionTResultWithMeetingItem(val item: MeetingList): Item<ViewHolder>() {
    // The text is set again on each bind, so a recycled view never keeps an earlier subject.
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.section_text.text = item.meeting_Subject
    }

    override fun getLayout(): Int {
    return R.layout.search_result_row
    }
}
