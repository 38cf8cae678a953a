/*
 * Shows one job return entry as its subject plus its creation date, made readable by
 * getReadableJobReturnDate, in the progress_list_row layout.
 */
package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.getReadableJobReturnDate
import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobReturnData

class JobReturnDataItem(val item: JobReturnData): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.job_proj_item_name_tv).text = item.return_Subject
        // The date text is rebuilt on every bind, so a recycled row shows this item's date rather
        // than the previous one.
        viewHolder.itemView.findViewById<TextView>(R.id.date_tv).text = item.createdDate.getReadableJobReturnDate()


    }

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.progress_list_row
}
