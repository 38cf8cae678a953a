/*
 * Groupie result row that shows one JobList entry's item_Name in section_text of
 * search_result_row. The meeting result row shares this layout.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import kotlinx.android.synthetic.main.search_result_row.view.*

class SearchSectionTResultWithJobItem(val item: JobList):Item<ViewHolder>() {

    // The text is set again on each bind, since recycled views may still hold another entry's
    // name.
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.section_text.text = item.item_Name
    }

    override fun getLayout(): Int {
        return R.layout.search_result_row

    }
}
