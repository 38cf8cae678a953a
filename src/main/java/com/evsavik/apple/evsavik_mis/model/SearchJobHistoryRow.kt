/*
 * Groupie row that puts one JobList entry's item_Name into name_tv of search_history_row. The row
 * also holds a DeleteJobDelegate passed in with the job.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList
import kotlinx.android.synthetic.main.search_history_row.view.*

class SearchJobHistoryRow(val item: JobList, val delegate: DeleteJobDelegate): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.name_tv.text = item.item_Name
    }

    override fun getLayout(): Int {
        return R.layout.search_history_row;
    }
}
